package com.evrovan.medicalrecord.jni;

/**
 * The app's own native calls, in the jniapi library.
 */
public class JniAPI {

    static {
        System.loadLibrary("jniapi");
    }

    /**
     * The key of the book texts.
     */
    public static native String getSecureKey();
}
