package com.evrovan.speech.framework.recognition;

/**
 * Called from executor pool threads, possibly for several parts at once. onSuccess returning false
 * causes a resend. onReportError is only called while tries remain, and returning true there ends
 * in onFailure.
 */
public interface ISpeechRecognitionListener {
    /***
     * recognition succeed
     * @param v the voice part this reply wraps
     * @param status status read from response (usually 200)
     * @param replyText complete reply long text
     * @return true if this reply indeed contains the recognition result,
     *         false if this reply does not indeed contains the result (maybe a error reply)
     */
    boolean onSuccess(VoiceSentence v, int status, String replyText);

    /***
     * the retry times reach retryCount, and it's time to give up
     * @param v the voice part fragment
     * @param responseStatustatus the status of last retry request, in http convention
     * @param errorCode error code reported by the protocol for the last request
     * @param exception exception detected with last request, if any
     */
    void onFailure(VoiceSentence v, int responseStatustatus, int errorCode, Exception exception);

    /***
     * retry the recognition
     * @param v the voice part to be retry
     * @param retryCount the upcomming retry count
     * @param status status read from response (usually 200)
     * @return the recognition engine will not retry recognizing this voice part
     *         if true is returned from this method
     */
    boolean onReportError(VoiceSentence v, int retryCount, int status, int errorCode, Exception exception);
}
