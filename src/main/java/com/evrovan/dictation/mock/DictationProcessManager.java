/*
 * Captures microphone audio, runs voice detection on a dedicated thread, Speex-encodes the
 * detected voice and sends it to a cloud recognizer, then reports raw audio, silence, partial and
 * final text, and errors to one registered listener. Frames arrive on the audio-source thread in
 * onNewData and are posted to the PreProcessThread handler. Its handleMessage feeds the voice
 * detector, which calls onNewVoiceData. That method encodes and queues the voice with the
 * executor, whose results return through onSuccess or onFailure. mStatus moves from uninited to
 * started, between started and paused, and finally to dead; release() must follow stop to quit the
 * detection thread and the executor.
 */
package com.evrovan.dictation.mock;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evrovan.dictation.IDictationProcessListener;
import com.evrovan.dictation.IDictationProcessManager;
import com.evrovan.speech.framework.audiosource.AudioRecordDataProviderFactory;
import com.evrovan.speech.framework.audiosource.DefaultAudioSource;
import com.evrovan.speech.framework.audiosource.IAudioDataProviderFactory;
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

public class DictationProcessManager implements
		IAudioSourceListener,
		IVoiceDetectionListener,
		ISpeechRecognitionListener,
		IDictationProcessManager {
	/**
	 * Holds at most one listener; callbacks on the audio, detection and recognizer threads read it
	 * without locking, and each null check guards the case where none is registered.
	 */
	private final AtomicReference<IDictationProcessListener> mListener = new AtomicReference<IDictationProcessListener>(
			null);

	private final DefaultAudioSource mAudioSource;
	private final SpeexEncoder mSpeexEncoder;
	private final IVoiceDetector mVoiceDetector;
	private final ISpeechRecognizer mSpeechRecognizer;
	/**
	 * Both fields are assigned in start() on the caller's thread and read on the audio and
	 * detection threads, hence volatile.
	 */
	private volatile SentencePartsRecognizeExecutor mRecognizeExecutor;
	private volatile Handler mVadHandler;

	public DictationProcessManager(Context context,
			long maxSentenceLengthMillis) {
		IAudioDataProviderFactory providerFactory = new AudioRecordDataProviderFactory();
		this.mAudioSource = new DefaultAudioSource(providerFactory);
		this.mSpeexEncoder = new SpeexEncoder();
		// The detector gets the provider's sampling rate, the encoder's frame size and the buffer
		// length in frames. For example, a 3200-byte buffer at 2 bytes per frame gives 1600, with
		// integer division dropping any remainder.
		this.mVoiceDetector = DefaultVoiceDetectorFactory.create(
				providerFactory.samplingRateInHz(),
				mSpeexEncoder.samplesPerFrame(), 0L, maxSentenceLengthMillis,
				providerFactory.bufferSizeInBytes()
						/ providerFactory.bytesPerFrame(), true);
		// The protocol receives the application context rather than the passed one, so it holds no
		// reference to an Activity.
		this.mSpeechRecognizer = new DefaultSpeechRecognizer(
				new CloudSpeechRecognitionProtocol(
						"http://speech-service.example/index.cgi", context
								.getApplicationContext(),
						getTypeNo(), mSpeexEncoder
								.encodedSizeInBytes(providerFactory
										.samplingRateInHz())),
				2);
	}

	private String getTypeNo() {
		return "YOUR_TYPE_NO";
	}

	/**
	 * Stops capture if the object is collected while started or paused; only release() also quits
	 * the handler thread and the executor.
	 */
	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

	@Override
	public void registerDictationProcessListener(IDictationProcessListener l) {

		mListener.set(l);

	}

	@Override
	public void unRegisterDictationProcessListener(IDictationProcessListener l) {
		// Clears only when l is still the registered listener, so an unregister from a replaced
		// listener leaves the newer one in place.
		mListener.compareAndSet(l, null);
	}

	private final static int STATUS_UNINITED = 0;
	private final static int STATUS_STARTED = STATUS_UNINITED + 1;
	private final static int STATUS_PAUSED = STATUS_STARTED + 1;
	private final static int STATUS_DEAD = STATUS_PAUSED + 1;

	/**
	 * Read and written only inside synchronized (this) blocks. DEAD is terminal: start(), pause()
	 * and stop() all do nothing once it is set.
	 */
	private int mStatus = STATUS_UNINITED;

	@Override
	public void start() {
		final boolean notInited;
		synchronized (this) {
			if (mStatus == STATUS_STARTED || mStatus == STATUS_DEAD) {
				return;
			}
			// True only on the first call. A call from PAUSED skips setup and resumes the existing
			// source instead.
			notInited = (mStatus == STATUS_UNINITED);
			mStatus = STATUS_STARTED;
		}
		if (notInited) {
			final PreProcessThread vadThread = new PreProcessThread();
			// The thread must be running before getLooper(), which waits for the looper to be
			// prepared and returns null for a thread that was never started.
			vadThread.start();
			this.mVadHandler = new Handler(vadThread.getLooper(), vadThread);
			// Created once and reused if start() is reached again.
			if (this.mRecognizeExecutor == null) {
				this.mRecognizeExecutor = new SentencePartsRecognizeExecutor(
						mSpeechRecognizer);
			}
			// The audio thread starts last: its first frame may come at once, and onNewData needs
			// the handler and the executor.
			mAudioSource.addAudioSourceListener(this);
			new Thread(mAudioSource).start();
		} else {
			mAudioSource.start();
		}
	}

	@Override
	public void pause() {
		// The state changes under the lock, but the audio source is paused outside it, so the
		// monitor is not held during that call; pausing from UNINITED, PAUSED or DEAD does
		// nothing.
		final boolean needPause;
		synchronized (this) {
			if (mStatus == STATUS_STARTED) {
				mStatus = STATUS_PAUSED;
				needPause = true;
			} else {
				needPause = false;
			}
		}
		if (needPause) {
			mAudioSource.pause();
		}

	}

	@Override
	public void stop() {
		final boolean needStop;
		synchronized (this) {
			if (mStatus == STATUS_STARTED || mStatus == STATUS_PAUSED) {
				mStatus = STATUS_DEAD;
				needStop = true;
			} else {
				needStop = false;
			}
		}
		if (needStop) {
			mAudioSource.stop();
		}
	}

	@Override
	public void release() {
		stop();
		// Stops first, then unhooks from the source so no more frames are posted. It drops queued
		// frames, quits the looper so PreProcessThread ends, and shuts the executor. The handler
		// and executor are null if start() never ran.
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

	@Override
	public void onBegin(IAudioSource source) {
		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onBegin();
		}
	}

	private final static int MSG_RAW_DATA = 1;

	@Override
	public void onNewData(IAudioSource source, Object dataArray,
			long packIndex, long sampleIndex, int endFlag) {
		final short[] data = (short[]) dataArray;
		// Detection work is moved off the audio thread; the end flag rides in arg1 for
		// handleMessage. The listener then sees the same raw frame on the audio thread.
		final Message msg = mVadHandler.obtainMessage(MSG_RAW_DATA);
		msg.obj = data;
		msg.arg1 = endFlag;
		mVadHandler.sendMessage(msg);

		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onRawAudio(data, sampleIndex);
		}
	}

	@Override
	public void onEnd(IAudioSource source, int errCode, Exception exception,
			long returnedSamples) {
		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onEnd(errCode, exception, returnedSamples);
		}
	}

	/**
	 * Bit 0 of voiceStatus marks a sentence begin and bit 1 a sentence end, so 3 sets both. The
	 * PCM is Speex-encoded and queued with its sample offsets.
	 */
	@Override
	public void onNewVoiceData(short[] pcmData, int voiceStatus,
			long sessionBeginSampleOffset, long sessionEndSampleOffset,
			Object attachment) {
		final boolean isSentenceBegin = (voiceStatus & 1) != 0;
		final boolean isSentenceEnd = (voiceStatus & 2) != 0;
		final byte[] encoded = mSpeexEncoder.encode(pcmData);
		// The whole encoded array is sent, so its length is the byte count.
		mRecognizeExecutor.recognize(this, sessionBeginSampleOffset,
				sessionEndSampleOffset, encoded, encoded.length, isSentenceBegin,
				isSentenceEnd);
	}

	@Override
	public void onNoVoiceFound(Object attachment) {
		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onSilent();
		}
	}

	@Override
	public void onError(int errCode, Exception exception, Object attachment) {
		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onError("Vad", errCode, exception);
		}
	}

	@Override
	public boolean onSuccess(VoiceSentence voiceSentence, int responseCode,
			String recogResponse) {
		final IDictationProcessListener l = mListener.get();
		try {
			final JSONObject jr = new JSONObject(recogResponse);
			final int status = jr.getInt("status");
			// Any status other than 0, 1, 2 or 8 is reported with the response's message, yet
			// parsing continues and text is still delivered. A response such as
			// {"status":1,"amount":1,"content":["x"]} yields "x"; amount 0 yields an empty string.
			if (status != 2 && status != 1 && status != 8 && status != 0) {
				if (l != null) {
					l.onError("Recognize", status,
							new IOException(jr.getString("message")));
				}
			}
			final int amount = jr.getInt("amount");
			String transText = "";
			if (amount > 0) {
				final JSONArray content = jr.getJSONArray("content");
				transText = (String) content.get(0);
			}
			if (l != null) {
				// Unfinished sentences go out as partial results tagged with sentence ID and part
				// sequence. A finished one reports the sentence ID and that ID plus the sentence
				// length in samples.
				if (!voiceSentence.isSentenceEnd()) {
					l.onPartialResult(transText, voiceSentence.getSentenceID(),
							voiceSentence.getPartSeq());
				} else {
					l.onResult(
							transText,
							voiceSentence.getSentenceID(),
							(voiceSentence.getSentenceID() + voiceSentence
									.getSentenceLengthInSamples()));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (l != null) {
				l.onError("Recognize", -1, e);
			}
		}

		return true;
	}

	@Override
	public void onFailure(VoiceSentence voiceSentence, int responseCode,
			int internalErrCode, Exception e) {
		final IDictationProcessListener l = mListener.get();
		if (l != null) {
			l.onError("Recognize", internalErrCode, e);
		}
	}

	@Override
	public boolean onReportError(VoiceSentence voiceSentence,
			int timesRetried, int responseCode, int internalErrCode, Exception e) {
		// Returns false for every reported error, whatever the retry count.
		return false;
	}

	private class PreProcessThread extends HandlerThread implements Handler.Callback {

		public PreProcessThread() {
			super("PreProcess");
		}

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_RAW_DATA:
				final int endFlag = msg.arg1;
				short[] pcmData = (short[]) msg.obj;
				// The source's session-end bit is translated into the detector's FLAG_AUDIO_END so
				// detection learns the audio has ended; other frames pass a flag of 0.
				boolean isEndedPackage = ((endFlag & AUDIO_DATA_FLAG_SESSION_END) != 0);
				int vadFlag = 0;
				if (isEndedPackage) {
					vadFlag |= IVoiceDetector.FLAG_AUDIO_END;
				}
				// Passes null as the attachment, so the detector callbacks here always receive
				// null.
				mVoiceDetector.detect(pcmData, vadFlag, DictationProcessManager.this, null);
				break;
			}
			// Returns true for every message, so the Handler does no further dispatch.
			return true;
		}

	}
}
