/*
 * Reads and writes the push SDK's flags, times and identifiers in one private preferences file,
 * each value through a key-specific getter or setter. Every write goes through commit, so it is on
 * disk when the call returns. Getters fall back to defaults when a key is missing: true for the
 * push and notification switches, false for LBS collection, 0 for times and "" for strings.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push SDK's settings, in the preferences file "push_service_setting" (the push service writes
 * the client id, the connection and the LBS state there too).
 */
public class PreferencesUtil {

    public static final String SETTINGS = "push_service_setting";

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Opens another package's preferences through its package context; when that context can't be
     * made, the error is printed and the caller's own file of the same name is returned instead.
     */
    public static SharedPreferences getPreferences(Context context, String packageName, String name) {
        try {
            if (!packageName.equals(context.getPackageName())) {
                context = context.createPackageContext(packageName, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getPreferences(context, name);
    }

    /**
     * Each call looks the file up again by name rather than keeping a reference.
     */
    private static SharedPreferences settings(Context context) {
        return getPreferences(context, SETTINGS);
    }

    /**
     * commit writes synchronously and blocks the calling thread until the file is written.
     */
    private static void put(Context context, String key, boolean value) {
        settings(context).edit().putBoolean(key, value).commit();
    }

    public static void putPushServiceEnabledStatus(Context context, boolean enabled) {
        put(context, "push_enabled", enabled);
    }

    public static boolean getPushServiceEnabledStatus(Context context) {
        // A missing key means the push service counts as enabled.
        return settings(context).getBoolean("push_enabled", true);
    }

    public static void putNotificationDisplayStatus(Context context, boolean enabled) {
        put(context, "notification_display", enabled);
    }

    public static boolean getNotificationDisplayStatus(Context context) {
        return settings(context).getBoolean("notification_display", true);
    }

    public static void putNotificationRingStatus(Context context, boolean status) {
        put(context, "notification_ring", status);
    }

    public static boolean getNotificationRingStatus(Context context) {
        return settings(context).getBoolean("notification_ring", true);
    }

    public static void putNotificationVibrateStatus(Context context, boolean status) {
        put(context, "notification_vibrate", status);
    }

    public static boolean getNotificationVibrateStatus(Context context) {
        return settings(context).getBoolean("notification_vibrate", true);
    }

    /**
     * The SDK version the push service recorded for this app.
     */
    public static String getSDKVersion(Context context) {
        return settings(context).getString("sdk_version", "");
    }

    public static long getActiveTime(Context context) {
        // Zero when no active time has been stored.
        return settings(context).getLong("active_time", 0);
    }

    public static void putActiveTime(Context context, long time) {
        settings(context).edit().putLong("active_time", time).commit();
    }

    public static long getInActiveTime(Context context) {
        return settings(context).getLong("inactive_time", 0);
    }

    public static void putInActiveTime(Context context, long time) {
        settings(context).edit().putLong("inactive_time", time).commit();
    }

    public static String getClientId(Context context) {
        // Only read here; no method in this class writes "clientid".
        return settings(context).getString("clientid", "");
    }

    public static boolean getLbsCollectStatus(Context context) {
        // Collection counts as off until the key is written.
        return settings(context).getBoolean("lbs_collect", false);
    }

    public static String getLbsCollectStatistics(Context context) {
        return settings(context).getString("lbs_statistics", "");
    }
}
