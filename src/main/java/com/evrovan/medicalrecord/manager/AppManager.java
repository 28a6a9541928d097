package com.evrovan.medicalrecord.manager;

import android.content.Context;
import android.content.Intent;

import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ShareSDKUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;

/**
 * The app's additions to the library's AppManager (init, LoginSubmit, LogoutSubmit stay there):
 * the SDK set-up and the logout.
 */
public class AppManager extends com.evrovan.medicinelib.manager.AppManager {

    private static boolean configsInited = false;

    /**
     * Starts analytics and the share SDK once per process (both skip the "gongxinbu" channel).
     */
    public static synchronized void initConfigs(Context context) {
        if (configsInited) {
            return;
        }
        configsInited = true;
        MobClickAgentUtil.init(false, context);
        ShareSDKUtil.init(false, context);
    }

    /**
     * Tells the server, falls back to the device id, and reopens the home screen for it.
     */
    public static void LogOut(Context context) {
        if (AppConfig.LOGIN) {
            new AsyncNetWorkTask(null, AppUtil.getTcmUrl(AppConfig.OP_LOGOUT, "")).execute();
        }
        LogoutSubmit(context);
        Intent intent = new Intent(context, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
