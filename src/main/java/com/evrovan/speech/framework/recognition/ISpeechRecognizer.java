/*
 * Recognizes one sentence part through listener callbacks and reports limits on part size and part
 * count.
 */
package com.evrovan.speech.framework.recognition;

public interface ISpeechRecognizer {
    void recognize(VoiceSentence voiceSentence, ISpeechRecognitionListener listener);
    int voicePartSizeInBytes();
    int maxPartCount(long maxVoiceLengthInMillis);
}
