/*
 * Gathers permission strings in an insertion-ordered set, so a duplicate add is stored once. It
 * iterates in that order, and toString maps each permission to a short label.
 */
package com.melriro.mobile.android.tripdetection

import android.Manifest
import android.os.Build

/**
 * Wrapper of a list of permissions.
 */
class ImsPermissions : Iterable<String> {

    private val permissions = mutableSetOf<String>()

    companion object {
        // From API 29 the platform activity-recognition and background-location permissions are
        // mapped. Older versions use the Play services activity string and have no background
        // entry.
        val PERMISSION_NAME: HashMap<String, String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hashMapOf(
                Manifest.permission.ACTIVITY_RECOGNITION to "ACTIVITY",
                Manifest.permission.READ_PHONE_STATE to "PHONE",
                Manifest.permission.ACCESS_FINE_LOCATION to "LOCATION",
                Manifest.permission.ACCESS_BACKGROUND_LOCATION to "BACKGROUND LOCATION",
            )
        } else {
            hashMapOf(
                "com.google.android.gms.permission.ACTIVITY_RECOGNITION" to "ACTIVITY",
                Manifest.permission.READ_PHONE_STATE to "PHONE",
                Manifest.permission.ACCESS_FINE_LOCATION to "LOCATION",
            )
        }
    }

    override fun iterator(): Iterator<String> {
        return permissions.iterator()
    }

    fun size(): Int {
        return permissions.size
    }

    /**
     * Returns this so adds can be chained.
     */
    fun addPermission(permission: String): ImsPermissions {
        permissions.add(permission)
        return this
    }

    override fun toString(): String {
        // A permission missing from the map prints as "null".
        return permissions.joinToString(transform = { PERMISSION_NAME[it].toString() })
    }
}
