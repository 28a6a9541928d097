package com.evrovan.speech.framework.vad;

/**
 * Makes the default, energy-based voice detector.
 */
public class DefaultVoiceDetectorFactory {

    /**
     * @param sampleRateHz       samples per second
     * @param samplesPerFrame    the unit of analysis and of the data handed on (the encoder's frame)
     * @param startSampleOffset  the stream offset of the first sample detected
     * @param maxSentenceMillis  a sentence is cut when it grows this long
     * @param bufferFrames       samples in one recorder buffer (the largest piece passed to detect)
     * @param continuous         keep finding sentences after the first one ends
     */
    public static IVoiceDetector create(int sampleRateHz, int samplesPerFrame, long startSampleOffset, long maxSentenceMillis,
                                        int bufferFrames, boolean continuous) {
        return new EnergyVoiceDetector(sampleRateHz, samplesPerFrame, startSampleOffset, maxSentenceMillis, bufferFrames, continuous);
    }

    /**
     * A frame is voiced when its RMS energy passes a threshold. Speech begins after a few voiced
     * frames in a row (those frames open the sentence) and ends after half a second of unvoiced
     * frames, at the end of the audio, or at the maximum length.
     */
    static class EnergyVoiceDetector implements IVoiceDetector {

        private static final double THRESHOLD_RMS = 500;
        private static final int BEGIN_FRAMES = 3;

        private final int mFrame;
        private final int mEndSilenceFrames;
        private final long mMaxSentenceSamples;
        private final boolean mContinuous;
        private short[] mPending;
        private int mPendingLength = 0;
        private long mOffset;
        private boolean mInSentence = false;
        private boolean mDone = false;
        private long mSentenceBegin;
        private int mSilentFrames = 0;
        private final java.util.ArrayList<short[]> mOnset = new java.util.ArrayList<short[]>();

        EnergyVoiceDetector(int sampleRateHz, int samplesPerFrame, long startSampleOffset, long maxSentenceMillis,
                            int bufferFrames, boolean continuous) {
            mFrame = samplesPerFrame;
            mEndSilenceFrames = Math.max(1, sampleRateHz / 2 / samplesPerFrame);
            mMaxSentenceSamples = maxSentenceMillis * sampleRateHz / 1000;
            mContinuous = continuous;
            mOffset = startSampleOffset;
            mPending = new short[Math.max(bufferFrames, samplesPerFrame) + samplesPerFrame];
        }

        @Override
        public void detect(short[] pcm, int flags, IVoiceDetectionListener listener, Object attachment) {
            try {
                if (mPendingLength + pcm.length > mPending.length) {
                    mPending = java.util.Arrays.copyOf(mPending, mPendingLength + pcm.length);
                }
                System.arraycopy(pcm, 0, mPending, mPendingLength, pcm.length);
                mPendingLength += pcm.length;
                int frames = mPendingLength / mFrame;
                // room for this call's frames and the onset frames held from the previous call
                short[] voice = new short[(frames + mOnset.size()) * mFrame];
                int voiceLength = 0;
                boolean begin = false;
                boolean heard = false;
                for (int f = 0; f < frames && !mDone; f++) {
                    short[] frame = java.util.Arrays.copyOfRange(mPending, f * mFrame, (f + 1) * mFrame);
                    boolean voiced = rms(frame) >= THRESHOLD_RMS;
                    long frameBegin = mOffset;
                    mOffset += mFrame;
                    if (!mInSentence) {
                        if (!voiced) {
                            mOnset.clear();
                            continue;
                        }
                        mOnset.add(frame);
                        if (mOnset.size() < BEGIN_FRAMES) {
                            continue;
                        }
                        mInSentence = true;
                        begin = true;
                        mSilentFrames = 0;
                        mSentenceBegin = frameBegin - (long) (mOnset.size() - 1) * mFrame;
                        for (short[] onset : mOnset) {
                            System.arraycopy(onset, 0, voice, voiceLength, mFrame);
                            voiceLength += mFrame;
                        }
                        mOnset.clear();
                        heard = true;
                        continue;
                    }
                    heard = true;
                    System.arraycopy(frame, 0, voice, voiceLength, mFrame);
                    voiceLength += mFrame;
                    mSilentFrames = voiced ? 0 : mSilentFrames + 1;
                    if (mSilentFrames >= mEndSilenceFrames || mOffset - mSentenceBegin >= mMaxSentenceSamples) {
                        emit(listener, voice, voiceLength, begin, true, attachment);
                        voiceLength = 0;
                        begin = false;
                        mInSentence = false;
                        mDone = !mContinuous;
                    }
                }
                int used = frames * mFrame;
                System.arraycopy(mPending, used, mPending, 0, mPendingLength - used);
                mPendingLength -= used;
                boolean audioEnd = (flags & FLAG_AUDIO_END) != 0;
                if (mInSentence && (voiceLength > 0 || audioEnd)) {
                    emit(listener, voice, voiceLength, begin, audioEnd, attachment);
                    if (audioEnd) {
                        mInSentence = false;
                    }
                } else if (!heard && !mInSentence) {
                    listener.onNoVoiceFound(attachment);
                }
            } catch (Exception e) {
                listener.onError(-1, e, attachment);
            }
        }

        private void emit(IVoiceDetectionListener listener, short[] voice, int length, boolean begin, boolean end, Object attachment) {
            int status = (begin ? 1 : 0) | (end ? 2 : 0);
            listener.onNewVoiceData(java.util.Arrays.copyOf(voice, length), status, mSentenceBegin, mOffset - 1, attachment);
        }

        private static double rms(short[] frame) {
            double sum = 0;
            for (short s : frame) {
                sum += (double) s * s;
            }
            return Math.sqrt(sum / frame.length);
        }
    }
}
