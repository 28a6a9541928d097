/*
 * Makes one request per sentence part and returns a Response. It also gives the part size and part
 * count used to slice the audio.
 */
package com.evrovan.speech.framework.recognition;

public interface ISpeechRecognitionProtocol {
    public static class Response {
        public final boolean succeed;
        public final int responseCode;
        public final String responseBody;
        public final int errorCode;
        public final Exception exception;

        /**
         * The arguments come in the order success, status, error code, exception, body, which
         * differs from the order the fields are declared in.
         */
        public Response(boolean suc, int rc, int ec, Exception ex, String rb) {
            succeed = suc;
            responseCode = rc;
            errorCode = ec;
            exception = ex;
            responseBody = rb;
        }
    }

    Response getResponse(VoiceSentence voiceSentence);

    int voicePartSizeInBytes();

    int maxPartCount(long maxVoiceLengthInMillis);
}
