/*
 * Classifies each sampled gravity reading into a coarse device orientation and sends a record when
 * it changes. The base gravity detector calls onSampledGravityUpdate, which runs detectOrientation
 * and compares the result with the orientation kept from the previous sample. UNSET and OTHER are
 * never sent, but they still replace the kept value. A sent record carries the enum's integer
 * value.
 */
package com.melriro.mobile.android.distracteddriving

import android.content.Context
import com.norsatia.android.log.Log

class DeviceOrientationDetector :
    AbstractDdrGravityDetector(847, GRAVITY_SAMPLE_RATE) {

    private var previousValue: Orientation = Orientation.UNSET

    enum class Orientation(val value: Int) {
        UNSET(DdrDetector.ORIENTATION_UNSET),
        OTHER(DdrDetector.ORIENTATION_OTHER),
        FACE_UP(DdrDetector.ORIENTATION_FACE_UP),
        FACE_DOWN(DdrDetector.ORIENTATION_FACE_DOWN),
        LANDSCAPE_LEFT(DdrDetector.ORIENTATION_LANDSCAPE_LEFT),
        LANDSCAPE_RIGHT(DdrDetector.ORIENTATION_LANDSCAPE_RIGHT),
        PORTRAIT(DdrDetector.ORIENTATION_PORTRAIT),
        PORTRAIT_REVERSE(DdrDetector.ORIENTATION_PORTRAIT_UPSIDE_DOWN);

        companion object {
            /**
             * Linear scan over the entries; an unknown integer gives null rather than an
             * exception.
             */
            fun fromValue(value: Int): Orientation? {
                for (v in values()) {
                    if (v.value == value) {
                        return v
                    }
                }
                return null
            }
        }
    }

    override fun startUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Start device orientation detector")
        return super.startUpdates(context)
    }

    override fun stopUpdates(context: Context): Boolean {
        Log.d(LOG_TAG, "Stop device orientation detector")
        return super.stopUpdates(context)
    }

    override fun onSampledGravityUpdate(previousTimestamp: Long, data: GravityData) {
        val orientation = detectOrientation(data)
        // Because OTHER also overwrites previousValue below, the sequence PORTRAIT, OTHER,
        // PORTRAIT sends PORTRAIT twice.
        if (orientation != previousValue && orientation != Orientation.UNSET && orientation != Orientation.OTHER) {
            Log.d(LOG_TAG, "Orientation changed to ${orientation.name} from ${previousValue.name}")
            sendRecord(orientation, orientation.value)
        }
        previousValue = orientation
    }

    override fun onGravityUpdate(data: GravityData) {
    }

    /**
     * The first matching test wins: z below -0.85 is FACE_UP and z above 0.3 is FACE_DOWN.
     * Landscape needs |x| above 0.4 and |y| below 0.5, and portrait needs |x| below 0.4 and |y|
     * above 0.35. For x=0, y=-0.9, z=0.1 only the portrait test passes.
     */
    private fun detectOrientation(data: GravityData): Orientation {
        data.normalized[0] *= -1
        data.normalized[1] *= -1
        data.normalized[2] *= -1
        if(data.z < -.85){
            return Orientation.FACE_UP
        }
        if(data.z > .3){
            return Orientation.FACE_DOWN
        }
        if(data.x < -.4){
            if(data.y > -.5 && data.y < .5) {
                if(data.z > -.85 && data.z < .85) {
                    return Orientation.LANDSCAPE_LEFT
                }
            }
        }
        if(data.x > .4){
            if(data.y > -.5 && data.y < .5) {
                if(data.z > -.85 && data.z < .85) {
                    return Orientation.LANDSCAPE_RIGHT
                }
            }
        }
        if(data.x < .4 && data.x > -.4){
            if(data.y < -.35) {
                if(data.z > -.85 && data.z < .85) {
                    return Orientation.PORTRAIT
                }
            }

        }
        if(data.x < .4 && data.x > -.4){
            if(data.y > .35) {
                if(data.z > -.85 && data.z < .85) {
                    return Orientation.PORTRAIT_REVERSE
                }
            }

        }
        // Reached for poses between the bands, for example x=0.6, y=0.6, z=0, where |y| blocks
        // landscape and |x| blocks portrait.
        return Orientation.OTHER
    }

    companion object {
        private val LOG_TAG = DeviceOrientationDetector::class.java.simpleName
    }
}
