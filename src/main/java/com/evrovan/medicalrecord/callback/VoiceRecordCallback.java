/*
 * Callbacks for voice input starting, reporting volume as text, and stopping.
 */
package com.evrovan.medicalrecord.callback;

/**
 * 语音输入回调
 */
public interface VoiceRecordCallback {

    void onVoiceStart();

    void onVoiceRecording(String volume);

    void onVoicestop();
}
