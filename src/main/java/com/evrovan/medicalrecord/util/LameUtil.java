/*
 * Loads the jniapi native library when the class loads, then exposes its native encode call.
 */
package com.evrovan.medicalrecord.util;

/**
 * 转MP3工具类
 */
public class LameUtil {

    static {
        System.loadLibrary("jniapi");
    }

    /**
     * 录音的编码
     */
    public static native byte[] encode(int channels, int bitRate, int sampleRate, short[] buffer_l, int samples);

}
