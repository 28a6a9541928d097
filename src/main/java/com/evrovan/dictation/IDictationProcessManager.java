package com.evrovan.dictation;

/**
 * 录音管理器.
 */
public interface IDictationProcessManager {

    /**
     * 开始语音识别.
     */
    void start();

    /**
     * 停止语音识别.
     */
    void stop();

    /**
     * 暂停语音识别.
     */
    void pause();

    /**
     * 语音识别结束.
     */
    void release();

    /**
     * 注册录音监听器.
     */
    void registerDictationProcessListener(IDictationProcessListener listener);

    /**
     * 反注册录音监听器.
     */
    void unRegisterDictationProcessListener(IDictationProcessListener listener);
}
