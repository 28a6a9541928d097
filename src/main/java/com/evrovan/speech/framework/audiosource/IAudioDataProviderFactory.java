/*
 * Creates audio providers and reports their sampling rate, bytes per frame and buffer size.
 */
package com.evrovan.speech.framework.audiosource;

public interface IAudioDataProviderFactory {
    IAudioDataProvider create();
    int samplingRateInHz();
    int bytesPerFrame();
    int bufferSizeInBytes();
}
