package com.evrovan.dictation;

/**
 * 录音处理监听器.
 */
public interface IDictationProcessListener {

    /**
     * 录音开始回调.
     */
    void onBegin();

    /**
     * 录音结束回调.
     */
    void onEnd(int reason, Exception exception, long sampleCounter);

    /**
     * 原始音频回调.
     */
    void onRawAudio(short[] dataArray, long sampleIndex);

    /**
     * 静音回调.
     */
    void onSilent();

    /**
     * 录音异常回调.
     */
    void onError(String statusMessage, int status, Exception exception);

    /**
     * 识别结果回调.
     */
    void onResult(String result, long sampleBegin, long sampleEnd);

    /**
     * 部分识别结果回调.
     */
    void onPartialResult(String result, long sampleBegin, int partNo);
}
