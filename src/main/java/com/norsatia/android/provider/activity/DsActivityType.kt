/*
 * Lists the recognized activity kinds; ON_FOOT, WALKING and RUNNING count as on foot, and only
 * IN_VEHICLE counts as driving.
 */
package com.norsatia.android.provider.activity

enum class DsActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    WALKING,
    RUNNING,
    TILTING,
    STILL,
    UNKNOWN;

    val isOnFoot: Boolean
        get() = this == ON_FOOT || this == WALKING || this == RUNNING

    val isDriving: Boolean
        get() = this == IN_VEHICLE
}
