/*
 * Builds the path, and an optional expansion query, for one vehicle or for all of a user's
 * vehicles.
 */
package com.melriro.mobile.android.portal.vehicle

import com.melriro.mobile.android.portal.URLComposer

class VehicleResourceComposer(
    val vehicleId: String? = null,
    val expansions: Set<VehicleService.Expansion>? = null
) : URLComposer {
    override fun createPath(userID: String): String {
        val path = StringBuilder()
        // userID u1 with vehicleId v1 gives users/u1/vehicles/v1, and without a vehicleId the path
        // is users/u1/vehicles.
        if (vehicleId != null) {
            path.append("users/")
                .append(userID)
                .append("/vehicles/")
                .append(vehicleId)
        } else {
            path.append("users/")
                .append(userID)
                .append("/vehicles")
        }
        return path.toString()
    }

    override val query: String?
        get() = expansions?.joinToString("&") {
            when (it) {
                VehicleService.Expansion.USERS_BY_ROLE -> "expand=usersByRole"
                VehicleService.Expansion.DEVICES -> "expand=devices"
                VehicleService.Expansion.HEALTH -> "expand=health"
            }
        }
}
