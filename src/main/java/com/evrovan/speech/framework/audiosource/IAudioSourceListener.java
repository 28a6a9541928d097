package com.evrovan.speech.framework.audiosource;

public interface IAudioSourceListener {
    /**
     * Value of onNewData's flag for the data that closes a session.
     */
    int AUDIO_DATA_FLAG_SESSION_END = 1;
    void onBegin(IAudioSource eventSource);

    /**
     * whenever there is a audio buffer available (maybe an empty buffer),
     * this method will be called
     * @param eventSource the IAudioSource who calls this callback
     * @param data data processed by AudioSource
     * @param sampleOffset sample offset from the beginning of audio stream
     * @param flag extra information flag
     * @param globalSampleOffset sample offset from the beginning of the first sentence of this audio stream.
     *                           not available if data == null.
     */
    void onNewData(IAudioSource eventSource, Object data, long sampleOffset, long globalSampleOffset, int flag);

    /**
     * when the AudioSource is aborted, this callback
     * will be called
     * @param eventSource the IAudioSource who calls this callback
     * @param sampleOffset sample offset from the beginning of audio stream
     * @param ex thrown exception, set to null for user explicitly stopping.
     */
    void onEnd(IAudioSource eventSource, int code, Exception ex, long sampleOffset);
}
