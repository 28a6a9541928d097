/*
 * A broadcast receiver whose onReceive accepts any delivered intent and does no work with it.
 */
package com.evrovan.medicalrecord.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        
    }
}
