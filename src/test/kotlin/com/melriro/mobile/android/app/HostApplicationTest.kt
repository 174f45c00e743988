/*
 * Checks the state the application leaves behind after starting under Robolectric. It checks the
 * SDK levels, that the sdk/logs and sdk/trips folders exist under filesDir, and that a log file is
 * named after the device identifier.
 */
package com.melriro.mobile.android.app

import android.os.Build
import com.melriro.mobile.android.common.PersistentComposedDeviceIdentifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostApplicationTest {

    @Test
    fun startCreatesFoldersAndLogFile() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HostApplication)
        assertEquals(35, Build.VERSION.SDK_INT)
        assertEquals(33, app.applicationInfo.targetSdkVersion)
        val root = File(app.filesDir, "sdk")
        assertTrue(File(root, "logs").isDirectory && File(root, "trips").isDirectory)
        // The !! fails the test if startup left the shared identifier unset.
        val id = PersistentComposedDeviceIdentifier.DEVICE_IDENTIFIER!!
        assertTrue(File(root, "logs").list()!!.any { it.startsWith(id + "_") && it.endsWith("_3.log") })
    }
}
