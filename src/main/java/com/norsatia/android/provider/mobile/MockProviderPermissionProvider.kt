package com.norsatia.android.provider.mobile

import android.app.Application
import android.content.Context
import com.norsatia.android.provider.DsPermissionProvider
import com.norsatia.android.provider.DsProviderPermission

/**
 * Mocks [DsPermissionProvider] for test cases. Allows to grant and deny
 * permissions.
 *
 * Mocking permission checks allows to perform permission tests on any
 * Android device.
 */
object MockProviderPermissionProvider : DsPermissionProvider {

    /**
     * Keys of granted permissions. They are kept in memory, so permission
     * checks can be mocked in tests.
     */
    private val grantedPermissions: HashSet<String> = HashSet()


    /**
     * An empty permissions list is always reported as granted.
     */
    override fun hasRequiredPermissions(context: Context, permissions: List<DsProviderPermission>): Boolean {
        // Checks that the list of missing permissions is empty.
        return getMissingPermissions(context, permissions).isEmpty()
    }

    /**
     * Only keys are compared. The device, Play Services and manifest state are never consulted.
     * Grants live in a process-wide set, so they carry over between tests until denied.
     */
    override fun getMissingPermissions(context: Context, permissions: List<DsProviderPermission>): List<DsProviderPermission> {
        val missingPermissions: MutableList<DsProviderPermission> = ArrayList()
        for (permission in permissions) {
            val key = permission.key
            // A permission is missing unless its key was granted.
            if (!grantedPermissions.contains(key)) {
                // The input order is kept, and a permission listed twice is reported twice.
                missingPermissions.add(permission)
            }
        }
        return missingPermissions
    }

    // Makes no effort to ensure that the permission exists.

    /**
     * Grants a Manifest permission or a custom `permission` in a test
     * scenario.
     *
     * @param application Application.
     * @param permission  Permission to set.
     */
    fun grantPermission(application: Application, permission: DsProviderPermission) {
        // Track which permissions we've granted.
        grantedPermissions.add(permission.key)
    }

    /**
     * Grants a list of Manifest permissions or custom permissions in a test
     * scenario.
     *
     * @param application Application.
     * @param permissions List of permissions to set.
     */
    fun grantPermissions(application: Application, permissions: List<DsProviderPermission>) {
        // Keys are kept in a set: granting twice has no extra effect, and a single deny revokes
        // the key.
        for (permission in permissions) {
            grantPermission(application, permission)
        }
    }

    /**
     * Allows to revoke a Manifest permission or custom permissions in a test
     * scenario.
     *
     * @param application Application.
     * @param permission  Permission to revoke.
     */
    fun denyPermission(application: Application, permission: DsProviderPermission) {
        // Remove the permission from the list of permissions we grant.
        grantedPermissions.remove(permission.key)
    }

    /**
     * Allows to revoke a list of Manifest permissions or custom permissions
     * in a test scenario.
     *
     * @param application Application.
     * @param permissions List of permissions to revoke.
     */
    fun denyPermissions(application: Application, permissions: List<DsProviderPermission>) {
        // Denying a key that was never granted does nothing.
        for (permission in permissions) {
            denyPermission(application, permission)
        }
    }

    /**
     * Formats a list of missing or denied permissions for log and exception
     * messages.
     *
     * @return String with a comma separated list of missing permissions.
     */
    fun formatMissingPermissions(context: Context, permissions: List<DsProviderPermission>): String {
        val missingPermissions: List<DsProviderPermission> = getMissingPermissions(context, permissions)
        // With keys "a" and "b" missing, this returns "a,b". It returns an empty string when
        // everything is granted.
        return missingPermissions.joinToString(",") { it.key }
    }
}
