package com.evrovan.dictation;

import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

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
