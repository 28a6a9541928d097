/*
 * Shows a bottom sheet that runs speech dictation and streams the recognized text to a
 * VoiceRecordCallback. Tapping the record button lazily creates a DefaultDictationProcessManager,
 * registers this dialog as its listener and starts it. Tapping again while the button is selected
 * dismisses the dialog, and the dismiss listener stops the manager. Listener callbacks post their
 * work to a Handler created in onCreate, so the text buffers and views change only on that thread.
 * When the manager reports the end, cleanUpListening releases it and resets the button and wave
 * animations, so the next tap starts a fresh manager.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.dictation.IDictationProcessListener;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.VoiceRecordCallback;
import com.evrovan.medicalrecord.voice.DefaultDictationProcessManager;
import com.evrovan.medicalrecord.widgets.AudioWaveView;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VoiceDialog extends Dialog implements IDictationProcessListener, View.OnClickListener {
    private int layoutId;
    private DialogCallback callback;
    private int requestCode;
    private View mRecordBtn; // 录音按钮
    private View mRecordMicroPhone;
    private View mRecordStop;
    private AudioWaveView mLeftView, mRightView; // 波形动画
    private Handler handler;
    /**
     * Last text sent to the callback: committed text followed by any pending partial text in begin
     * order.
     */
    private String mResult;
    private StringBuilder mResultBuffer;// 非中间态结果
    private TreeMap mPartialResults;// 中间态结果

    private DefaultDictationProcessManager dictationProcessManager;
    /**
     * Mirrors the state last applied to the views; onListeningChanged compares against it, so
     * repeated reports of the same state change nothing.
     */
    private boolean isListening = false;
    private VoiceRecordCallback mVoiceRecordCallback;

    public VoiceDialog(Context context){
        super(context);
    }

    public VoiceDialog(Context context, DialogCallback callback, int requestCode, VoiceRecordCallback voiceRecordCallback){
        super(context, R.style.dialog);
        this.callback = callback;
        this.requestCode = requestCode;
        layoutId = R.layout.voice_dialog;
        mVoiceRecordCallback = voiceRecordCallback;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setWindowAnimations(R.style.bottom_in_out);
        getWindow().setGravity(Gravity.BOTTOM);


        mRecordBtn = findViewById(R.id.record_btn);
        mRecordBtn.setOnClickListener(this);
        mPartialResults = new TreeMap();

        mRecordMicroPhone = findViewById(R.id.record_btn_microphone);
        mRecordStop = findViewById(R.id.record_btn_stop);

        mLeftView = (AudioWaveView) findViewById(R.id.leftAudioWave);
        mRightView = (AudioWaveView) findViewById(R.id.rightAudioWave);

        // A no-argument Handler binds to the looper of the thread running onCreate, and every
        // listener callback below posts its work through it.
        handler = new Handler();
        mResult = "";
        mResultBuffer = new StringBuilder();
        mPartialResults = new TreeMap<Long, String>();
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Same monitor as onClick and cleanUpListening, so stop cannot interleave with the
                // manager being created or released on another thread.
                synchronized (VoiceDialog.this) {
                    if (dictationProcessManager != null) {
                        dictationProcessManager.stop();
                    }
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // onVoiceStart fires here when the dialog is displayed and again from onBegin when a
        // dictation session begins.
        mVoiceRecordCallback.onVoiceStart();
    }

    @Override
    public void onBegin() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // A new session starts with empty committed text and no partials.
                mResult = "";
                mResultBuffer.setLength(0);
                mPartialResults.clear();
                mVoiceRecordCallback.onVoiceStart();

            }
        });

    }

    @Override
    public void onEnd(int arg0, Exception arg1, long arg2) {
        // Runs on the listener's thread; cleanUpListening is synchronized and defers the view
        // update to the handler.
        cleanUpListening();
        handler.post(new Runnable() {

            @Override
            public void run() {
                mVoiceRecordCallback.onVoicestop();
            }
        });
    }

    @Override
    public void onSilent() {

    }

    @Override
    public void onError(String arg0, int arg1, Exception arg2) {

    }

    @Override
    public void onResult(final String s, long arg1, long arg2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A final segment is appended to the committed text and drops every pending
                // partial; for example committed "ab" with partials "c" and "d", then final "cd",
                // leaves committed "abcd" and no partials.
                if (!TextUtils.isEmpty(s)) {
                    mPartialResults.clear();
                    mResultBuffer.append(s);
                    mResult = mResultBuffer.toString();
                    mVoiceRecordCallback.onVoiceRecording(mResult);
                }
            }
        });
    }

    @Override
    public void onPartialResult(final String s, final long begin, int end) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(s)) {
                    // Partials are keyed by begin, so a later partial with the same begin replaces
                    // the earlier one, and the TreeMap keeps them in ascending begin order;
                    // committed "ab" with partials {200:"d", 100:"c"} gives "abcd".
                    mPartialResults.put(begin, s);
                    StringBuilder result = new StringBuilder();
                    Set<Map.Entry<Long, String>> sortSet = mPartialResults.entrySet();
                    for (Map.Entry<Long, String> entry : sortSet) {
                        result.append(entry.getValue());
                    }
                    mResult = mResultBuffer.toString() + result.toString();
                    mVoiceRecordCallback.onVoiceRecording(mResult);
                }
            }
        });
    }

    @Override
    public void onRawAudio(short[] arg0, long arg1) {

    }

    @Override
    public void onClick(final View view) {
        if (view == mRecordBtn) {
            // Selected means a session is running, so this tap ends it by dismissing, and the
            // dismiss listener then stops the manager.
            if (mRecordBtn.isSelected()) {
                dismiss();
            } else {
                synchronized (this) {
                    // Created once and reused until cleanUpListening releases it and clears the
                    // field after a session ends.
                    if (dictationProcessManager == null) {
                        dictationProcessManager = new DefaultDictationProcessManager(getContext(), 29 * 1000);
                        dictationProcessManager.registerDictationProcessListener(this);
                    }
                    dictationProcessManager.start();
                    // The button and wave views follow whatever isListening reports right after
                    // start.
                    onListeningChanged(dictationProcessManager.isListening());
                }
            }
        }
    }

    private void onListeningChanged(boolean newListening) {
        if (isListening != newListening) {
            isListening = newListening;
            if (isListening) {
                mLeftView.start();
                mRightView.start();
                mRecordBtn.setSelected(true);
                mRecordMicroPhone.setVisibility(View.GONE);
                mRecordStop.setVisibility(View.VISIBLE);
            } else {
                mLeftView.stop();
                mRightView.stop();
                mRecordBtn.setSelected(false);
                mRecordMicroPhone.setVisibility(View.VISIBLE);
                mRecordStop.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dismiss() {
        // Guarded so that a call made after the dialog has already closed does nothing.
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * The null checks let this run even if onCreate never looked up the wave views.
     */
    public void recycle() {
        if (mLeftView != null) {
            mLeftView.recycle();
        }
        if (mRightView != null) {
            mRightView.recycle();
        }
    }

    private synchronized void cleanUpListening() {
        if (dictationProcessManager != null) {
            // Read before release, while the manager still exists, then applied to the views on
            // the handler thread.
            final boolean newL = dictationProcessManager.isListening();
            dictationProcessManager.unRegisterDictationProcessListener(this);
            dictationProcessManager.release();
            // Clearing the field makes the next record tap build a new manager.
            dictationProcessManager = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onListeningChanged(newL);
                }
            });
        }
    }
}
