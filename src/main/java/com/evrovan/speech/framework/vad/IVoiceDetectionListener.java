package com.evrovan.speech.framework.vad;

/**
 * What the voice detector finds. voiceStatus bit 0: a sentence begins with this data; bit 1: it
 * ends with it. Offsets are samples from the start of the stream (end inclusive); the begin
 * offset identifies the sentence.
 */
public interface IVoiceDetectionListener {

    void onNewVoiceData(short[] pcmData, int voiceStatus, long sessionBeginSampleOffset, long sessionEndSampleOffset, Object arg);

    /** Called for each piece of audio in which no speech is going on. */
    void onNoVoiceFound(Object arg);

    void onError(int reason, Exception e, Object arg);
}
