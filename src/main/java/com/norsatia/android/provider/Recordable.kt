/*
 * Defines a record as a timestamp, an optional string payload and an integer type code. The
 * companion object lists the known type codes, which a consumer can compare against recordType.
 */
package com.norsatia.android.provider

interface Recordable {
    val timestamp: Long
    /**
     * May be null, so readers must handle a record without payload.
     */
    val payload: String?
    val recordType: Int
    companion object {
        /**
         * UNKNOWN is -1, and DROPPED_GPS is the negative of GPS, -131 versus 131.
         */
        const val UNKNOWN: Int = -1
        const val DROPPED_GPS: Int = -131

        const val VSS: Int = 13
        /**
         * Shares the value 166 with RATE_OF_ROTATION, so a record of type 166 matches both
         * constants.
         */
        const val GYRO: Int = 166
        const val ACC: Int = 128
        const val MAG: Int = 150
        const val ACC_USER: Int = 129
        const val HEADING: Int = 152
        const val GPS: Int = 131
        const val RATE_OF_ROTATION: Int = 166
        const val BATTERY_STATUS: Int = 190
        const val TRIP_START: Int = 240
        const val TRIP_END: Int = 241
        const val USER_INFO: Int = 830
        const val VEHICLE_INFO: Int = 820
        const val PHONE_INFO: Int = 800
        const val TRANSPORT_MODE: Int = 810

        const val AUDIO_SESSION_CURRENT_ROUTE: Int = 843

        /**
         * Together with the constants around it, this group fills every code from 841 to 848
         * exactly once.
         */
        const val CALL_STATE: Int = 841
        const val PHONE_CALL_ANGLE: Int = 842
        const val ORIENTATION: Int = 847
        const val GRAVITY: Int = 848
        const val SCREEN_STATE: Int = 845
        const val SCREENLOCK_STATE: Int = 846
        const val INSTABILITY: Int = 844

        /**
         * The codes from 10849 to 10856 leave gaps, and 10851, 10853 and 10854 are not defined
         * here.
         */
        const val ACTIVITY: Int = 10849                                                               // tag of the activity recognition record
        const val DEBUG_TRIP_STATE: Int = 10850                                                       // tag of trip detection record
        const val METADATA: Int = 10852                                                               // tag of metadata record
        const val DM_STATE_CHANGE: Int = 10855                                                        // tag of dm state change messages
        const val TRIP_TRIGGER: Int = 10856                                                           // tag of trip trigger record

        const val EXTERNAL: Int = 999                                                                 // tag of external record
    }
}
