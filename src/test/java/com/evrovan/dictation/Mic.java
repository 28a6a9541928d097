package com.evrovan.dictation;

import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's microphone for the voice tests: Robolectric's AudioRecord reads this script of tone and silence
 * (seconds, alternating, starting with tone; silence after the end), paced at SPEED times real time as a
 * recorder delivers it.
 */
public class Mic implements ShadowAudioRecord.AudioRecordSource {

    private static final int RATE = 16000;
    private static final int SPEED = 4;
    private final double[] mScript;
    private long mSample;

    private Mic(double[] script) {
        mScript = script;
    }

    /** Every recorder made from now on hears the script from its start. */
    public static void speak(final double... secondsToneThenSilence) {
        final Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<AudioRecord, Mic>());
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> new Mic(secondsToneThenSilence)));
    }

    @Override
    public synchronized int readInShortArray(short[] buf, int offset, int len, boolean blocking) {
        for (int i = 0; i < len; i++, mSample++) {
            buf[offset + i] = voiced(mSample) ? (short) (8000 * Math.sin(2 * Math.PI * 440 * mSample / RATE)) : 0;
        }
        try {
            Thread.sleep(1000L * len / RATE / SPEED);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    private boolean voiced(long sample) {
        double t = (double) sample / RATE, end = 0;
        for (int i = 0; i < mScript.length; i++) {
            end += mScript[i];
            if (t < end) return i % 2 == 0;
        }
        return false;
    }

    /**
     * Starts five recordings on a recorder whose reads return silence at once, as one with audio already buffered does,
     * and gives the error that ended one early, or null once each has delivered its first frames.
     */
    public static Exception endedAtOnce(Supplier<IDictationProcessManager> make) throws InterruptedException {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int len, boolean blocking) {
                return len;
            }
        });
        for (int i = 0; i < 5; i++) {
            final AtomicReference<Exception> ended = new AtomicReference<>();
            final CountDownLatch frames = new CountDownLatch(3);
            IDictationProcessManager manager = make.get();
            manager.registerDictationProcessListener((IDictationProcessListener) Proxy.newProxyInstance(
                    Mic.class.getClassLoader(), new Class<?>[]{IDictationProcessListener.class}, (p, m, args) -> {
                        if (m.getName().equals("onRawAudio")) frames.countDown();
                        if (m.getName().equals("onEnd") && args[1] != null) {
                            ended.set((Exception) args[1]);
                            while (frames.getCount() > 0) frames.countDown();
                        }
                        return null;
                    }));
            manager.start();
            frames.await(5, TimeUnit.SECONDS);
            manager.release();
            if (ended.get() != null) return ended.get();
        }
        return null;
    }

    /** Lets time pass on the main looper (its clock too, for animations and delays) until cond holds. */
    public static void until(Callable<Boolean> cond) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!cond.call()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
