package com.evrovan.speech.framework.speex;

/**
 * Wideband Speex (16 kHz) through libspeex in the jniapi library. encode takes whole frames of
 * samplesPerFrame() samples (a shorter tail is dropped) and returns their packets back to back,
 * each the same size (constant bit rate).
 */
public class SpeexEncoder {

    static {
        System.loadLibrary("jniapi");
    }

    private static final int QUALITY = 8;

    private final long mState;
    private final int mFrameSize;
    private final int mPacketSize;

    public SpeexEncoder() {
        mState = init(QUALITY);
        mFrameSize = frameSize(mState);
        mPacketSize = encodeFrames(mState, new short[mFrameSize]).length;
    }

    public int samplesPerFrame() {
        return mFrameSize;
    }

    /**
     * Encoded bytes for one second of audio at the given rate.
     */
    public int encodedSizeInBytes(int samplingRateInHz) {
        return samplingRateInHz / mFrameSize * mPacketSize;
    }

    public synchronized byte[] encode(short[] pcm) {
        return encodeFrames(mState, pcm);
    }

    private static native long init(int quality);

    private static native int frameSize(long state);

    private static native byte[] encodeFrames(long state, short[] pcm);
}
