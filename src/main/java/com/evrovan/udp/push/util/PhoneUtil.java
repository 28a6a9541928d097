package com.evrovan.udp.push.util;

import android.content.Context;

public class PhoneUtil {

    /**
     * The app's version name, or "" when it can't be read.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
