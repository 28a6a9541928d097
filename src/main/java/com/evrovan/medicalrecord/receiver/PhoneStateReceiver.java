/*
 * Handles three kinds of broadcast. A locale change recomputes the global AppConfig.TRADITIONAL
 * flag, and an outgoing call pauses audio. Any other action reads the phone's call state and
 * pauses audio while the phone rings or is off hook. Pausing works by starting MediaPlayService
 * with the phone-calling source, and that service answers by pausing its current item.
 */
package com.evrovan.medicalrecord.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.service.MediaPlayService;

import java.util.Locale;

/**
 * 广播接收者，用于接听电话的时候暂停播放
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // 如果是系统语言变换，那么判断是否为繁体
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                try {
                    Locale locale = context.getResources()
                            .getConfiguration().locale;
                    // The display name is given in the device's current default language, so a
                    // Traditional Chinese locale shown in Chinese contains one of the two
                    // spellings tested below. An empty name leaves the flag unchanged.
                    String language = locale.getDisplayName();
                    if (!TextUtils.isEmpty(language)) {
                        // 根据语言环境判断是否是繁体字
                        if (language.indexOf("繁體") != -1
                                || language.indexOf("繁体") != -1) {
                            // 是繁体字
                            AppConfig.TRADITIONAL = 1;
                        } else {
                            // 非繁体字
                            AppConfig.TRADITIONAL = 0;
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure while reading the locale is only printed, and the flag keeps its
                    // old value.
                    ex.printStackTrace();
                }

            } else if (intent.getAction().equals(
                    Intent.ACTION_NEW_OUTGOING_CALL)) {
                pausePlay();
            } else {
                // 如果电话状态发生改变
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Idle and every other state fall through to default, so nothing resumes playback
                // when a call ends.
                switch (tm.getCallState()) {
                    // 等待接电话
                    case TelephonyManager.CALL_STATE_RINGING:
                        pausePlay();
                        break;
                    // 通话中状态
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        pausePlay();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 通知media play service暂停播放
     */
    private void pausePlay() {
        // The service is started through the application instance. MediaPlayService pauses only
        // when its item and player are both playing, so repeated calls during one phone call have
        // no further effect.
        Intent intent = new Intent(
                MedicalRecordApplication.getInstance(),
                MediaPlayService.class);
        intent.putExtra(MediaPlayService.MEDIA_SERVICE_TYPE,
                MediaPlayService.FROM_PHONE_CALLING);
        MedicalRecordApplication.getInstance().startService(intent);
    }
}
