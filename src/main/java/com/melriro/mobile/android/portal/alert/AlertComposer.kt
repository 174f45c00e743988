/*
 * Builds the query for updating one alert: the target query from AlertRequestComposer, an
 * ampersand, then one parameter named for the alert type. For example, Braking at HIGH for driver
 * 42 gives targetId=42&targetType=user&eventAlertBraking=3.
 */
package com.melriro.mobile.android.portal.alert

class AlertComposer(val alert: Alert) : AlertRequestComposer(alert.target) {

    /**
     * Any other Alert subclass yields an empty string, which drops the target part too.
     */
    override val query: String get() = super.query
        .let { it + "&" }
        .let { q ->
            when (alert) {
                is Alert.Acceleration -> "${q}eventAlertAcceleration=${alert.severity.level}"
                is Alert.Braking -> "${q}eventAlertBraking=${alert.severity.level}"
                is Alert.Cornering -> "${q}scoringAlertCornering=${alert.severity.level}"
                is Alert.Distracted -> "${q}scoringAlertDistractedDriving=${alert.score}"
                is Alert.Speeding -> "${q}thresholdAlertSpeeding=${alert.speedThreshold}"
                is Alert.LateNight -> "${q}enableLateNightDrivingAlert=${alert.isEnabled}&" +
                        "lateNightDrivingAlertStart=${alert.startHhmm}&" +
                        "lateNightDrivingAlertEnd=${alert.endHhmm}"
                is Alert.Geofence -> "${q}enableGeofenceAlert=${alert.enable}"
                else -> ""
            }
        }
}
