/*
 * Describes one requirement of a provider as a string key plus an optional Android manifest
 * permission, with predefined requirements as companion constants. Requirements with no manifest
 * permission, such as location being switched on or Google Play availability, cannot be granted
 * through a permission request. Equality comes from the data class, so two instances with the same
 * key and permission compare equal.
 */
package com.norsatia.android.provider

import android.Manifest
import android.os.Build

data class DsProviderPermission(
    val key: String,
    val manifestPermission: String? = null
) {

    companion object {
        val LOCATION = DsProviderPermission("location", Manifest.permission.ACCESS_FINE_LOCATION)
        /**
         * The manifest permission is null below Android 10, which has no separate background
         * location permission.
         */
        val LOCATION_BACKGROUND = DsProviderPermission("location_background",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else null)
        val LOCATION_ENABLED = DsProviderPermission("location_enabled")
        /**
         * Below Android 10 the Google Play services permission string is used instead of the
         * platform one.
         */
        val ACTIVITY = DsProviderPermission("activity",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION
            else "com.google.android.gms.permission.ACTIVITY_RECOGNITION")
        val PHONE_STATE = DsProviderPermission("phone_state", Manifest.permission.READ_PHONE_STATE)
        val GOOGLE_PLAY = DsProviderPermission("google_play")
    }
}
