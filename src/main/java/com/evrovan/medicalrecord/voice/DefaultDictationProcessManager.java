/*
 * Runs a dictation pipeline that starts at a microphone audio source thread. That thread delivers
 * PCM buffers to onNewData, which queues each buffer for a "PreProcess" handler thread and also
 * hands it raw to the registered listener. The handler thread feeds the voice detector, whose
 * onNewVoiceData callback Speex-encodes the voiced samples and passes them to a sentence-parts
 * executor for cloud recognition. onSuccess then parses the JSON reply into partial or final text
 * for the listener. mStatus is guarded by the object lock and moves from uninitialised to started,
 * between started and paused, and finally to dead; once it is dead, start does nothing, and
 * release tears down the threads.
 */
package com.evrovan.medicalrecord.voice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evrovan.dictation.IDictationProcessListener;
import com.evrovan.dictation.IDictationProcessManager;
import com.evrovan.dictation.mock.CloudSpeechRecognitionProtocol;
import com.evrovan.speech.framework.audiosource.AudioRecordDataProviderFactory;
import com.evrovan.speech.framework.audiosource.DefaultAudioSource;
import com.evrovan.speech.framework.audiosource.IAudioSource;
import com.evrovan.speech.framework.audiosource.IAudioSourceListener;
import com.evrovan.speech.framework.recognition.DefaultSpeechRecognizer;
import com.evrovan.speech.framework.recognition.ISpeechRecognitionListener;
import com.evrovan.speech.framework.recognition.ISpeechRecognizer;
import com.evrovan.speech.framework.recognition.SentencePartsRecognizeExecutor;
import com.evrovan.speech.framework.recognition.VoiceSentence;
import com.evrovan.speech.framework.speex.SpeexEncoder;
import com.evrovan.speech.framework.vad.DefaultVoiceDetectorFactory;
import com.evrovan.speech.framework.vad.IVoiceDetectionListener;
import com.evrovan.speech.framework.vad.IVoiceDetector;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultDictationProcessManager implements
        IAudioSourceListener, IVoiceDetectionListener, ISpeechRecognitionListener, IDictationProcessManager {
    /**
     * The four status values form a one-way lifecycle: 0 until the first start, 1 and 2
     * alternating through start and pause, and 3 after stop, which no method leaves.
     */
    private static final int STATUS_UNINITED = 0;
    private static final int STATUS_STARTED = 1;
    private static final int STATUS_PAUSED = 2;
    private static final int STATUS_DEAD = 3;

    /**
     * This is the only message type posted to the PreProcess handler; release removes pending ones
     * by this code before it quits the looper.
     */
    private static final int MSG_RAW_DATA = 1;

    /**
     * Set to true by start and to false by pause or stop; isListening reads it.
     */
    private boolean isListening = false;
    private final DefaultAudioSource mAudioSource;
    private final SpeexEncoder mSpeexEncoder;
    /**
     * Holds at most one listener. Every callback reads it once into a local, so a concurrent
     * unregister cannot turn a checked non-null value into null in the middle of a call.
     */
    private final AtomicReference<IDictationProcessListener> mListener = new AtomicReference<>(null);
    private final IVoiceDetector mVoiceDetector;
    /**
     * Created only on the first start, and read from callback threads and from release, which
     * checks it for null in case start never ran.
     */
    private volatile SentencePartsRecognizeExecutor mRecognizeExecutor;
    private volatile Handler mVadHandler;
    private int mStatus = STATUS_UNINITED;
    private final ISpeechRecognizer mSpeechRecognizer;


    public DefaultDictationProcessManager(Context context, long maxSentenceLength) {
        AudioRecordDataProviderFactory dataProviderFactory = new AudioRecordDataProviderFactory();
        mAudioSource = new DefaultAudioSource(dataProviderFactory);


        mSpeexEncoder = new SpeexEncoder();
        // The last-but-one argument is the capture buffer measured in frames: for example, a
        // 3200-byte buffer at 2 bytes per frame gives 1600.
        mVoiceDetector = DefaultVoiceDetectorFactory.create(dataProviderFactory.samplingRateInHz(),
                mSpeexEncoder.samplesPerFrame(), 0L, maxSentenceLength, dataProviderFactory.bufferSizeInBytes() / dataProviderFactory.bytesPerFrame(), true);
        // The protocol gets the encoded byte size that the encoder reports for the capture sample
        // rate, and only the application context rather than the caller's context.
        mSpeechRecognizer = new DefaultSpeechRecognizer(
                new CloudSpeechRecognitionProtocol("http://speech-api.example/index.cgi",
                context.getApplicationContext(), getTypeNo(), mSpeexEncoder.encodedSizeInBytes(dataProviderFactory.samplingRateInHz()))
                , 2);
        isListening = false;
    }

    private String getTypeNo() {
        return "YOUR_TYPE_NO";
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    @Override
    public void registerDictationProcessListener(IDictationProcessListener listener) {
        this.mListener.set(listener);
    }

    @Override
    public void unRegisterDictationProcessListener(IDictationProcessListener listener) {
        // compareAndSet clears the slot only when the given listener is the one registered, so
        // unregistering an old listener leaves a newer one in place.
        this.mListener.compareAndSet(listener, null);
    }

    @Override
    public void start() {
        boolean firstStart = false;
        // The status check and change happen under the lock, but thread creation happens outside
        // it. firstStart records whether this is the first start from 0, which needs new threads,
        // or a resume from pause, which only restarts the audio source.
        synchronized (this) {
            if (mStatus == STATUS_STARTED || mStatus == STATUS_DEAD) {
                return;
            }
            isListening = true;
            firstStart = mStatus == STATUS_UNINITED;
            mStatus = STATUS_STARTED;
        }
        if (firstStart) {
            PreProcessThread preProcessThread = new PreProcessThread(this);
            preProcessThread.start();
            // getLooper blocks until the HandlerThread has prepared its looper, so the handler is
            // built on a live looper; the thread itself is the callback, so messages go to its
            // handleMessage.
            mVadHandler = new Handler(preProcessThread.getLooper(), preProcessThread);
            // Created once; release shuts it down.
            if (mRecognizeExecutor == null) {
                mRecognizeExecutor = new SentencePartsRecognizeExecutor(mSpeechRecognizer);
            }
            // The listener is attached before the audio thread runs, so callbacks from the first
            // session reach this object. The audio thread starts last: its first buffer may come
            // at once, and onNewData needs mVadHandler.
            mAudioSource.addAudioSourceListener(this);
            (new Thread(mAudioSource)).start();
        } else {
            // On resume, the audio thread and the listener attached at the first start are reused.
            mAudioSource.start();
        }
    }

    @Override
    public void pause() {
        // Only a started manager can pause; a paused, dead or never-started one is left as is, and
        // no audio call is made.
        boolean toPause = false;
        synchronized (this) {
            if (mStatus == STATUS_STARTED) {
                mStatus = STATUS_PAUSED;
                toPause = true;
            }
        }
        if (toPause) {
            isListening = false;
            mAudioSource.pause();
        }
    }

    @Override
    public void stop() {
        boolean toStop = false;
        synchronized (this) {
            // Stopping from 0 (never started) does nothing, so start can still run later; from 1
            // or 2 the manager moves to 3 for good.
            if (mStatus == STATUS_STARTED || mStatus == STATUS_PAUSED) {
                mStatus = STATUS_DEAD;
                toStop = true;
            }
        }
        if (toStop) {
            isListening = false;
            mAudioSource.stop();
        }
    }

    @Override
    public void release() {
        // Teardown runs in this order: stop capture, detach so no more buffers arrive, drop queued
        // raw buffers, quit the detector thread's looper, then shut down recognition. Each step
        // skips what a never-started manager lacks.
        stop();
        if (mAudioSource != null) {
            mAudioSource.removeAudioSourceListener(this);
        }
        if (mVadHandler != null) {
            mVadHandler.removeMessages(MSG_RAW_DATA);
            mVadHandler.getLooper().quit();
        }
        if (mRecognizeExecutor != null) {
            mRecognizeExecutor.shutDown();
        }
    }

    // --------------interface for audiosourceListener-----------------------
    @Override
    public void onBegin(IAudioSource source) {
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            processListener.onBegin();
        }
    }

    @Override
    public void onNewData(IAudioSource source, Object newData, long readSamples, long sessionProcessedSamples, int error) {
        // The buffer is cast to a short[] of PCM samples, and the audio error code rides in arg1
        // so the handler thread can read the end-of-recording bit. The same array goes to the
        // listener as raw audio, along with the session's running sample count.
        short[] shortData = (short[]) newData;
        Message rawDataMsg = mVadHandler.obtainMessage(MSG_RAW_DATA);
        rawDataMsg.obj = shortData;
        rawDataMsg.arg1 = error;
        mVadHandler.sendMessage(rawDataMsg);
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            processListener.onRawAudio(shortData, sessionProcessedSamples);
        }
    }

    @Override
    public void onEnd(IAudioSource source, int reason, Exception ex, long processedSamples) {
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            processListener.onEnd(reason, ex, processedSamples);
        }
    }

    //-----------------interface for IVoiceDetectorListener---------------------
    @Override
    public void onNewVoiceData(short[] pcmData, int voiceStatus, long sessionBeginSampleOffset, long sessionEndSampleOffset, Object arg) {
        // bit 0: sentence begins, bit 1: sentence ends
        boolean sentenceBegin = (voiceStatus & 1) != 0;
        boolean sentenceEnd = (voiceStatus & 2) != 0;

        // Each voiced chunk is encoded on its own. Its session begin and end sample offsets and
        // the two flags travel with the encoded bytes to the executor, with this object passed as
        // the recognition listener.
        byte[] speexData = mSpeexEncoder.encode(pcmData);
        mRecognizeExecutor.recognize(this, sessionBeginSampleOffset, sessionEndSampleOffset, speexData, speexData.length,
                sentenceBegin, sentenceEnd);
    }

    @Override
    public void onNoVoiceFound(Object arg) {
        // Silence and detector errors go straight to the listener, and the error source is tagged
        // "Vad".
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            processListener.onSilent();
        }
    }

    @Override
    public void onError(int reason, Exception e, Object arg) {
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            processListener.onError("Vad", reason, e);
        }
    }
    //-----------------interface for ISpeechRecognitionListener---------------------

    @Override
    public boolean onReportError(VoiceSentence voiceSentence, int reason, int protocolStatus, int statusCode, Exception e) {
        // Returns false for every reported error without notifying the listener.
        return false;
    }

    @Override
    public boolean onSuccess(VoiceSentence voiceSentence, int status, String result) {
        // True is returned in every case. The reply is read as JSON with the keys status, message,
        // amount and content.
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                int respStatus = jsonResult.getInt("status");
                // Any status other than 0, 1, 2 or 8 is reported as a "Recognize" error with the
                // reply's message, and the text is still read and delivered after that.
                if (respStatus != 2 && respStatus != 1 && respStatus != 8 && respStatus != 0) {
                    if (processListener != null) {
                        processListener.onError("Recognize", respStatus, new IOException(jsonResult.getString("message")));
                    }
                }
                int statistic = jsonResult.getInt("amount");
                String resVal = "";
                // With an amount of 0 or less the delivered text is empty; otherwise only the
                // first content element is used.
                if (statistic > 0) {
                    JSONArray content = jsonResult.getJSONArray("content");
                    resVal = (String) content.get(0);
                }
                if (processListener != null && voiceSentence != null) {
                    // A part that does not end its sentence is a partial result carrying its part
                    // sequence. The final part gives onResult the sentence ID and that ID plus the
                    // sentence length in samples: for example, ID 16000 and length 8000 give
                    // 24000.
                    if (!voiceSentence.isSentenceEnd()) {
                        processListener.onPartialResult(resVal, voiceSentence.getSentenceID(), voiceSentence.getPartSeq());
                    } else {
                        processListener.onResult(resVal, voiceSentence.getSentenceID(), voiceSentence.getSentenceID() + voiceSentence.getSentenceLengthInSamples());
                    }
                }

            } catch (Exception e) {
                // A missing key or non-string content lands here and is reported with code -1.
                e.printStackTrace();
                processListener.onError("Recognize", -1, e);
            }
        }
        return true;
    }


    @Override
    public void onFailure(VoiceSentence voiceSentence, int reason, int statusCode, Exception e) {
        IDictationProcessListener processListener = mListener.get();
        if (processListener != null) {
            // The listener receives the status code, not the reason.
            processListener.onError("Recognize", statusCode, e);
        }
    }


    /**
     * Runs the voice detector off the audio thread: raw buffer messages are handled one by one, in
     * the order they were sent, on this thread's looper.
     */
    private static class PreProcessThread extends HandlerThread implements Handler.Callback {
        private DefaultDictationProcessManager dictationProcessManager;

        public PreProcessThread(DefaultDictationProcessManager processManager) {
            super("PreProcess");
            this.dictationProcessManager = processManager;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_RAW_DATA) {
                int error = msg.arg1;
                short[] shortData = (short[]) msg.obj;

                // bit 0 of the audio flag is passed on as bit 0 of the detect option
                boolean recordingEnd = (error & 1) != 0;
                int flags = 0;
                if (recordingEnd) {
                    flags |= 1;
                }
                dictationProcessManager.mVoiceDetector.detect(shortData, flags, dictationProcessManager, null);
            }
            // Returning true marks every message as handled, including unknown ones, which are
            // otherwise ignored.
            return true;
        }
    }

    public boolean isListening() {
        return isListening;
    }
}
