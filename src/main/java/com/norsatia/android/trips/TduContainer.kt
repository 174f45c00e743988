/*
 * Holds one shared container whose lookups fall back to the common container.
 */
package com.norsatia.android.trips

import com.melriro.mobile.android.common.Container
import com.melriro.mobile.android.common.common

private val tduContainer = Container(Container.common)

val Container.Companion.tdu: Container
    get() = tduContainer
