package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static final String ACTION_METHOD = "com.evrovan.pushservice.action.METHOD";

    /**
     * Whether the push service has bound this app (it stores the client id on bind).
     */
    public static boolean isPushConnected(Context context) {
        return PreferencesUtil.getPreferences(context, PreferencesUtil.SETTINGS).getBoolean("connected", false);
    }

    /**
     * The packages that host a push service for this app: those whose service answers the SDK's
     * method action. The app itself hosts one.
     */
    public static ArrayList<String> getHighestServiceInfo(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        Intent intent = new Intent(ACTION_METHOD).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            if (!packages.contains(info.serviceInfo.packageName)) {
                packages.add(info.serviceInfo.packageName);
            }
        }
        return packages;
    }

    /**
     * The app's push configuration as the service knows it.
     */
    public static String getConfigInfo(Context context) {
        android.content.SharedPreferences settings = PreferencesUtil.getPreferences(context, PreferencesUtil.SETTINGS);
        return "appid=" + settings.getString("appid", "") + "&clientid=" + settings.getString("clientid", "")
                + "&connected=" + settings.getBoolean("connected", false);
    }
}
