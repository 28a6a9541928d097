/*
 * run() holds the capture loop on whatever thread executes it, while start, pause and stop can
 * come from other threads and coordinate with it through mLock and the two volatile flags. run()
 * creates the provider, sends onBegin, then loops: it waits while paused, reads into one reused
 * buffer and gives every listener a copy trimmed to the samples read. A failed init or read ends
 * the session with onEnd and a code of -1. The copy-on-write list lets listeners be added or
 * removed during a dispatch.
 */
package com.evrovan.speech.framework.audiosource;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the provider's PCM on the thread that runs it and hands each buffer to the listeners as
 * short[]. start() after pause() resumes the same session; stop() ends it: the last buffer carries
 * AUDIO_DATA_FLAG_SESSION_END, then onEnd reports the samples read.
 */
public class DefaultAudioSource implements IAudioSource, Runnable {

    private final IAudioDataProviderFactory mFactory;
    private final CopyOnWriteArrayList<IAudioSourceListener> mListeners = new CopyOnWriteArrayList<IAudioSourceListener>();
    private final Object mLock = new Object();
    private volatile boolean mPaused = false;
    private volatile boolean mStopped = false;
    private IAudioDataProvider mProvider;

    public DefaultAudioSource(IAudioDataProviderFactory factory) {
        mFactory = factory;
    }

    @Override
    public void addAudioSourceListener(IAudioSourceListener audioSourceListener) {
        mListeners.addIfAbsent(audioSourceListener);
    }

    @Override
    public void removeAudioSourceListener(IAudioSourceListener audioSourceListener) {
        mListeners.remove(audioSourceListener);
    }

    @Override
    public void clearAudioSourceListeners() {
        mListeners.clear();
    }

    @Override
    public int start() {
        synchronized (mLock) {
            // The provider is restarted only when leaving a pause after run has created it; before
            // that only the flag changes, and run checks it when starting.
            if (mPaused && mProvider != null) {
                mProvider.start();
            }
            mPaused = false;
            // Wakes run if it is waiting in its paused loop.
            mLock.notifyAll();
        }
        return 0;
    }

    @Override
    public int pause() {
        synchronized (mLock) {
            // Only the first pause stops the provider; a repeated pause changes nothing.
            if (!mPaused && mProvider != null) {
                mProvider.stop();
            }
            mPaused = true;
        }
        return 0;
    }

    @Override
    public int stop() {
        synchronized (mLock) {
            mStopped = true;
            // Wakes a paused loop so it can send its final buffer and end.
            mLock.notifyAll();
        }
        return 0;
    }

    @Override
    public int bytesPerSecond() {
        // With the factory shown this is 16000 × 2 = 32000 bytes per second.
        return mFactory.samplingRateInHz() * mFactory.bytesPerFrame();
    }

    @Override
    public void run() {
        IAudioDataProvider provider = mFactory.create();
        // On failed init, onBegin is never sent; listeners get only onEnd with -1 and 0 samples.
        if (!provider.isInitialized()) {
            provider.release();
            for (IAudioSourceListener l : mListeners) {
                l.onEnd(this, -1, new IllegalStateException("audio record init failed"), 0);
            }
            return;
        }
        synchronized (mLock) {
            mProvider = provider;
            // If pause() came before run, the provider stays stopped until start().
            if (!mPaused) {
                provider.start();
            }
        }
        for (IAudioSourceListener l : mListeners) {
            l.onBegin(this);
        }
        // Sized in samples: 3200 bytes / 2 = 1600 shorts.
        short[] buffer = new short[mFactory.bufferSizeInBytes() / mFactory.bytesPerFrame()];
        long total = 0;
        Exception error = null;
        try {
            while (true) {
                synchronized (mLock) {
                    while (mPaused && !mStopped) {
                        mLock.wait();
                    }
                }
                // Once stop is seen, no further read happens: one last call goes out with 0
                // samples and the session-end flag.
                boolean last = mStopped;
                int read = last ? 0 : provider.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IllegalStateException("audio read failed: " + read);
                }
                // Copied so listeners can keep their array while the buffer is reused by the next
                // read.
                short[] data = Arrays.copyOf(buffer, read);
                for (IAudioSourceListener l : mListeners) {
                    // Both position arguments are the count of samples sent before this buffer.
                    l.onNewData(this, data, total, total, last ? IAudioSourceListener.AUDIO_DATA_FLAG_SESSION_END : 0);
                }
                total += read;
                if (last) {
                    break;
                }
            }
        } catch (Exception e) {
            error = e;
        }
        // Reached after both a normal end and an error, so the provider is always stopped and
        // released before onEnd.
        provider.stop();
        provider.release();
        for (IAudioSourceListener l : mListeners) {
            l.onEnd(this, error == null ? 0 : -1, error, total);
        }
    }
}
