/*
 * Slices a stream of audio bytes into fixed-size sentence parts and hands each part to a speech
 * recognizer on a pool of eight threads. recognize keeps state across calls. A call with
 * sentenceBegin set chooses the sentence ID, the timestamp and the part counter, and later calls
 * reuse them. Bytes that do not fill a whole part wait in a ring buffer for more data or for the
 * sentence end. Parts of one sentence can run at the same time, so listener callbacks may come on
 * different threads and in any order.
 */
package com.evrovan.speech.framework.recognition;

import com.evrovan.speech.framework.util.RingBuffer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SentencePartsRecognizeExecutor {
    private final int mPackageSize;
    private final RingBuffer mDataBuffer;
    private final ExecutorService mExecutorService;
    private final ISpeechRecognizer mSpeechRecognizer;
    private final boolean mSendSentenceStartRequest;
    private long mCurrentSentenceID;
    private int mCurSentencePart = 0;
    private long mCurrentTimeStamp;

    public SentencePartsRecognizeExecutor(ISpeechRecognizer speechRecognizer) {
        final int suggestedThreadCount = 8;
        mExecutorService = new ThreadPoolExecutor(
                suggestedThreadCount,
                suggestedThreadCount,
                0,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(suggestedThreadCount));
        // this will block the thread if there is too many concurrent connections
        ((ThreadPoolExecutor)mExecutorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
                try {
                    // Rejection happens only when all eight threads are busy and eight tasks are
                    // already queued; put then waits for a free slot in the queue.
                    pool.getQueue().put(runnable);
                }
                catch (InterruptedException e) {
                    throw new RejectedExecutionException(
                            "Unexpected InterruptedException", e);
                }
            }
        });
        mSpeechRecognizer = speechRecognizer;
        mPackageSize = speechRecognizer.voicePartSizeInBytes();
        mSendSentenceStartRequest = true;

        // Sized in bytes to the protocol's part count for 30 seconds of voice, plus one spare
        // part.
        mDataBuffer = new RingBuffer((speechRecognizer.maxPartCount(30 * 1000) + 1) * mPackageSize, Byte.valueOf((byte) 0));
    }

    public int recognize(
            final ISpeechRecognitionListener listener,
            long sentenceBeginOffset,
            long sentenceEndOffset,
            byte[] data,
            int len,
            boolean sentenceBegin,
            boolean sentenceEnd) {
        if (mExecutorService.isShutdown()) {
            // Once shutDown has been called, every later call returns -1 and sends nothing.
            return -1;
        }
        if (sentenceBegin) {
            mCurrentSentenceID = sentenceBeginOffset;
            long currentTimeStamp = System.currentTimeMillis();
            // Timestamps always increase, even when the clock stalls or moves back. For example, a
            // last value of 1000 and a reading of 1000 give 1001.
            if (currentTimeStamp <= mCurrentTimeStamp) {
                currentTimeStamp = mCurrentTimeStamp + 1;
            }
            mCurrentTimeStamp = currentTimeStamp;
            mCurSentencePart = 0;
            if (mSendSentenceStartRequest) {
                // A begin marker with part number 0, no data and length 0 is submitted before any
                // audio of the sentence.
                final VoiceSentence vc = new VoiceSentence(
                        mCurrentSentenceID,
                        0,
                        VoiceSentence.FLAG_SENTENCE_BEGIN,
                        null,
                        0,
                        mCurrentTimeStamp);
                try {
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            mSpeechRecognizer.recognize(vc, listener);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The offsets are inclusive, so a begin of 1600 and an end of 3199 give 1600. The length
        // is measured from the sentence ID set by the last begin call.
        final int currentSentenceLength = (int)(sentenceEndOffset - mCurrentSentenceID + 1);
        if (data != null) {
            mDataBuffer.write(data, 0, len);
        }
        do {
            int curLen = mDataBuffer.getLength();
            // Without the sentence end, a remainder shorter than one part stays in the buffer for
            // the next call. With the sentence end the loop empties the buffer. For example, with
            // a part size of 3200 and 7000 bytes buffered, it sends parts of 3200, 3200 and 600,
            // and only the last one is flagged as the end.
            if (curLen < mPackageSize && !sentenceEnd) {
                break;
            }
            final byte[] part = new byte[Math.min(curLen, mPackageSize)];
            mDataBuffer.read(part, 0, part.length);
            int sentenceFlag = 0;
            // If the sentence end comes while the buffer is empty, a zero-length part is still
            // sent so that the end flag is delivered.
            if (mDataBuffer.getLength() == 0 && sentenceEnd) {
                sentenceFlag = VoiceSentence.FLAG_SENTENCE_END;
            }
            final VoiceSentence vc = new VoiceSentence(
                    mCurrentSentenceID,
                    ++mCurSentencePart,
                    sentenceFlag,
                    part,
                    currentSentenceLength,
                    mCurrentTimeStamp);
            try {
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        mSpeechRecognizer.recognize(vc, listener);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (mDataBuffer.getLength() > 0);
        return 0;
    }

    public void shutDown() {
        // Interrupts the recognitions that are running and discards the parts still queued.
        mExecutorService.shutdownNow();
    }
}
