/*
 * Initialises ShareSDK unless the channel is "gongxinbu", with isForce overriding that check; any
 * Throwable from initSDK is printed and swallowed.
 */
package com.evrovan.medicalrecord.util;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

public class ShareSDKUtil {
    public static void init(boolean isForce, Context context) {
        if (isForce) {
            initSDK(context);
        } else {
            if (!"gongxinbu".equals(AppUtil.getChannel(context))) {
                initSDK(context);
            }
        }
    }

    private static void initSDK(Context context) {

        try {
            ShareSDK.initSDK(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
