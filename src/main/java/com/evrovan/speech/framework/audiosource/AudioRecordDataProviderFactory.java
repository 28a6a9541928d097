/*
 * Builds a new microphone provider on each create() and reports the rate, frame size and buffer
 * size that DefaultAudioSource uses to size its reads.
 */
package com.evrovan.speech.framework.audiosource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Makes microphone providers for speech: 16 kHz, mono, 16-bit PCM.
 */
public class AudioRecordDataProviderFactory implements IAudioDataProviderFactory {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /** 100 ms of audio. */
    private static final int BUFFER_SIZE = 3200;

    @Override
    public IAudioDataProvider create() {
        return new AudioRecordDataProvider(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, FORMAT, bufferSizeInBytes());
    }

    @Override
    public int samplingRateInHz() {
        return SAMPLE_RATE;
    }

    @Override
    public int bytesPerFrame() {
        // 16-bit mono means one 2-byte sample per frame.
        return 2;
    }

    @Override
    public int bufferSizeInBytes() {
        // Uses 3200 bytes unless the device's minimum is larger; getMinBufferSize returns a
        // negative error code on failure, and the max then keeps 3200.
        return Math.max(BUFFER_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT));
    }
}
