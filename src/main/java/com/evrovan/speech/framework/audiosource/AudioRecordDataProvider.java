/*
 * Wraps an Android AudioRecord as an IAudioDataProvider and passes reads, start, stop and release
 * straight to it. The recorder is built once in the constructor. If it does not reach the
 * initialized state, it is released at once and the reference is cleared. After that, start, stop
 * and release do nothing and isInitialized reports false.
 */
package com.evrovan.speech.framework.audiosource;

import android.media.AudioRecord;

public class AudioRecordDataProvider implements IAudioDataProvider {
    private boolean mInitSucceed;
    private AudioRecord mSysRecorder;

    public AudioRecordDataProvider(
            int audioSource,
            int sampleRateInHz,
            int channelConfig,
            int audioFormat,
            int bufferSizeInBytes) {
        mSysRecorder = new AudioRecord(
                audioSource,
                sampleRateInHz,
                channelConfig,
                audioFormat,
                bufferSizeInBytes);
        // The result is stored so that isInitialized can still report it after a failed recorder
        // has been released and cleared.
        mInitSucceed = mSysRecorder.getState() == AudioRecord.STATE_INITIALIZED;
        if (!mInitSucceed) {
            mSysRecorder.release();
            mSysRecorder = null;
        }
    }

    @Override
    public int read(short[] buf, int offset, int count) {
        return mSysRecorder.read(buf, offset, count);
    }

    @Override
    public int read(byte[] buf, int offset, int count) {
        return mSysRecorder.read(buf, offset, count);
    }

    @Override
    public boolean isInitialized() {
        return mInitSucceed;
    }

    @Override
    public void start() {
        if (mSysRecorder != null) {
            mSysRecorder.startRecording();
        }
    }

    @Override
    public void stop() {
        if (mSysRecorder != null) {
            mSysRecorder.stop();
        }
    }

    @Override
    public void release() {
        if (mSysRecorder != null) {
            mSysRecorder.release();
        }
    }
}
