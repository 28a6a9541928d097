/*
 * A capture source that is read as bytes or shorts and has a start, stop and release lifecycle.
 */
package com.evrovan.speech.framework.audiosource;

public interface IAudioDataProvider {
    boolean isInitialized();
    int read(byte[] buf, int offset, int count);
    int read(short[] buf, int offset, int count);
    void start();
    void stop();
    void release();
}
