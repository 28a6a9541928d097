/*
 * Wraps Umeng MobclickAgent analytics so that builds from the "gongxinbu" channel skip it, reading
 * the channel from AppUtil.getChannel on every call. The lifecycle and event wrappers catch any
 * Throwable and print it, so an analytics failure never reaches the caller.
 */
package com.evrovan.medicalrecord.util;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MobClickAgentUtil {

    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";

    public static void init(boolean isForce, Context context) {
        String channel=AppUtil.getChannel(context);
        // The channel is set on AnalyticsConfig for every channel, "gongxinbu" included; only the
        // online-config update below is skipped for it.
        AnalyticsConfig.setChannel(channel);
        // isForce bypasses the channel check, so the online config is fetched even for
        // "gongxinbu".
        if (isForce) {
            MobclickAgent.updateOnlineConfig(context,APP_KEY,channel);
        } else {
            if (!"gongxinbu".equals(channel)) {
                MobclickAgent.updateOnlineConfig(context,APP_KEY,channel);
            }
        }
    }

    public static void onResume(Context context) {
        try {
            if (!"gongxinbu".equals(AppUtil.getChannel(context))) {
                MobclickAgent.onResume(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onPause(Context context) {
        try {
            if (!"gongxinbu".equals(AppUtil.getChannel(context))) {
                MobclickAgent.onPause(context);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onEvent(Context context, String eventID) {
        try {
            if (!"gongxinbu".equals(AppUtil.getChannel(context))) {
                MobclickAgent.onEvent(context,eventID);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * modelMap is passed unchanged to Umeng as the event's attributes.
     */
    public static void onEvent(Context context, String eventID, HashMap<String, String> modelMap) {
        try {
            if (!"gongxinbu".equals(AppUtil.getChannel(context))) {
                MobclickAgent.onEvent(context, eventID, modelMap);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
