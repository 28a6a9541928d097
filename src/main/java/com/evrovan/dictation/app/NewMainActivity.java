/*
 * A demo screen that runs speech dictation from one button. onCreate builds a
 * DictationProcessManager and registers the activity as its listener, and onClick moves
 * mWorkingStatus between IDLE, RECORDING and PAUSED by calling start or pause on the manager. Each
 * callback that touches views or shared fields posts its work through the button, so it runs on
 * the UI thread. Final sentence results are numbered and appended to mBufferResult, which is shown
 * in the EditText. Back and onDestroy unregister the listener and stop the manager, while onPause
 * only pauses.
 */
package com.evrovan.dictation.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.dictation.IDictationProcessListener;
import com.evrovan.dictation.IDictationProcessManager;
import com.evrovan.dictation.mock.DictationProcessManager;
import com.evrovan.speech.framework.R;
import com.evrovan.speech.framework.util.LogUtil;

/**
 * 新版本的用户接入demo.使用DictationProcessManager实现语音识别过程，接入更简单
 */
public class NewMainActivity extends Activity implements View.OnClickListener, IDictationProcessListener {
    /**
     * enum for working status.
     */
    enum WorkingStatus {
        /**
         * STOPPED is terminal here: onClick's switch ignores it, so once stopListening or onEnd
         * sets it, the button no longer starts recording.
         */
        IDLE, RECORDING, PAUSED, STOPPED
    }

    /* UI components */
    Button mAsrActionBtn;
    /**
     * Shows the label for the next action rather than the current state: "暂停" while recording and
     * "开始" while paused.
     */
    TextView mAsrStatus;
    EditText mAsrResultDisplayEt;

    /* 录音管理器 */
    private IDictationProcessManager mDictationMngr;

    /* 工作状态 */
    WorkingStatus mWorkingStatus;

    /* buffer for result */
    StringBuilder mBufferResult;

    /* last silent toast (timestamp) */
    private long mLastSilentToast;

    /* sentence counter */
    private long mSentenceCounter;

    /**
     * hook for dictation process manager.
     */
    @Override
    public void onBegin() {
        /* 录音开始，弹个Toast提示用户 */
        mAsrActionBtn.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewMainActivity.this, "录音开始", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onEnd(int reason, Exception exception, long sampleCounter) {
        /* 录音结束，弹个Toast提示用户，同时释放录音管理器 */
        mAsrActionBtn.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewMainActivity.this, "录音结束", Toast.LENGTH_SHORT).show();
                if (mDictationMngr != null) {
                    mDictationMngr.release();
                }
                // After the manager has been released, marking STOPPED keeps onClick from calling
                // start on it again.
                mWorkingStatus = WorkingStatus.STOPPED;
            }
        });
    }

    @Override
    public void onRawAudio(short[] dataArray, long sampleIndex) {
    }

    @Override
    public void onSilent() {
        /* 静音提示，最多5秒钟提示一次 */
        if (System.currentTimeMillis() - mLastSilentToast > 5000) {
            // The check above compares against the time the prompt was last shown.
            // mLastSilentToast starts at 0, so the first silence always shows a prompt. A second
            // silence 3000 ms later is skipped, and one 6000 ms later is shown.
            mAsrActionBtn.post(mSilentToast);
            mLastSilentToast = System.currentTimeMillis();
        }
    }

    /**
     * error callback from manager.
     */
    @Override
    public void onError(final String msg, final int what, Exception e) {
        mAsrActionBtn.post(new Runnable() {
            @Override
            public void run() {
                Log.d("dictation", msg + what);
                Toast.makeText(NewMainActivity.this, "录音出错: " + msg + what, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * result callback from manager.
     */
    @Override
    public void onResult(final String text, final long sampleBegin, final long sampleEnd) {
        mAsrActionBtn.post(new Runnable() {
            @Override
            public void run() {
                // Empty results are dropped without advancing mSentenceCounter, so sentence
                // numbers stay consecutive.
                if (!TextUtils.isEmpty(text)) {
                    // Sample positions are divided by 16000.0 to give seconds, assuming 16000
                    // samples per second. For example, sampleBegin 24000 and sampleEnd 56000 show
                    // as (1.5 ~ 3.5). The counter is pre-incremented, so the first sentence is
                    // 句子1.
                    String newText = String.format("[句子%d: (%.1f ~ %.1f) | %s]", ++mSentenceCounter,
                            sampleBegin / 16000.0, sampleEnd / 16000.0, text);
                    // The separator goes only between entries, so the first entry has no leading
                    // comma.
                    if (mBufferResult.length() > 0) {
                        mBufferResult.append(", ");
                    }
                    mBufferResult.append(newText);
                    mAsrResultDisplayEt.setText(mBufferResult.toString());
                }
            }
        });
    }

    @Override
    public void onPartialResult(final String text, final long sampleBegin, final int partNo) {

    }

    /**
     * Toast for silent.
     */
    private final Runnable mSilentToast = new Runnable() {
        @Override
        public void run() {
            mAsrActionBtn.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NewMainActivity.this, "说点什么吧", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * override onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssf_activity_main);
        initViews();
        setListeners();
        // Must run before any click or result: onClick switches on mWorkingStatus, and onResult
        // appends to mBufferResult.
        initStatus();

        /* enable log */
        LogUtil.setDebug(true);

        /* create process manager */
        mDictationMngr = new DictationProcessManager(this, 29000L);
        // From here on, callbacks reach this activity until cleanUp unregisters it.
        mDictationMngr.registerDictationProcessListener(this);
    }

    /**
     * init views.
     */
    public void initViews() {
        mAsrActionBtn = (Button) findViewById(R.id.asr_action_button);
        mAsrResultDisplayEt = (EditText) findViewById(R.id.asr_result_edittext);
        mAsrStatus = (TextView) findViewById(R.id.asr_status);
    }

    /**
     * setListeners.
     */
    public void setListeners() {
        mAsrActionBtn.setOnClickListener(this);
    }

    /**
     * initStatus variables.
     */
    public void initStatus() {
        mWorkingStatus = WorkingStatus.IDLE;
        mBufferResult = new StringBuilder();
    }

    /**
     * start listening & update ui.
     */
    public void startListening() {
        // Starting is allowed only from IDLE or PAUSED, so a repeated start while recording, or
        // any start after STOPPED, is ignored.
        if (mWorkingStatus == WorkingStatus.IDLE || mWorkingStatus == WorkingStatus.PAUSED) {
            mWorkingStatus = WorkingStatus.RECORDING;
            mAsrStatus.setText("暂停");
            mDictationMngr.start();
        }
    }

    /**
     * pause listening & update ui.
     */
    public void pauseListening() {
        // Pausing is allowed only from RECORDING, which makes the call from onPause harmless when
        // idle or stopped.
        if (mWorkingStatus == WorkingStatus.RECORDING) {
            mWorkingStatus = WorkingStatus.PAUSED;
            mAsrStatus.setText("开始");
            mDictationMngr.pause();
        }
    }

    /**
     * stop listening.
     */
    public void stopListening() {
        // Unlike start and pause, this runs in any state and always calls stop on the manager.
        mWorkingStatus = WorkingStatus.STOPPED;
        mDictationMngr.stop();
    }

    /**
     * override onClick to handle button clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.asr_action_button) {
            switch (mWorkingStatus) {
                case IDLE:
                    startListening();
                    break;
                case RECORDING:
                    pauseListening();
                    break;
                case PAUSED:
                    startListening();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * clean up.
     */
    private void cleanUp() {
        if (mDictationMngr != null) {
            mDictationMngr.unRegisterDictationProcessListener(this);
            // The listener is removed before the stop. The field is then nulled, so when onDestroy
            // follows onBackPressed, the second call skips the whole block.
            stopListening();
            mDictationMngr = null;
        }
    }

    /**
     * override onBackPressed to ensure safe exit.
     */
    @Override
    public void onBackPressed() {
        cleanUp();
        super.onBackPressed();
    }

    /**
     * override onDestroy to ensure safe exit.
     */
    @Override
    protected void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    /**
     * override onPause to ensure pause.
     */
    @Override
    protected void onPause() {
        // Leaving the screen pauses rather than stops, so on return the state is PAUSED and one
        // click resumes.
        pauseListening();
        super.onPause();
    }
}
