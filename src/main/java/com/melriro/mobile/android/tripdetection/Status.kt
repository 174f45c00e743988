/*
 * Represents the outcome of a trip detection call as Success or Failure, each carrying an integer
 * code, an optional message and an untyped data payload. The companion's from converts an internal
 * TripDetectionStatus into one of these. The throwable and permissions properties read the payload
 * back by a safe cast and return null when it holds another type.
 */
package com.melriro.mobile.android.tripdetection

sealed class Status(
    open val code: Int,
    open val message: String?,
    open val data: Any?
) {

    data class Success(
        override val code: Int = SUCCESS,
        override val message: String? = null,
        override val data: Any? = null

    ): Status(code, message, data)

    data class Failure(
        override val code: Int = FAILURE,
        override val message: String? = null,
        override val data: Any? = null

    ): Status(code, message, data)



    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
        const val GOOGLE_PLAY_SERVICES_ERROR = -2
        const val PERMISSION_DENIED = -3
        /**
         * Several internal codes collapse into one public code: GEOFENCE_NOT_AVAILABLE and
         * ACTIVITY_RECOGNITION_NOT_AVAILABLE both give GOOGLE_PLAY_SERVICES_ERROR, and any
         * unlisted code gives FAILURE.
         */
        internal fun from(tdStatus: TripDetectionStatus): Status {
            return when (tdStatus.code) {
                TripDetectionStatus.RESULT_OK -> Success()
                TripDetectionStatus.GOOGLE_API_CONNECTION_FAILURE -> Failure(FAILURE, "Google play service error.")
                TripDetectionStatus.GEOFENCE_NOT_AVAILABLE -> Failure(GOOGLE_PLAY_SERVICES_ERROR, "Could not set geofences, check your google play services.")
                TripDetectionStatus.ACTIVITY_RECOGNITION_NOT_AVAILABLE -> Failure(GOOGLE_PLAY_SERVICES_ERROR, "Could update Activity Recognition, check your google play services.")
                TripDetectionStatus.PERMISSION_DENIED -> Failure(PERMISSION_DENIED, "Required permission(s) missing: ${tdStatus.data as ImsPermissions}")
                TripDetectionStatus.SENSORS_INITIALIZATION_FAILURE -> Failure(FAILURE, "Default Sensors failed to connect")
                else -> Failure(FAILURE, "Unexpected error")
            }
        }
    }

    val throwable: Throwable?
        get() = data as? Throwable
    val permissions: ImsPermissions?
        get() = data as? ImsPermissions

    /**
     * Compares against 0, the value of SUCCESS, so the answer depends on code alone and not on
     * which subclass was built.
     */
    val isSuccess: Boolean get() = code == 0
    val isError: Boolean get() = !isSuccess
}
