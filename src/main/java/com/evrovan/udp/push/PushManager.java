/*
 * Provides static entry points through which a host app drives a push service that runs as a
 * separate Android service. Most calls read the appid and appkey from the app's manifest
 * meta-data, save the appid to the "push_service_setting" preferences, and put a method name and
 * these values as extras on an intent. startPushService copies those extras onto a new explicit
 * intent for each package name returned by Utils.getHighestServiceInfo and starts PushService
 * there. LBS commands take a separate path through sendCommandToPushService. Settings getters and
 * setters delegate to PreferencesUtil, and the tag calls delegate to the LabelManager singleton.
 * The static channel field is shared between initialize and bindPushService.
 */
package com.evrovan.udp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;
import com.evrovan.udp.push.label.LabelManager;
import com.evrovan.udp.push.util.Base64;
import com.evrovan.udp.push.util.LogUtil;
import com.evrovan.udp.push.util.PhoneUtil;
import com.evrovan.udp.push.util.PreferencesUtil;
import com.evrovan.udp.push.util.PushSDKUtil;
import com.evrovan.udp.push.util.Utils;

import java.util.ArrayList;

/**
 * 
 * @ClassName: PushManager
 * @Description: PushManager is the core class of sogou PushService, which
 *               contains some interfaces to set or get config or info of
 *               PushService. such as setPushServiceEnabled(),
 *               getPushServiceEnabled(),setNotificationDisplay(),
 *               getNotificationDisplay() etc.
 */
public class PushManager
{
    /**
     * Throttle window in milliseconds (10 seconds) used by active and inActive. Each stores the
     * next allowed send time as now plus this value. For example, a call at t=1000 stores 11000, a
     * call at 5000 is skipped, and a call at 11000 is sent.
     */
    private static final int ACTIVE_INTERVAL = 10000;

    /**
     * 
     *
     * @Title: getPushSDKVersion
     * @Description: call this to get sdk version.
     * @return String
     */
    public static String getPushSDKVersion()
    {
        // Sent as the "sdk_version" extra when binding. initialize compares it with the manifest's
        // float "SdkVersion" in its String.valueOf form, so the manifest must declare 4.0 for the
        // check to pass.
        return "4.0";
    }

    /**
     * 
     *
     * @param context
     *            application context.
     * @Title: isPushConnected
     * @Description: check if the push connection is available.
     * @return boolean if true, the push connection is available, otherwise not.
     */
    public static boolean isPushConnected(Context context)
    {
        return Utils.isPushConnected(context);
    }

    /**
     * 
     *
     * @param enabled
     *            push service enabled status.
     * @Title: setPushServiceEnabled
     * @Description: call this to store the push service enabled status.
     * @return void
     */
    public static void setPushServiceEnabled(Context context, boolean enabled)
    {
        PreferencesUtil.putPushServiceEnabledStatus(context, enabled);
    }

    /**
     * 
     *
     * @Title: getPushServiceEnabled
     * @Description: the status of push service enabled，return true if it's
     *               enabled and otherwise
     * @return boolean push service enabled status.
     */
    public static boolean getPushServiceEnabled(Context context)
    {
        return PreferencesUtil.getPushServiceEnabledStatus(context);
    }

    /**
     * 
     *
     * @param enabled
     *            Notification display status.
     * @Title: setNotificationDisplay
     * @Description: call this to control push notification display. if true the
     *               notification will show on screen, otherwise not.
     * @return void
     */
    public static void setNotificationDisplay(Context context, boolean enabled)
    {
        PreferencesUtil.putNotificationDisplayStatus(context, enabled);
    }

    /**
     * 
     *
     * @Title: getNotificationDisplay
     * @Description: the status of Notification display，true will show on
     *               screen，otherwise not.
     * @return boolean Notification display status.
     */
    public static boolean getNotificationDisplay(Context context)
    {
        return PreferencesUtil.getNotificationDisplayStatus(context);
    }

    /**
     * Shared static state. initialize(Context, String) sets it, and bindPushService reads it for
     * the "sg_push_channel" extra and replaces an empty or null value with "channel_null". Later
     * binds then reuse that replacement.
     */
    private static String channel = "";

    /**
     * 
     *
     * @param context
     *            context application context.
     * @Title: initialize
     * @Description: call this interface to initialize sogou push SDK, which is
     *               must. Please set appid and appkey in your
     *               AndroidMenifest.xml file.
     * @return void
     */
    public static void initialize(Context context, String channel)
    {
        // The channel must be stored before the bind below, because bindPushService reads this
        // field.
        PushManager.channel = channel;
        // 初始化打标管理
        LabelManager.getInstance().init(context);
        // bind in this SDK default.
        PushManager.initialize(context, true, false);
    }

    /**
     * 
     *
     * @param context
     *            application context
     * @Title: directConnect
     * @Description: call this interface to make pushService use directConnect
     *               mode.
     * @return void
     */
    public static void directConnect(Context context)
    {
        // Starts the service with direct_connect true and binds. It does not set channel or
        // initialize LabelManager, so a bind from here sends the current channel, or
        // "channel_null" if none was set.
        PushManager.initialize(context, true, true);
    }

    /**
     * Sends "bind_push" with the app's id, key, version, package, current SDK version and the SDK
     * version PreferencesUtil has on record. Nothing is sent when the manifest has no meta-data.
     * Any exception, including NameNotFoundException, is printed and swallowed.
     */
    public static void bindPushService(Context context)
    {
        if (null != context)
        {
            try
            {
                String packageName = context.getPackageName();
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null)
                {
                    // Bundle.getInt returns the default 0 when the key is absent or not stored as
                    // an int, so a missing appid becomes the string "0" rather than null.
                    String appid = "" + info.metaData.getInt("appid", 0);
                    String appkey = info.metaData.getString("appkey");
                    String sdkVersion = getPushSDKVersion();
                    // The appid is committed synchronously to the settings file before the intent
                    // is sent, the same pattern as the other senders.
                    SharedPreferences appPreference = PreferencesUtil.getPreferences(context,
                            "push_service_setting");
                    Editor editor = appPreference.edit();
                    editor.putString("appid", appid);
                    editor.commit();
                    Intent intent = createMethodIntent(context);
                    intent.putExtra("method", "bind_push");
                    intent.putExtra("app_id", appid);
                    intent.putExtra("app_key", appkey);
                    intent.putExtra("app_version", PhoneUtil.getApplicationVersion(context));
                    intent.putExtra("package", packageName);
                    intent.putExtra("sdk_version", sdkVersion);
                    // Paired with sdk_version so the receiver gets both the running SDK version
                    // and the previously recorded one.
                    intent.putExtra("record_sdk_version", PreferencesUtil.getSDKVersion(context));
                    // Writes the default back into the static field, not just into the extra.
                    if (TextUtils.isEmpty(channel))
                    {
                        channel = "channel_null";
                    }
                    intent.putExtra("sg_push_channel", channel);
                    startPushService(context, intent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @Title: active
     * @Description: sends the "activity" method to the pushService, at most
     *               once per ACTIVE_INTERVAL
     * @return void
     */
    public static void active(Context context)
    {
        if (null != context)
        {
            // A stored value of 0 is treated as "never sent", so the first call always goes
            // through.
            long nextActiveTime = PreferencesUtil.getActiveTime(context);
            long curTime = System.currentTimeMillis();
            if (nextActiveTime == 0 || curTime >= nextActiveTime)
            {
                // The next allowed time is saved before the manifest lookup. A call that then
                // fails or finds no meta-data still blocks further calls for ACTIVE_INTERVAL.
                PreferencesUtil.putActiveTime(context, curTime + ACTIVE_INTERVAL);
                try
                {
                    String packageName = context.getPackageName();
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                    if (info != null && info.metaData != null)
                    {
                        String appid = "" + info.metaData.getInt("appid", 0);
                        String appkey = info.metaData.getString("appkey");
                        SharedPreferences appPreference = PreferencesUtil.getPreferences(context,
                                "push_service_setting");
                        Editor editor = appPreference.edit();
                        editor.putString("appid", appid);
                        editor.commit();
                        Intent intent = createMethodIntent(context);
                        // Only method, package, app_id and app_key are set here. startPushService
                        // copies the other extras as null or false.
                        intent.putExtra("method", "activity");
                        intent.putExtra("package", packageName);
                        intent.putExtra("app_id", appid);
                        intent.putExtra("app_key", appkey);
                        startPushService(context, intent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @Title: inActive
     * @Description: sends the "in_activity" method to the pushService, at most
     *               once per ACTIVE_INTERVAL
     * @return void
     */
    public static void inActive(Context context)
    {
        if (null != context)
        {
            // Uses its own stored timestamp, separate from active, so an "activity" send and an
            // "in_activity" send do not throttle each other.
            long nextInActiveTime = PreferencesUtil.getInActiveTime(context);
            long curTime = System.currentTimeMillis();
            if (nextInActiveTime == 0 || curTime >= nextInActiveTime)
            {
                // As in active, the window is consumed before the send is attempted.
                PreferencesUtil.putInActiveTime(context, curTime + ACTIVE_INTERVAL);
                try
                {
                    String packageName = context.getPackageName();
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                    if (info != null && info.metaData != null)
                    {
                        String appid = "" + info.metaData.getInt("appid", 0);
                        String appkey = info.metaData.getString("appkey");
                        SharedPreferences appPreference = PreferencesUtil.getPreferences(context,
                            "push_service_setting");
                        Editor editor = appPreference.edit();
                        editor.putString("appid", appid);
                        editor.commit();
                        Intent intent = createMethodIntent(context);
                        intent.putExtra("method", "in_activity");
                        intent.putExtra("package", packageName);
                        intent.putExtra("app_id", appid);
                        intent.putExtra("app_key", appkey);
                        startPushService(context, intent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @param appId
     * @param messageId
     * @Title: clickPayload
     * @return void
     */
    public static void clickPayload(Context context, String appId, String messageId)
    {
        if (null != context)
        {
            try
            {
                // Uses the CLICK_ACK action instead of createMethodIntent, so no "method" extra
                // and no stopped-packages flag are set. startPushService keeps this action on each
                // copy it sends, with "method" null.
                Intent intent = new Intent("com.evrovan.pushservice.action.payload.CLICK_ACK");
                intent.putExtra("app_id", appId);
                intent.putExtra("message_id", messageId);
                startPushService(context, intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @param packageName
     *            appliction package name
     * @Title: unBind
     * @return void
     */
    static void unBind(Context context, String packageName)
    {
        if (null != context)
        {
            try
            {
                String curPkg = context.getPackageName();
                // Sends only when the given package differs from the calling app's own package.
                // Otherwise the method does nothing.
                if (!curPkg.equals(packageName))
                {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(curPkg,
                            PackageManager.GET_META_DATA);
                    if (info != null && info.metaData != null)
                    {
                        String appid = "" + info.metaData.getInt("appid", 0);
                        String appkey = info.metaData.getString("appkey");
                        // Uses the overload that also takes the current package name, unlike the
                        // other senders.
                        SharedPreferences appPreference = PreferencesUtil.getPreferences(context, curPkg,
                                "push_service_setting");
                        Editor editor = appPreference.edit();
                        editor.putString("appid", appid);
                        editor.commit();
                        Intent intent = createMethodIntent(context);
                        intent.putExtra("method", "unbind_push");
                        // The "package" extra carries the package being unbound, while app_id and
                        // app_key come from the calling app's own manifest.
                        intent.putExtra("package", packageName);
                        intent.putExtra("app_id", appid);
                        intent.putExtra("app_key", appkey);
                        startPushService(context, intent);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param context
     *            application context
     * @param bindPush
     *            it will bind only if is true
     * @Title: initialize
     * @Description: call this interface to initialize sogou push SDK,which is
     *               must. Please set appid and appkey in your
     *               AndroidMenifest.xml file.
     * @return void
     */
    static void initialize(Context context, boolean bindPush, boolean direct)
    {
        if (null != context)
        {
            String appid = null;
            String appkey = null;
            String packageName = null;
            // Stays 0.0 if the lookup fails. That value gives "0.0", which fails the version check
            // below.
            float sdkVersion = 0.0f;

            try
            {
                packageName = context.getPackageName();
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);

                if (info != null && info.metaData != null)
                {
                    // Any of these fields left null by a failed lookup are still stored and sent
                    // below as null.
                    appid = "" + info.metaData.getInt("appid", 0);
                    appkey = info.metaData.getString("appkey");
                    // 读取清单中声明的SDK版本，不一致时只打印异常
                    sdkVersion = info.metaData.getFloat("SdkVersion");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // The mismatch is thrown and caught at once, so it only prints a stack trace and
                // initialization continues.
                if (!getPushSDKVersion().equals(String.valueOf(sdkVersion)))
                {
                    throw new Exception("sdkVersion_in_manifest_isn't_sdkVersion_in_jar! ");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Runs even when the manifest lookup failed, so "start_push" is always sent for a
            // non-null context, before any bind.
            SharedPreferences appPreference = PreferencesUtil.getPreferences(context, "push_service_setting");
            Editor editor = appPreference.edit();
            editor.putString("appid", appid);
            editor.commit();
            Intent intent = PushManager.createMethodIntent(context);
            intent.putExtra("method", "start_push");
            intent.putExtra("app_id", appid);
            intent.putExtra("app_key", appkey);
            intent.putExtra("package", packageName);
            // The only sender that sets direct_connect. The other methods leave it absent, and
            // startPushService copies it as false.
            intent.putExtra("direct_connect", direct);
            startPushService(context, intent);
            // "start_push" is sent before "bind_push", so each target service receives them in
            // that order from this call.
            if (bindPush)
            {
                bindPushService(context);
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @param intent
     *            intent to change the pushService behavior
     * @Title: startPushService
     * @Description: copies the extras of the intent and sends it to every
     *               package returned by Utils.getHighestServiceInfo()
     * @return void
     */
    static void startPushService(Context context, Intent intent)
    {
        // Fans an intent out to every service target. Each target gets a fresh intent that copies
        // only the action and the eleven known extras. Flags such as FLAG_INCLUDE_STOPPED_PACKAGES
        // and any other extras are not carried over. Extras missing from the source intent are
        // copied as null, or false for direct_connect.
        if (null != context)
        {
            try
            {
                String packageName = "";
                boolean direct = false;
                String appVersion = "";
                String sdkVersion = "";
                String sdk_versionRecord = "";
                String method = "";
                String appid = "";
                String appkey = "";
                String messageId = "";
                String data = "";
                String channel = "";
                // A failed manifest check only turns the stored enabled status off. Sending still
                // goes ahead in this call.
                if (!PushSDKUtil.checkAppConfig(context))
                {// check the permission config in AndroidManifest.xml
                    setPushServiceEnabled(context, false);
                }
                if (null != intent)
                {
                    // getExtras returns null when the intent has no extras. The reads below then
                    // throw, and the catch block swallows the exception.
                    Bundle bundle = intent.getExtras();
                    method = bundle.getString("method");
                    appid = bundle.getString("app_id");
                    appkey = bundle.getString("app_key");
                    packageName = bundle.getString("package");
                    appVersion = bundle.getString("app_version");
                    sdkVersion = bundle.getString("sdk_version");
                    direct = bundle.getBoolean("direct_connect");
                    messageId = bundle.getString("message_id");
                    data = bundle.getString("data");
                    sdk_versionRecord = bundle.getString("record_sdk_version");
                    channel = bundle.getString("sg_push_channel");
                }
                // Each string is used as a package name, and PushService is started in that
                // package. A null list sends nothing.
                ArrayList<String> appList = Utils.getHighestServiceInfo(context);
                if (appList != null)
                {
                    LogUtil.log4Console("TAG", "appList size:" + appList.size());
                    for (int i = 0; i < appList.size(); i++)
                    {
                        String name = appList.get(i);
                        LogUtil.log4Console("TAG", "name:" + name);
                        // A new intent per target keeps each copy independent of the others.
                        Intent it = new Intent();
                        it.setAction(intent.getAction());
                        // The class name of this process's PushService is combined with each
                        // target package, so every target must declare PushService under the same
                        // class name.
                        ComponentName cn = new ComponentName(name, PushService.class.getName());
                        it.setComponent(cn);
                        it.putExtra("method", method);
                        it.putExtra("app_id", appid);
                        it.putExtra("app_key", appkey);
                        it.putExtra("package", packageName);
                        it.putExtra("direct_connect", direct);
                        it.putExtra("app_version", appVersion);
                        it.putExtra("sdk_version", sdkVersion);
                        it.putExtra("message_id", messageId);
                        it.putExtra("data", data);
                        it.putExtra("record_sdk_version", sdk_versionRecord);
                        it.putExtra("sg_push_channel", channel);
                        // startService exceptions are caught by the outer handler, so a failure
                        // for one target also stops the sends to the targets after it.
                        context.startService(it);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static Intent createMethodIntent(Context context)
    {
        // Builds the base intent for "method" requests. Callers add the extras.
        Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
        // API level 12 is where FLAG_INCLUDE_STOPPED_PACKAGES exists. setFlags replaces any flags
        // rather than adding to them.
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    private static Intent createCommondIntent(Context context)
    {
        // Builds the base intent for the LBS commands sent through sendCommandToPushService,
        // which, unlike startPushService, keeps this intent's flags.
        Intent intent = new Intent("com.evrovan.pushservice.action.COMMAND");
        if (Build.VERSION.SDK_INT >= 12)
        {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    /**
     * 
     *
     * @param context
     * @param msg
     *            a byte array that contains encoded msg
     * @Title: sendMsg
     * @return void
     */
    public static void sendMsg(Context context, byte[] msg)
    {
        if (null != context)
        {
            try
            {
                String packageName = context.getPackageName();
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null)
                {
                    String appid = "" + info.metaData.getInt("appid", 0);
                    // The bytes travel as a Base64 string in the "data" extra. No app_key is sent
                    // with this method.
                    String data = Base64.encode(msg);
                    Intent intent = createMethodIntent(context);
                    intent.putExtra("method", "send_msg_to_server");
                    intent.putExtra("app_id", appid);
                    intent.putExtra("data", data);
                    startPushService(context, intent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     *
     * @param status
     *            true 有声音，false 无声音
     * @Title: setNotificationRing
     * @return void
     */
    public static void setNotificationRing(Context context, boolean status)
    {
        PreferencesUtil.putNotificationRingStatus(context, status);
    }

    /**
     * 
     *
     * @Title: getNotificationRing
     * @return boolean
     */
    public static boolean getNotificationRing(Context context)
    {
        return PreferencesUtil.getNotificationRingStatus(context);
    }

    /**
     * 
     *
     * @param status
     *            true 振动 false 不振动
     * @Title: setNotificationVibrate
     * @return void
     */
    public static void setNotificationVibrate(Context context, boolean status)
    {
        PreferencesUtil.putNotificationVibrateStatus(context, status);
    }

    /**
     * 
     *
     * @Title: getNotificationVibrate
     * @return boolean
     */
    public static boolean getNotificationVibrate(Context context)
    {
        return PreferencesUtil.getNotificationVibrateStatus(context);
    }

    /**
     * 
     *
     * @Title: getClientId
     * @return String
     */
    public static String getClientId (Context context)
    {
        return PreferencesUtil.getClientId(context);		
    }
    
    public static void startLbsCollect(Context context)
    {
        if (null != context)
        {
            try
            {
                // Goes through sendCommandToPushService, so only the "command" extra and this
                // intent's action and flags reach the service.
                Intent intent = createCommondIntent(context);
                intent.putExtra("command", "lbs_start");
                sendCommandToPushService(context, intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @Title: getLbsCollectState
     * @return boolean
     */
    public static boolean getLbsCollectState(Context context)
    {
        boolean isLbsCollectStarted = false;
        if (context != null)
        {
            // Returns false for a null context without reading preferences.
            isLbsCollectStarted = PreferencesUtil.getLbsCollectStatus(context);
        }
        return isLbsCollectStarted;
    }

    /**
     * 
     *
     * @param context
     * @Title: stopLbsCollect
     * @Description:关闭LBS信息收集。
     * @return void
     */
    public static void stopLbsCollect(Context context)
    {
        if (null != context)
        {
            try
            {
                Intent intent = createCommondIntent(context);
                intent.putExtra("command", "lbs_stop");
                sendCommandToPushService(context, intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 
     *
     * @param context
     * @Title: getLbsCollectStatistics
     * @return String
     */
    public static String getLbsCollectStatistics(Context context)
    {
        if (context != null)
        {
            return PreferencesUtil.getLbsCollectStatistics(context);
        }
        else
        {
            // A null context gives null, not an empty string.
            return null;
        }

    }

    static void sendCommandToPushService(Context context, Intent intent)
    {
        // Unlike startPushService, this sends the caller's intent itself, with all its extras and
        // flags.
        if (null != context && null != intent)
        {
            try
            {
                ArrayList<String> appList = Utils.getHighestServiceInfo(context);

                if (appList != null)
                {
                    for (int i = 0; i < appList.size(); i++)
                    {
                        String name = appList.get(i);
                        ComponentName cn = new ComponentName(name, PushService.class.getName());
                        // The same intent object is reused, and its component is overwritten on
                        // each pass before it is started.
                        intent.setComponent(cn);
                        context.startService(intent);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    
    /**
	 * 给当前App打标签
	 * @param tagArray
	 *            标签列表
	 * @param async
	 *            请求方式（异步/同步）
	 * @param callback
	 *            回调
	 */
	public static void addTag(final String[] tagArray, final boolean async, final HttpRequestCallback callback)
	{
		// Delegates to the LabelManager singleton, which initialize(Context, String) sets up with
		// a context. The async flag and callback are passed through unchanged.
		LabelManager.getInstance().addTag(tagArray, async, callback);
	}

	/**
	 * 删除当前App的标签
	 * @param tagArray
	 *            标签列表
	 * @param async
	 *            请求方式（异步/同步）
	 * @param callback
	 *            回调
	 */
	public static void removeTag(final String[] tagArray, final boolean async, final HttpRequestCallback callback)
	{
		// Same delegation as addTag, with the tag array passed through to LabelManager.
		LabelManager.getInstance().removeTag(tagArray, async, callback);
	}

	/**
	 * 清空当前App标签
	 * @param async 
	 *            请求方式（异步/同步）
	 * @param callback
	 *            回调
	 */
	public static void clearTag(final boolean async, final HttpRequestCallback callback)
	{
		// Takes no tag list and passes only the request mode and callback to LabelManager.
		LabelManager.getInstance().clearTag(async, callback);
	}

	/**
	 * 当前App查询手机用户的标签列表
	 * @param async
	 *            请求方式（异步/同步）
	 * @param callback 回调
	 */
	public static void listUserTag(final boolean async, final HttpRequestCallback callback)
	{
		LabelManager.getInstance().listUserTag(async, callback);
	}

	/**
	 * 当前App查询自己的标签列表
	 * @param async
	 *            请求方式（异步/同步）
	 * @param callback 回调
	 */
	public static void listAppTag(final boolean async, final HttpRequestCallback callback) 
	{
	    LabelManager.getInstance().listAppTag(async, callback);
	}
	
	/**
	 * 获取配置信息
	 * @param context
	 * @return 配置信息，context为null时返回null
	 */
	public static String getConfigInfo(Context context) {
	    // Returns null for a null context instead of delegating to Utils.
	    if (null != context) {
	        return Utils.getConfigInfo(context);
	    }
	    
	    return null;
	}
}
