/*
 * Signals a failed container lookup, reusing one shared instance per Reason instead of
 * constructing new exceptions.
 */
package com.melriro.mobile.android.common

class InjectionException private constructor(val reason: Reason) : Exception() {
    enum class Reason {
        UNDEFINED,
        INVALID
    }

    companion object {
        @JvmField val UNDEFINED = InjectionException(Reason.UNDEFINED)
        @JvmField val INVALID = InjectionException(Reason.INVALID)
    }
}
