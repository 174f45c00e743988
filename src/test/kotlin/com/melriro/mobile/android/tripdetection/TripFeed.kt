/*
 * Feeds the trip-detection code what Play services would deliver: location results, activity
 * recognition results and geofence transitions. Each is sent as a real broadcast to the test
 * application and followed by an idle main looper, so the receivers run before the caller goes on.
 * setUp installs the permission mock, the Gms providers and an RSA encrypter built from a lazily
 * generated key pair, and tearDown undoes the process-wide parts and must follow each setUp.
 * decrypt opens messages sealed with that key's public half using its private half, so both halves
 * come from the same keys instance.
 */
package com.melriro.mobile.android.tripdetection

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.util.Base64
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import com.melriro.mobile.android.common.Container
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.location.mobile.GmsLocationProvider
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.mobile.GmsActivityUpdateProvider
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.resetDeviceState
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The Robolectric recipe of one trip: Play services results fed as the broadcasts it would send. */
object TripFeed {
    val app get() = RuntimeEnvironment.getApplication()
    const val LOCATION_ACTION = "com.norsatia.android.location.mobile.locationupdatespendingintent.action.PROCESS_UPDATES"
    const val DETECTOR_ACTION = "ims.sdk.ACTION_ACTIVITY_DETECTOR"
    const val LAT0 = 52.0
    /**
     * Generated once per process on first use; setUp and decrypt both read it, so output encrypted
     * during any test can be opened.
     */
    val keys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair() }

    fun config() = Configuration("uuid", "user", "1", setOf(TelemetryEvent.GPS, TelemetryEvent.SPEED), emptyList())

    @Suppress("DEPRECATION")
    fun setUp() {
        ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
        // Grants the activity, Play services and location permissions, including background and
        // enabled, through the mock provider before the Gms providers are installed.
        MockProviderPermissionProvider.grantPermissions(app, DsProviderPermission.run { listOf(ACTIVITY, GOOGLE_PLAY, LOCATION, LOCATION_BACKGROUND, LOCATION_ENABLED) })
        LocationProviderManager.locationProvider = GmsLocationProvider()
        ActivityProviderManager.activityUpdateProvider = GmsActivityUpdateProvider()
        val pub = keys.public as RSAPublicKey
        // Registers the encrypter factory under the AsymmetricEncrypter class name, with the
        // public modulus in hex and the exponent in decimal, so code that injects an encrypter
        // uses this key.
        Container.tripDetection.injections[AsymmetricEncrypter::class.java.canonicalName!!] =
            { _, _ -> RSAEncrypter(pub.modulus.toString(16), pub.publicExponent.toString()) }
    }

    @Suppress("DEPRECATION")
    fun tearDown() {
        resetDeviceState() // the mock's grants are process-wide
        // Clears the static receiver hooks so that a later test cannot reach this test's
        // listeners.
        GeofenceBroadcastReceiver.geofenceCallback = null
        ActivityBroadcastReceiver.activityListener = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for at most [ms]. */
    fun until(ms: Long = 10000, done: () -> Boolean): Boolean {
        // Checks done only after an idle and waits 20 ms between checks; with ms = 2000 that is
        // about a hundred checks before it returns false.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Fix i: 15 m further north each step, a second apart. */
    fun fix(i: Int, speed: Float = 15f) = Location("fused").apply {
        latitude = LAT0 + i * 0.000135; longitude = 4.0; time = 1_700_000_000_000L + i * 1000
        this.speed = speed; accuracy = 5f
    }

    /** Waits for the location collectors, then sends the fixes at [steps] one at a time. */
    fun sendFixes(steps: List<Int> = (0..10).toList(), speed: Float = 15f) {
        // Fails through check if no receiver for the location action appears within the default 10
        // s, then sleeps 500 ms before the first location.
        check(until { shadowOf(app).hasReceiverForIntent(Intent(LOCATION_ACTION)) })
        Thread.sleep(500)
        // The time is rewritten from the send order n rather than the step i, so timestamps stay
        // exactly 1 s apart even when steps repeat or jump.
        steps.forEachIndexed { n, i ->
            app.sendBroadcast(Intent(LOCATION_ACTION).setPackage(app.packageName).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(listOf(fix(i, speed).apply { time = 1_700_000_000_000L + n * 1000 }))))
            idle()
            Thread.sleep(50)
        }
        // A final pause and idle let the last location finish processing before the caller
        // asserts.
        Thread.sleep(200)
        idle()
    }

    /**
     * Each result carries one DetectedActivity at the given confidence, 80 by default, and is
     * idled through before the next one is sent.
     */
    fun sendActivity(type: Int, times: Int = 1, confidence: Int = 80, action: String = DETECTOR_ACTION) = repeat(times) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(listOf(DetectedActivity(type, confidence)), System.currentTimeMillis(), SystemClock.elapsedRealtime())))
        idle()
    }

    fun geofenceExit(): Intent {
        val fence = Geofence.Builder().setRequestId("geo_id_0").setCircularRegion(LAT0, 4.0, 50f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
        // The geofence list extra holds each geofence as marshalled Parcel bytes, so the built
        // Geofence is written to a Parcel and its bytes taken before the Parcel is recycled.
        val p = Parcel.obtain()
        (fence as Parcelable).writeToParcel(p, 0)
        val bytes = p.marshall().also { p.recycle() }
        return Intent(GeofenceBroadcastReceiver.GEOFENCE_BROADCAST_ACTION)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", fix(0))
    }

    /** The whole automatic trip: geofence exit, 11 fast fixes, 2 in-vehicle results, 2 walking results. */
    fun driveTrip(beforeStop: () -> Unit = {}) {
        // Calls the receiver directly instead of broadcasting, so the exit is handled before
        // validate() starts.
        GeofenceBroadcastReceiver().onReceive(app, geofenceExit())
        validate()
        beforeStop()
        sendActivity(DetectedActivity.WALKING, 2)
    }

    fun validate() {
        sendFixes()
        sendActivity(DetectedActivity.IN_VEHICLE, 2)
    }

    /** Headers and plain text of a CRYPTO MESSAGE, opened with the test key. */
    fun decrypt(message: ByteArray): Pair<Map<String, String>, String> {
        // Expects a first line, header lines up to an empty line, the Base64 body on the next
        // line, and a last line. The first and last lines are returned under the empty key, joined
        // with a vertical bar.
        val lines = String(message).split("\n")
        val headers = lines.drop(1).takeWhile { it.isNotEmpty() }.associate { it.substringBefore(": ") to it.substringAfter(": ") }
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        // The RSA-wrapped AES key comes from the Encrypted-Key header, and the IV from
        // Initialization-Vector.
        val key = rsa.doFinal(Base64.decode(headers["Encrypted-Key"], Base64.NO_WRAP))
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(Base64.decode(headers["Initialization-Vector"], Base64.NO_WRAP)))
        }
        // With h headers the body sits at index h + 2: index 0 is the first line, 1 to h are the
        // headers and h + 1 is the blank line. The decrypted body is gzip data and is unzipped
        // into text.
        val body = aes.doFinal(Base64.decode(lines[headers.size + 2], Base64.NO_WRAP))
        return headers + ("" to lines.first() + "|" + lines.last()) to String(GZIPInputStream(ByteArrayInputStream(body)).readBytes())
    }
}
