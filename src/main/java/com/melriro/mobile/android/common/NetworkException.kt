/*
 * Carries a network failure reason, plus a status code and date that only INVALID_STATUS_CODE
 * fills in. Both constructors are private, so callers get instances only from the companion's
 * shared values or its factory.
 */
package com.melriro.mobile.android.common

import java.util.Date

class NetworkException private constructor(val reason: Reason,
                                           val statusCode: Int?,
                                           val date: Date?
) : Exception() {

    private constructor(reason: Reason) : this(reason, null, null)

    enum class Reason {
        TIMED_OUT,
        MALFORMED_REQUEST,
        INVALID_RESPONSE_DATA,
        INVALID_TOKEN,
        INVALID_STATUS_CODE,
        SERVER_NOT_FOUND,
        UNKNOWN
    }

    /**
     * The date is left out of this text.
     */
    override fun toString(): String {
        return "NetworkException(statusCode=${this.statusCode}, reason=${this.reason})"
    }

    companion object {

        /**
         * Each of these is one shared object. Its stack trace is recorded when the companion is
         * initialized, not where it is thrown, and the same instance is reused for every throw.
         */
        @JvmField val TIMED_OUT = NetworkException(Reason.TIMED_OUT)
        @JvmField val MALFORMED_REQUEST = NetworkException(Reason.MALFORMED_REQUEST)
        @JvmField val INVALID_RESPONSE_DATA = NetworkException(Reason.INVALID_RESPONSE_DATA)
        @JvmField val INVALID_TOKEN = NetworkException(Reason.INVALID_TOKEN)
        @JvmField val SERVER_NOT_FOUND = NetworkException(Reason.SERVER_NOT_FOUND)
        @JvmField val UNKNOWN = NetworkException(Reason.UNKNOWN)

        @JvmStatic
        fun INVALID_STATUS_CODE(statusCode: Int, date: Date?): NetworkException {
            return NetworkException(Reason.INVALID_STATUS_CODE, statusCode, date)
        }
    }
}
