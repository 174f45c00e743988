package com.melriro.mobile.android.tripdetection;

import android.app.Notification;

import com.melriro.mobile.android.common.Factory;

import java.util.List;
import java.util.Set;

/**
 * The constructor stores the given set and list as they are, and the getters return those same
 * objects. Changes made by callers therefore show up here.
 */
public class Configuration {
    public final String UUID;
    public final String userName;
    public final String userID;
    private final Set<TelemetryEvent> telemetryEvents;
    private final List<Factory<ExternalRecordProvider>> externalRecordProviders;
    /**
     * This is static and mutable, so it is shared by every configuration in the process.
     * MockLocationGuard reads it on each check.
     */
    public static boolean ALLOW_MOCK_LOCATION = false;
    /**
     * The rate at which the high rate sensors are read.
     */
    @Deprecated
    public final int highRateSensorsFrequency = 10;
    @Deprecated
    public Notification tripRecordingNotification;
    /**
     * A flag to set whether the new start detector should be used or the legacy one.
     */
    @Deprecated
    public boolean useNewStartDetector = false;

    /**
     * the distance in meter that defines if a trip is noise (short trips) or if it has to be returned. The default value is 100 meters
     */
    private float minimumDistanceBeforeAdvertisingTrips = 100;

    /**
     * @param UUID                   the instrumentation unique identifier.
     * @param userName               The user name.
     * @param userId                 The user Id.
     * @param telemetryEvents        The events to track.
     * @param externalRecordProvider The extra record providers.
     */
    public Configuration(
            String UUID,
            String userName,
            String userId,
            final Set<TelemetryEvent> telemetryEvents,

            final List<Factory<ExternalRecordProvider>> externalRecordProvider) {
        this.UUID = UUID;
        this.userName = userName;
        userID = userId;
        this.telemetryEvents = telemetryEvents;
        this.externalRecordProviders = externalRecordProvider;
    }

    /**
     * Get the specific-device unique identifier.
     */
    public String getUUID() {
        return UUID;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * This is in meters and defaults to 100. No range is enforced on set.
     */
    public float getMinimumDistanceBeforeAdvertisingTrips() {
        return minimumDistanceBeforeAdvertisingTrips;
    }

    public void setMinimumDistanceBeforeAdvertisingTrips(float value) {
        minimumDistanceBeforeAdvertisingTrips = value;
    }

    /**
     * telemetryEvents must not be null, or this throws NullPointerException.
     */
    public boolean isFeatureEnabled(TelemetryEvent feature) {
        return telemetryEvents.contains(feature);
    }

    public List<Factory<ExternalRecordProvider>> getExternalRecordProviders() {
        return externalRecordProviders;
    }

    public Set<TelemetryEvent> getTelemetryEvents() {
        return telemetryEvents;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GTA Configurations: UUID ");
        sb.append(UUID);
        sb.append("\n");
        sb.append("Features:");
        for (Feature f : Feature.values()) {
            if (f.isEnabled) {
                sb.append(f.name());
                sb.append(" ");
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    public enum Feature {
        GEOFENCE_MONITOR(true),
        AWARENESS_API_MONITOR(false),
        @Deprecated
        BLUETOOTH_MONITOR(false),
        CONNECTIVITY_MONITOR(false),
        ACTIVITY_MONITOR(true),
        PHONE_ONLY_VALIDATION(true),
        DEVICE_VALIDATION(false),
        DEBUG_MODE(false);

        /**
         * This is a public, mutable field on an enum constant, so a change applies process-wide to
         * every configuration.
         */
        public boolean isEnabled;

        Feature(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }
    }
}
