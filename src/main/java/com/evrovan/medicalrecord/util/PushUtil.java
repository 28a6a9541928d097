/*
 * Drives the PushManager push service: starting it, toggling its sound, vibration and display, and
 * recording the user's on/off choice under the "auto_notify" default preference. Client ids from
 * the service are stored under "pushserviceclientid" and reported to the server by an
 * AsyncNetWorkTask whose URL comes from AppUtil.getTcmUrl. When a notification is clicked,
 * doClickAction reads a "url" field from the JSON payload, opens EntryActivity with it as a fresh
 * task, and logs the click to Umeng and Uigs. Most methods return quietly on a null Context or an
 * empty string.
 */
package com.evrovan.medicalrecord.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.udp.push.PushManager;

/**
 * 推送工具类
 */
public class PushUtil {

    /**
     * 初始化
     */
    public static void initPushService(Context mContext, String appkey) {
        if (mContext != null) {
            // The service is enabled before it is initialised with the app key and then activated;
            // active() below repeats only this last step.
            PushManager.setPushServiceEnabled(mContext, true);
            PushManager.initialize(mContext, appkey);
            PushManager.active(mContext);
        }
    }

    /**
     * 激活push服务
     */
    public static void active(Context mContext) {
        if (mContext != null) {
            PushManager.active(mContext);
        }
    }

    /**
     * 反激活消息推送服务
     */
    public static void inActive(Context mContext) {
        if (mContext != null) {
            PushManager.inActive(mContext);
        }
    }

    /**
     * 打开推送声音。
     */
    public static void openNotificationRing(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationRing(mContext, true);
        }
    }

    /**
     * 关闭推送声音。
     */
    public static void closeNotificationRing(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationRing(mContext, false);
        }
    }

    /**
     * 打开推送震动。
     */
    public static void openNotificationVibrate(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationVibrate(mContext, true);
        }
    }

    /**
     * 关闭推送震动。
     */
    public static void closeNotificationVibrate(Context mContext) {
        if (mContext != null) {
            PushManager.setNotificationVibrate(mContext, false);
        }
    }

    /**
     * 保存clientid
     */
    public static void savePushServiceClientId(String clientid) {
        if (clientid == null || "".equals(clientid)) {
            return;
        }
        // Uses the application instance's default preferences rather than a passed-in Context, so
        // this works without a caller Context.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MedicalRecordApplication.getInstance()).edit();
        editor.putString("pushserviceclientid", clientid);
        // commit writes to disk synchronously and blocks the calling thread until the write
        // finishes.
        editor.commit();
    }

    /**
     * 点击跳转页面
     */
    public static void doClickAction(Context context, String payload) {
        // With the non-short-circuit operator every operand is evaluated; "".equals(null) simply
        // returns false, so a null payload still reaches the return.
        if (context == null | payload == null | "".equals(payload)) {
            return;
        }
        try {
            JsonParser parser = new JsonParser();
            // The payload must be a JSON object: for example {"url":"x"} opens EntryActivity with
            // "x", while a non-object payload throws in getAsJsonObject, which is caught below,
            // and skips both the launch and the logging.
            JsonElement element = parser.parse(payload);
            String url = DefaultGsonUtil.getAsString(element.getAsJsonObject(), "url", "");
            if (url != null && !"".equals(url)) {
                Intent intent = new Intent(context.getApplicationContext(), EntryActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not an Activity; CLEAR_TASK removes the activities already in that
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("url", url);
                context.getApplicationContext().startActivity(intent);
            }
            //友盟统计
            MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), "push");
            UigsUtil.pbUigsClickLog("normal", "push", "推送", "push", "push", "", url, null);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void handlePayloadMsg(Context context, String payload) {
        if (context == null | payload == null | "".equals(payload)) {
            return;
        }
    }
    public static void openPushService(Context context){
        if (context != null) {
            // Turns on display and the service together, then records true under "auto_notify" so
            // the choice persists; closePushService does the reverse with false.
            PushManager.setNotificationDisplay(context, true);
            PushManager.setPushServiceEnabled(context, true);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MedicalRecordApplication.getInstance()).edit();
            editor.putBoolean("auto_notify", true);
            editor.commit();
        }
    }
    public static void closePushService(Context context){
        if (context != null) {
            PushManager.setNotificationDisplay(context, false);
            PushManager.setPushServiceEnabled(context, false);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MedicalRecordApplication.getInstance()).edit();
            editor.putBoolean("auto_notify", false);
            editor.commit();
        }
    }
    public static void notifyClientId(String clientId){
        if (clientId == null || "".equals(clientId)) {
            return;
        }
        // clientId is appended as is after "&push_token=", and the task gets a null first
        // argument.
        AsyncNetWorkTask notifyClientTask = new AsyncNetWorkTask(null, AppUtil.getTcmUrl(
                "zyb_set_push_token", "&push_token=" + clientId));
        notifyClientTask.execute();
    }

}
