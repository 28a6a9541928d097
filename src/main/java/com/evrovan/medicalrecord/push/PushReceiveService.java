/*
 * Runs as a started service that acts on push-channel intents by their action. A bind action
 * passes its client id to PushUtil, which announces it and stores it. A click action hands the
 * payload to PushUtil's click handling. A receive action reports the app id and message id to
 * PushManager, then passes the payload to PushUtil. Any other action is copied into a new intent
 * aimed at this package. AppManager.initConfigs runs on every start, before any action is handled.
 */
package com.evrovan.medicalrecord.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.util.PushUtil;
import com.evrovan.udp.push.PushManager;

public class PushReceiveService extends Service {



    public PushReceiveService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppManager.initConfigs(getApplicationContext());
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evrovan.pushservice.action.bind.RECEIVE".equals(action)) {
                String clientId = intent.getStringExtra("clientid");
                PushUtil.notifyClientId(clientId);
                PushUtil.savePushServiceClientId(clientId);
            } else if ("com.evrovan.pushservice.action.message.CLICK".equals(action)) {
                String title = intent.getStringExtra("title");
                String text = intent.getStringExtra("text");
                String payload = intent.getStringExtra("payload");

                PushUtil.doClickAction(this, payload);

            } else if ("com.evrovan.pushservice.action.message.RECEIVE".equals(action)) {
                String appid = intent.getStringExtra("app_id");
                String messageid = intent.getStringExtra("message_id");
                String payload = intent.getStringExtra("payload");
                PushManager.clickPayload(this, appid, messageid);
                PushUtil.handlePayloadMsg(this, payload);
            } else {
                Intent tIntent = newIntent(intent);
                tIntent.setPackage(this.getPackageName());
                tIntent.putExtra("type", action);
           }
        }
        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // may deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Builds an intent with a fixed action that keeps the original action under "type" and copies
     * the known string extras. Extras that are absent are copied as null.
     */
    private Intent newIntent(Intent i) {
        Intent intent = new Intent("com.evrovan.test.action.message.RECEIVE");
        intent.putExtra("type", i.getAction());
        intent.putExtra("clientid", i.getStringExtra("clientid"));
        intent.putExtra("msg", i.getStringExtra("msg"));
        intent.putExtra("title", i.getStringExtra("title"));
        intent.putExtra("text", i.getStringExtra("text"));
        intent.putExtra("payload", i.getStringExtra("payload"));
        intent.putExtra("url", i.getStringExtra("url"));

        intent.putExtra("app_id", i.getStringExtra("app_id"));
        intent.putExtra("message_id", i.getStringExtra("message_id"));
        return intent;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
