package com.evrovan.speech.framework.util;

/**
 * A byte FIFO: write appends, read takes from the front. It starts with the given capacity and
 * grows when a write does not fit. The second argument is the value unused slots are filled with.
 */
public class RingBuffer {

    private byte[] mData;
    private final byte mFill;
    private int mHead = 0;
    private int mLength = 0;

    public RingBuffer(int capacity, Byte fill) {
        mData = new byte[Math.max(1, capacity)];
        mFill = fill == null ? 0 : fill;
        java.util.Arrays.fill(mData, mFill);
    }

    public synchronized int getLength() {
        return mLength;
    }

    public synchronized void write(byte[] src, int offset, int len) {
        if (mLength + len > mData.length) {
            byte[] grown = new byte[Math.max(mData.length * 2, mLength + len)];
            java.util.Arrays.fill(grown, mFill);
            read(grown, 0, mLength, false);
            mData = grown;
            mHead = 0;
        }
        for (int i = 0; i < len; i++) {
            mData[(mHead + mLength + i) % mData.length] = src[offset + i];
        }
        mLength += len;
    }

    /**
     * Moves up to len bytes into dst and returns how many were moved.
     */
    public synchronized int read(byte[] dst, int offset, int len) {
        return read(dst, offset, len, true);
    }

    private int read(byte[] dst, int offset, int len, boolean consume) {
        int n = Math.min(len, mLength);
        for (int i = 0; i < n; i++) {
            dst[offset + i] = mData[(mHead + i) % mData.length];
        }
        if (consume) {
            for (int i = 0; i < n; i++) {
                mData[(mHead + i) % mData.length] = mFill;
            }
            mHead = (mHead + n) % mData.length;
            mLength -= n;
        }
        return n;
    }
}
