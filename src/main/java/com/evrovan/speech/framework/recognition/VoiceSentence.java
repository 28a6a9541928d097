/*
 * Holds one submitted piece of a sentence: its sentence ID, part number, begin and end bit flags,
 * audio bytes, sentence length and timestamp.
 */
package com.evrovan.speech.framework.recognition;

public class VoiceSentence {
    public static final int FLAG_SENTENCE_BEGIN = 1;
    public static final int FLAG_SENTENCE_END = 2;
    private final long mSentenceID;
    private final int mPartSeq;
    private final int mFlag;
    private final byte[] mVoiceData;
    private final int mSentenceLengthInSamples;
    private final long mTimeStamp;

    public VoiceSentence(long sentenceID, int partSeq, int flag, byte[] data, int sentenceLengthInSamples, long timeStamp) {
        mSentenceID = sentenceID;
        mPartSeq = partSeq;
        mFlag = flag;
        // Null data becomes an empty array, so getVoiceData never returns null. An array that is
        // passed in is stored without copying.
        mVoiceData = data == null ? new byte[0] : data;
        mSentenceLengthInSamples = sentenceLengthInSamples;
        mTimeStamp = timeStamp;
    }

    public long getSentenceID() {
        return mSentenceID;
    }

    public int getPartSeq() {
        return mPartSeq;
    }

    public int getFlag() {
        return mFlag;
    }

    public byte[] getVoiceData() {
        return mVoiceData;
    }

    /**
     * The flags are separate bits, so a part that carries both makes both tests true.
     */
    public boolean isSentenceBegin() {
        return (mFlag & FLAG_SENTENCE_BEGIN) != 0;
    }

    public boolean isSentenceEnd() {
        return (mFlag & FLAG_SENTENCE_END) != 0;
    }

    public int getSentenceLengthInSamples() {
        return mSentenceLengthInSamples;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }
}
