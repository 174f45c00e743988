package com.melriro.mobile.android.portal.scoring

import com.melriro.mobile.android.portal.URLComposer

/**
 * Implementation of [URLComposer] for the required format of the vehicle trips scoring resource.
 *
 * @param shouldExpandScore true to expand the trip scores
 */
class ScoringVehicleComposer(
        private val vehicleID: String,
        private val vehicleTripsLimit: Int,
        private val shouldExpandScore: Boolean
) : URLComposer {

    /**
     * The query parameters are built into the path, and expand=scores is appended only when
     * requested.
     */
    override fun createPath(userID: String): String = "vehicles/$vehicleID/trips?limit=$vehicleTripsLimit&user=$userID${if (shouldExpandScore) "&expand=scores" else ""}"
}
