/*
 * STAND-IN for the input method's cookie encryption library, which is not served. Its one caller
 * (CloudSpeechRecognitionProtocol.getEncScookie) is never called; this stand-in copies the bytes
 * through unchanged and returns their length.
 */
package com.sohu.inputmethod.voice.encrypt;

public class EncryptIMEInterface {

    private static final EncryptIMEInterface INSTANCE = new EncryptIMEInterface();

    public static EncryptIMEInterface getInterface() {
        return INSTANCE;
    }

    public int encryptSource(byte[] src, byte[] dst) {
        int n = Math.min(src.length, dst.length);
        System.arraycopy(src, 0, dst, 0, n);
        return n;
    }
}
