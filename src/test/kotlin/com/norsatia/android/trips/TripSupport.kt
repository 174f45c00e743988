/*
 * Helpers that push the trip-detection engine through a drive under Robolectric. signedIn points
 * the standin.settings property at a temporary copy of the settings that has a user appended, and
 * puts the original back afterwards. restartTripManager grants every provider permission through
 * MockProviderPermissionProvider, installs new Gms location and activity providers, and disables
 * then re-enables the trip manager. wakeUp hands a geofence-exit intent straight to
 * GeofenceBroadcastReceiver; drive and walk send location and activity-recognition broadcasts to
 * the app's own package. drive sends nothing until some receiver listens for LOCATION_ACTION.
 */
package com.norsatia.android.trips

import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationResult
import com.melriro.mobile.android.tripdetection.GeofenceBroadcastReceiver
import com.norsatia.android.location.LocationProviderManager
import com.norsatia.android.location.mobile.GmsLocationProvider
import com.norsatia.android.provider.DsProviderPermission
import com.norsatia.android.provider.activity.ActivityProviderManager
import com.norsatia.android.provider.activity.mobile.GmsActivityUpdateProvider
import com.norsatia.android.provider.ProviderPermissionManager
import com.norsatia.android.provider.mobile.MockProviderPermissionProvider
import com.norsatia.android.until
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

/** The stand-ins' seeded user, as the sign-in stand-in gives it once the settings name it. */
const val API_KEY = "k1"
const val EXTERNAL_ID = "ext-1"

/** Points the sign-in stand-in at a copy of the settings that names the signed-in user; [block], then back. */
fun <T> signedIn(block: () -> T): T {
    // The property must already be set; File(original) throws otherwise, before the property is
    // swapped.
    val original = System.getProperty("standin.settings")
    val copy = File.createTempFile("standin", ".properties")
    // The leading newline keeps apiKey off the file's last line when that line has no trailing
    // newline; the original text comes first and is unchanged.
    copy.writeText(File(original).readText() + "\napiKey=$API_KEY\nexternalReferenceId=$EXTERNAL_ID\n")
    System.setProperty("standin.settings", copy.path)
    try {
        return block()
    } finally {
        // Restored and deleted in finally, so a block that throws still leaves later code on the
        // original settings.
        System.setProperty("standin.settings", original)
        copy.delete()
    }
}

/** Grants the providers' permissions and takes fresh providers (their flows keep the context of an earlier test), then restarts the app's trip manager so the engine runs with them. */
fun restartTripManager(app: Application) {
    // The mock is installed as the permission provider before the grants, so the grants are
    // recorded in the provider the manager now consults.
    ProviderPermissionManager.permissionProvider = MockProviderPermissionProvider
    MockProviderPermissionProvider.grantPermissions(app, listOf(DsProviderPermission.ACTIVITY, DsProviderPermission.GOOGLE_PLAY,
        DsProviderPermission.LOCATION, DsProviderPermission.LOCATION_BACKGROUND, DsProviderPermission.LOCATION_ENABLED))
    LocationProviderManager.locationProvider = GmsLocationProvider()
    ActivityProviderManager.activityUpdateProvider = GmsActivityUpdateProvider()
    DsTripManager.disableTripManager(app)
    DsTripManager.enableTripManager(app)
    until { true }
}

/**
 * drive waits until a receiver is registered for this action, and locate sends every fix under it.
 */
private const val LOCATION_ACTION = "com.norsatia.android.location.mobile.locationupdatespendingintent.action.PROCESS_UPDATES"

/** Wakes the engine with a geofence exit. */
fun wakeUp(app: Application) {
    // A 50 m exit geofence centred on 51.5, -0.1, the point of fix(0), which is also sent as the
    // triggering location.
    val geofence = Geofence.Builder().setRequestId("geo_id_0").setCircularRegion(51.5, -0.1, 50f)
        .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build()
    // The geofence is written to a Parcel and marshalled because the geofence_list extra carries a
    // list of byte arrays; the Parcel is recycled only after marshall has copied the bytes out.
    val parcel = Parcel.obtain()
    (geofence as Parcelable).writeToParcel(parcel, 0)
    val intent = Intent(GeofenceBroadcastReceiver.GEOFENCE_BROADCAST_ACTION)
        .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
        .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
        .putExtra("com.google.android.location.intent.extra.triggering_location", fix(0))
    parcel.recycle()
    // Calling onReceive directly runs the receiver on the test thread rather than through the
    // broadcast queue.
    GeofenceBroadcastReceiver().onReceive(app, intent)
}

/**
 * Each step adds 0.000135° of latitude (about 15 m) and 1 s, so the fixes move at the 15 m/s they
 * report; fix(10) is 0.00135° north of fix(0) and 10 s later.
 */
private fun fix(i: Int) = Location("gps").apply {
    latitude = 51.5 + i * 0.000135; longitude = -0.1; time = System.currentTimeMillis() + i * 1000L
    speed = 15f; accuracy = 5f
}

/** 11 fixes at 15 m/s, 15 m apart, then two in-vehicle results: the drive starts. */
fun drive(app: Application) {
    // Polls until a receiver for LOCATION_ACTION is registered with the application; a fix sent
    // earlier would reach no receiver.
    until { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(LOCATION_ACTION) } }
    Thread.sleep(500) // the IO collectors subscribe; the flows do not replay
    // fix(0) to fix(10): eleven fixes over 10 s.
    for (i in 0..10) locate(app, fix(i))
    repeat(2) { activity(app, DetectedActivity.IN_VEHICLE) }
}

/**
 * Standing fixes, then two walking results: the drive ends. The standing fixes
 * outweigh a fast fix of [drive] that a busy machine delivers only after the drive started.
 */
fun walk(app: Application) {
    // Each is a fresh fix(10) with speed 0, so it sits where the drive's last fix was and reports
    // no motion.
    repeat(10) { locate(app, fix(10).apply { speed = 0f }) }
    repeat(2) { activity(app, DetectedActivity.WALKING) }
}

private fun locate(app: Application, location: Location) {
    // setPackage limits the broadcast to this app's receivers; the fix travels as a one-element
    // LocationResult under the Play services extra key.
    app.sendBroadcast(Intent(LOCATION_ACTION).setPackage(app.packageName)
        .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
    until { true }
    Thread.sleep(50) // one coroutine per fix: bursts can reorder
}

private fun activity(app: Application, type: Int) {
    // The result gives the type with confidence 80 and carries the current wall-clock and
    // elapsed-realtime times.
    app.sendBroadcast(Intent("ims.sdk.ACTION_ACTIVITY_DETECTOR").setPackage(app.packageName).putExtra(
        "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
        ActivityRecognitionResult(DetectedActivity(type, 80), System.currentTimeMillis(), SystemClock.elapsedRealtime())))
    until { true }
}
