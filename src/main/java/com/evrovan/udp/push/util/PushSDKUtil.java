/*
 * Checks the app's own package against a fixed list of network permissions.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PushSDKUtil {

    private static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

    /**
     * Whether the app's manifest grants the permissions the push service needs.
     */
    public static boolean checkAppConfig(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String permission : PERMISSIONS) {
            // Stops at the first permission not granted, so every one must be granted for true.
            if (pm.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
