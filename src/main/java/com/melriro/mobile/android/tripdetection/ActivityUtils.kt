/*
 * Maps activity recognition type codes to the short names also used in activity records. A null
 * activity or an unlisted code yields "unknown".
 */
package com.melriro.mobile.android.tripdetection

import com.google.android.gms.location.DetectedActivity

class ActivityUtils {

    companion object {
        fun activityTypeFriendlyName(activity: DetectedActivity?): String {
            return if (activity != null)
                activityTypeFriendlyName(activity.type)
            else
                "unknown"
        }

        /**
         * ON_FOOT and WALKING share "walking", so the name alone cannot tell them apart.
         */
        fun activityTypeFriendlyName(type: Int) : String {
            return when (type) {
                DetectedActivity.IN_VEHICLE -> "automotive"
                DetectedActivity.ON_BICYCLE -> "cycling"
                DetectedActivity.ON_FOOT -> "walking"
                DetectedActivity.RUNNING -> "running"
                DetectedActivity.STILL -> "stationary"
                DetectedActivity.TILTING -> "Tiling"
                DetectedActivity.WALKING -> "walking"
                else -> "unknown"
            }
        }
    }
}
