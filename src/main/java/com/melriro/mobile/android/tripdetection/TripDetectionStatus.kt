package com.melriro.mobile.android.tripdetection

/**
 * Stores status for trip detection service.
 */
class TripDetectionStatus(
        val code: Int, val data: Any?
) {
    /**
     * Builds a status with no data, for codes that carry no extra information.
     */
    constructor(code: Int): this(code, null)

    /**
     * Codes are compared by value. RESULT_OK is 0 and each failure is a distinct power of ten.
     */
    companion object {
        /**
         * Everything is fine.
         */
        const val RESULT_OK = 0

        /**
         * Could not connect to the Google API.
         */
        const val GOOGLE_API_CONNECTION_FAILURE = 1

        /**
         * Geofencing is not available.
         */
        const val GEOFENCE_NOT_AVAILABLE = 10

        /**
         * Sensors could not be initialized.
         */
        const val SENSORS_INITIALIZATION_FAILURE = 10000

        /**
         * Activity recognition is not available.
         */
        const val ACTIVITY_RECOGNITION_NOT_AVAILABLE = 100

        /**
         * Detection will not work because the user did not grant permission.
         */
        const val PERMISSION_DENIED = 1000
    }
}
