/*
 * Static helpers that read and write typed values in the app's default SharedPreferences, keyed by
 * string or by string resource ID. Resource-ID overloads resolve the ID with context.getString and
 * use that text as the key, so both forms reach the same entry. Getters without a default return
 * false, 0 or null for a missing key, and every writer commits with apply. Locations are stored as
 * a single pipe-separated string.
 */
package com.melriro.mobile.android.tripdetection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Locale;
import java.util.Set;

public class ImsPreferences {
    private final static String LOG_TAG = "ImsPreferences";

    /**
     * Every helper goes through here, so all keys share one preferences file per context package.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasPreference(@NonNull Context context, @NonNull String key) {
        return getPreferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, @StringRes int id) {
        return getBoolean(context, context.getString(id));
    }

    public static boolean getBoolean(Context context, @StringRes int id, boolean defValue) {
        return getBoolean(context, context.getString(id), defValue);
    }

    public static boolean getBoolean(Context context, String key) {
        // As with SharedPreferences in general, a key holding a different type throws
        // ClassCastException instead of returning the default.
        return getPreferences(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, @StringRes int id) {
        return getString(context, id, null);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static Set<String> getStringSet(Context context, String key) {
        // Returns null, not an empty set, when the key is absent.
        return getPreferences(context).getStringSet(key, null);
    }

    public static String getString(Context context, @StringRes int id, String defValue) {
        return getPreferences(context).getString(context.getString(id), defValue);
    }

    public static int getInt(Context context, String key) {
        // A stored 0 and a missing key both return 0; use hasPreference to tell them apart.
        return getPreferences(context).getInt(key, 0);
    }

    public static int getInt(Context context, @StringRes int id) {
        return getPreferences(context).getInt(context.getString(id), 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static int getInt(Context context, @StringRes int id, int defValue) {
        return getPreferences(context).getInt(context.getString(id), defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return getPreferences(context).getFloat(key, defValue);
    }

    public static float getFloat(Context context, @StringRes int id, float defValue) {
        return getPreferences(context).getFloat(context.getString(id), defValue);
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    public static long getLong(Context context, @StringRes int id) {
        return getPreferences(context).getLong(context.getString(id), 0);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static long getLong(Context context, @StringRes int id, long defValue) {
        return getPreferences(context).getLong(context.getString(id), defValue);
    }

    /**
     * Same effect as putString with a resource ID.
     */
    public static void putPreference(Context context, @StringRes int id, String value) {
        putString(context, context.getString(id), value);
    }

    public static void putString(Context context, @StringRes int id, String value) {
        putString(context, context.getString(id), value);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk asynchronously, so later
        // reads in this process see the new value immediately.
        getPreferences(context).edit().putString(key, value).apply();
    }

    @TargetApi(11)
    public static void putStringSet(Context context, String key, Set<String> value) {
        // putStringSet first appeared in API 11, hence the TargetApi annotation.
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void putBoolean(Context context, @StringRes int id, boolean value) {
        putBoolean(context, context.getString(id), value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, @StringRes int id, int value) {
        putInt(context, context.getString(id), value);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putFloat(Context context, @StringRes int id, float value) {
        putFloat(context, context.getString(id), value);
    }

    public static void putFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void putLong(Context context, @StringRes int id, long value) {
        putLong(context, context.getString(id), value);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void putLocation(Context context, @StringRes int id, @Nullable Location location) {
        putLocation(context, context.getString(id), location);
    }

    /**
     * Layout is time|latitude|longitude|provider. For example, time 1000, lat 1.5, lon 2.25 and
     * provider gps give "1000|1.500000|2.250000|gps". %f always prints six decimals, and Locale.US
     * keeps the '.' separator on every device locale.
     */
    public static void putLocation(Context context, String key, @Nullable Location location) {
        if (location != null) {
            putString(context, key, String.format(
                    Locale.US,
                    "%d%s%f%s%f%s%s",
                    location.getTime(), '|',
                    location.getLatitude(), '|',
                    location.getLongitude(), '|',
                    location.getProvider()));
        } else {
            // Putting a null string through SharedPreferences.Editor removes the key.
            putString(context, key, null);
        }
    }

}
