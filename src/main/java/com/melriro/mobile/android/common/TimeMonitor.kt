/*
 * Declares a monitor that is enabled with a callback and disabled.
 */
package com.melriro.mobile.android.common

interface TimeMonitor {

    fun enable(callback: Callback<Unit>)

    fun disable()

}
