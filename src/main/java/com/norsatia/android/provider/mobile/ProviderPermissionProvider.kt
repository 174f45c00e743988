package com.norsatia.android.provider.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.norsatia.android.provider.DsPermissionProvider
import com.norsatia.android.provider.DsProviderPermission
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Manages required permissions for a provider. This implementation uses
 * `ContextCompat` to resolve manifest permissions.
 *
 * @deprecated  Use [DsPermissionManager] instead.
 */
@Deprecated("Use DsPermissionManager instead",
        ReplaceWith("DsPermissionManager"),
        DeprecationLevel.WARNING)
class ProviderPermissionProvider : DsPermissionProvider {
    /**
     * @param context     Application context.
     * @param permissions List of permissions.
     * @return Returns `true` if all `permissions` have been
     * granted.
     */
    override fun hasRequiredPermissions(context: Context, permissions: List<DsProviderPermission>): Boolean {
        // All permissions granted if list of missing permissions is empty.
        return getMissingPermissions(context, permissions).isEmpty()
    }

    /**
     * @param context     Application context.
     * @param permissions List of permissions.
     * @return Returns all permissions that are part of `permissions`, but were not granted. List is empty if
     * all `permissions` were granted.
     */
    override fun getMissingPermissions(context: Context, permissions: List<DsProviderPermission>): List<DsProviderPermission> {
        val missingPermissions: MutableList<DsProviderPermission> = ArrayList()
        for (permission in permissions) {
            // GOOGLE_PLAY and LOCATION_ENABLED are resolved from device state, not from granted
            // permissions.
            if (permission == DsProviderPermission.GOOGLE_PLAY) {
                // Resolve Android Play Services status
                val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)

                // Add permission when play is not available
                if (status != ConnectionResult.SUCCESS) {
                    // Any status other than SUCCESS counts as missing, including one that only
                    // asks for an update.
                    missingPermissions.add(permission)
                }
            } else if (permission == DsProviderPermission.LOCATION_ENABLED) {
                // Resolve enabled location status
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only the GPS provider counts; network location alone still reports
                // LOCATION_ENABLED as missing.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    missingPermissions.add(permission)
                }
            } else if (permission.manifestPermission != null) {
                // Resolve the manifest permission with ContextCompat.
                if (ContextCompat.checkSelfPermission(context, permission.manifestPermission) != PackageManager.PERMISSION_GRANTED) {
                    // An entry with no manifest permission, other than the two above, is never
                    // reported missing.
                    missingPermissions.add(permission)
                }
            }
        }
        // Missing permissions keep the order of the input list.
        return missingPermissions
    }
}
