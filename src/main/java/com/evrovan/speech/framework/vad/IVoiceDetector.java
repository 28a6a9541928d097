package com.evrovan.speech.framework.vad;

/**
 * Splits a stream of PCM into sentences. flags bit 0 marks the end of the audio.
 */
public interface IVoiceDetector {

    int FLAG_AUDIO_END = 1;

    void detect(short[] pcm, int flags, IVoiceDetectionListener listener, Object attachment);
}
