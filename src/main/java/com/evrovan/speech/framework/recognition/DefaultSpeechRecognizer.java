/*
 * Sends one voice sentence part through a protocol and repeats the request until the listener
 * accepts a reply or the retry limit is reached. Each attempt calls getResponse once. Failed
 * responses go to onReportError and successful ones to onSuccess. Both paths share one counter,
 * and that counter ends the loop with a single onFailure call.
 */
package com.evrovan.speech.framework.recognition;

public class DefaultSpeechRecognizer implements ISpeechRecognizer {
    private final int mMaxRetryCount;
    private final ISpeechRecognitionProtocol mProtocol;
    public DefaultSpeechRecognizer(ISpeechRecognitionProtocol protocol,
                                   int maxRetryCount) {
        mProtocol = protocol;
        mMaxRetryCount = maxRetryCount;
    }

    @Override
    public void recognize(VoiceSentence voiceSentence, ISpeechRecognitionListener listener) {
        int retryCounter = 0;
        for (; ; ) {
            ISpeechRecognitionProtocol.Response response = mProtocol.getResponse(voiceSentence);
            boolean succeed = response.succeed;
            int responseStatus = response.responseCode;
            int errorCode = response.errorCode;
            Exception exception = response.exception;
            String replyContent = response.responseBody;
            // With a limit of 3, the first two failures go through onReportError and are retried
            // unless it returns true. The third failure skips onReportError and goes straight to
            // onFailure. With a limit of 1 or less, the first failure goes straight to onFailure.
            if (!succeed) {
                ++retryCounter;
                if (retryCounter < mMaxRetryCount
                        && !listener.onReportError(
                        voiceSentence, retryCounter, responseStatus, errorCode, exception)) {
                    continue;
                }
                listener.onFailure(voiceSentence, responseStatus, errorCode, exception);
                break;
            }
            // A false return resends the same sentence. The counter grows, and the same limit ends
            // the resends with onFailure.
            if (listener.onSuccess(voiceSentence, responseStatus, replyContent)) {
                break;
            }
            ++retryCounter;
            if (retryCounter >= mMaxRetryCount) {
                listener.onFailure(voiceSentence, responseStatus, errorCode, exception);
                break;
            }
        }
    }

    @Override
    public int voicePartSizeInBytes() {
        return mProtocol.voicePartSizeInBytes();
    }

    @Override
    public int maxPartCount(long maxVoiceLengthInMillis) {
        return mProtocol.maxPartCount(maxVoiceLengthInMillis);
    }
}
