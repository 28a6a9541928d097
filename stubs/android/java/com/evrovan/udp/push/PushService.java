/*
 * STAND-IN for the push service, which in a real install keeps the link to the push server. Here it
 * answers the SDK's intents on the device: start_push records the app, bind_push hands the app a client
 * id (bind.RECEIVE), unbind_push drops it, and the LBS commands set their flag. A message that a run or
 * test hands it (deliver, click) goes to the app as message.RECEIVE or message.CLICK.
 */
package com.evrovan.udp.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.evrovan.udp.push.util.PreferencesUtil;

import java.util.List;
import java.util.UUID;

public class PushService extends Service {

    public static final String ACTION_PREFIX = "com.evrovan.pushservice.action.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        SharedPreferences settings = PreferencesUtil.getPreferences(this, PreferencesUtil.SETTINGS);
        String action = intent.getAction();
        if ((ACTION_PREFIX + "METHOD").equals(action)) {
            String method = intent.getStringExtra("method");
            if ("start_push".equals(method)) {
                settings.edit().putString("appid", intent.getStringExtra("app_id")).commit();
            } else if ("bind_push".equals(method)) {
                String clientId = settings.getString("clientid", "");
                if (clientId.isEmpty()) {
                    clientId = UUID.randomUUID().toString().replace("-", "");
                }
                settings.edit().putString("clientid", clientId).putBoolean("connected", true)
                        .putString("sdk_version", intent.getStringExtra("sdk_version")).commit();
                Intent bound = new Intent(ACTION_PREFIX + "bind.RECEIVE");
                bound.putExtra("clientid", clientId);
                toApp(this, bound);
            } else if ("unbind_push".equals(method)) {
                settings.edit().putBoolean("connected", false).commit();
            }
        } else if ((ACTION_PREFIX + "COMMAND").equals(action)) {
            settings.edit().putBoolean("lbs_collect", "lbs_start".equals(intent.getStringExtra("command"))).commit();
        }
        return START_NOT_STICKY;
    }

    /** A pushed message arrives: the app gets message.RECEIVE. */
    public static void deliver(Context context, String messageId, String payload) {
        Intent message = new Intent(ACTION_PREFIX + "message.RECEIVE");
        message.putExtra("app_id", PreferencesUtil.getPreferences(context, PreferencesUtil.SETTINGS).getString("appid", ""));
        message.putExtra("message_id", messageId);
        message.putExtra("payload", payload);
        toApp(context, message);
    }

    /** The user taps the message's notification: the app gets message.CLICK. */
    public static void click(Context context, String title, String text, String payload) {
        Intent message = new Intent(ACTION_PREFIX + "message.CLICK");
        message.putExtra("title", title);
        message.putExtra("text", text);
        message.putExtra("payload", payload);
        toApp(context, message);
    }

    /** Starts the app's service that declares the intent's action. */
    private static void toApp(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (!found.isEmpty()) {
            intent.setClassName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name);
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
