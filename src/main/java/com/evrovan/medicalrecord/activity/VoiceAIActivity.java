/*
 * Runs a voice dictation screen that turns speech into a structured medical record. A dictation
 * manager delivers callbacks for begin, partial and final text, raw audio, silence and end. This
 * activity turns them into on-screen text, a PCM file on external storage, and throttled POST
 * requests to an NLP endpoint. The NLP reply goes to EntryMRNlpManager, built with this activity
 * as its INlpMRAnalysis. Each on*Analysis callback writes one field of the current EntryMRItem and
 * can queue a fly-to-field text animation; these animations run one at a time. When dictation
 * ends, an item marked persist has its audio converted to MP3 and uploaded, then is saved through
 * EntryMRItemDao, and the EventBus save event closes the screen.
 */
package com.evrovan.medicalrecord.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.evrovan.dictation.IDictationProcessListener;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dialog.DefaultExtDialog;
import com.evrovan.medicalrecord.imageuploader.EntryItemShowing;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDataChangedEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.InputHerb;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.voice.DefaultDictationProcessManager;
import com.evrovan.medicalrecord.voice.EntryMRNlpManager;
import com.evrovan.medicalrecord.voice.INlpMRAnalysis;
import com.evrovan.medicalrecord.widgets.AudioWaveView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as dictation listener, click handler, network callback for both NLP and upload requests,
 * NLP analysis sink and exit-dialog callback. Callbacks that change text buffers or views post
 * their work to the main-looper handler.
 */
public class VoiceAIActivity extends CommonActivity implements
		IDictationProcessListener, View.OnClickListener, ResponseCallBack, INlpMRAnalysis, DialogCallback {
	
	/**
	 * Request codes passed to AsyncNetWorkTask; onSuccess and onFailure use them to tell an NLP
	 * reply from an upload reply.
	 */
	private static final int NLP_REQUEST = 0;
	private static final int UPLOAD_REQUEST = 1;
	private Vibrator mVibrator;
	private TextView mVoiceText;
	private TextView mOtherSuggText;
	private RelativeLayout mVoiceContainer;
	private View mEntrySuggContainer;
	private View mRecordBtn;
	private View mRecordMicroPhone;
	private View mRecordStop;
	private TextView mPatientInfoText;
	private TextView mDiseaseText;
	private TextView mDateInfoText;
	private TextView mJudgeText;
	private TextView mShowText;
	private TextView mHerbsText;
	private AudioWaveView mLeftAudioWave;
	private AudioWaveView mRightAudioWave;
	private boolean isListening = false;
	private View mClose;
	/**
	 * Holds the concatenation of all final recognition segments of the current session; reset in
	 * onBegin.
	 */
	private StringBuilder mResultBuffer;
	private DefaultDictationProcessManager dictationProcessManager;
	/**
	 * Pending partial segments keyed by caret; TreeMap keeps them in ascending caret order so they
	 * join in spoken order, and a later partial with the same caret replaces the earlier one.
	 */
	private TreeMap<Long, String> mPartialResults;
	/**
	 * Full text shown to the user and sent to NLP: the final buffer followed by the joined
	 * partials.
	 */
	private String mResult;
	/**
	 * Time of the last NLP request; with ANALYSIS_INTERVAL it limits partial-result requests to
	 * one per 250 ms.
	 */
	private long analysisTimeStamp = 0;
	private static final long ANALYSIS_INTERVAL = 250;
	/**
	 * Pixel sizes measured once in init and used by startChangeAnimation to place the flying text.
	 */
	private float fontWidth;
	private float analysisFontWidth;
	private float voiceTextWidth;
	private EntryMRNlpManager nlpManager;
	/**
	 * Animations waiting to run; isTaskRunning is true while one is playing, and onAnimationEnd
	 * starts the next queued one in FIFO order.
	 */
	private LinkedList<Runnable> cachedTaskQueue;
	private boolean isTaskRunning = false;
	private View mEntrySuggPatient;
	private View mEntrySuggDisease;
	private View mEntrySuggSymptom;
	private View mEntrySuggText;
	private View mEntrySuggDistinguish;
	/**
	 * Vertical distance added to a field's parent top to get the animation's target Y.
	 */
	private float offsetTop;
	private static final long DURATION = 400;
	private EntryMRItem entryMRItem;
	private AsyncNetWorkTask nlpTask;
	private AsyncNetWorkTask uploadTask;
	private View mMask;
	private ImageView mAnimImg;
	private AnimationDrawable animationDrawable;
	/**
	 * True from the end of dictation until the upload or save path finishes; while set, the record
	 * button and the back key are ignored.
	 */
	private boolean isPersisting = false;
	/**
	 * 60 000 ms of continuous silence makes onSilent stop listening.
	 */
	private static final long SILENCEDURATION = 60 * 1000;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Buffered stream for the current session's PCM file, opened in onBegin and closed in onEnd.
	 */
	private BufferedOutputStream bout;
	/**
	 * Tracks a recording session from onBegin until shortly after onEnd; the close button and back
	 * key check it to decide whether to show the exit dialog.
	 */
	private boolean isRecording = false;
	private DefaultExtDialog extDialog;
	/**
	 * isSilence marks that a silent stretch is in progress, and silenceStart is when it began; any
	 * non-empty result clears isSilence.
	 */
	private boolean isSilence = false;
	private long silenceStart = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_ai);
		// Registration is needed for onEventMainThread to receive save events; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		init();
		startAudioRecordPermssionCheck();
		startNetWorkCheck();
		// Despite the name, this sends an intent to MediaPlayService tagged FROM_VOICE_RECORDING;
		// the service decides what to do with it.
		stopMediaService();
	}
	
	/**
	 * Builds an explicit intent whose "type" extra tells MediaPlayService the request comes from
	 * voice recording.
	 */
	private void stopMediaService(){
		Intent intent = new Intent(VoiceAIActivity.this, MediaPlayService.class);
		intent.putExtra("type", MediaPlayService.FROM_VOICE_RECORDING);
		VoiceAIActivity.this.startService(intent);
	}
	
	/**
	 * Leaves only the message text visible by hiding the suggestions, the voice area, the record
	 * button and both wave views, so recording cannot be started; null is shown as an empty
	 * string.
	 */
	private void showErrorMsg(String errorMsg){
		if (errorMsg == null){
			errorMsg = "";
		}
		mOtherSuggText.setText(errorMsg);
		mEntrySuggContainer.setVisibility(View.GONE);
		mVoiceContainer.setVisibility(View.GONE);
		mRecordBtn.setVisibility(View.GONE);
		mLeftAudioWave.setVisibility(View.GONE);
		mRightAudioWave.setVisibility(View.GONE);
	}
	
	/**
	 * Checks only the active network once at creation; if the ConnectivityManager is null, no
	 * check is made.
	 */
	private void startNetWorkCheck(){
		 ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	        if(manager != null){
	        	NetworkInfo info = manager.getActiveNetworkInfo();
	        	if (info == null || !info.isConnected()){
	        		showErrorMsg(getResources().getString(R.string.networktips));
	        	}
	        }
	}
	
	/**
	 * On Android 6.0 and later, the permission is requested only on the first launch, tracked by
	 * the "voice_permssion" flag in the preferences file named by AppConfig.MID. The flag is
	 * written before the request, so a denied request is not repeated on later launches.
	 */
	private void startAudioRecordPermssionCheck() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
			boolean isFirst = preferences.getBoolean("voice_permssion", false);
			if (!isFirst){
				preferences.edit().putBoolean("voice_permssion", true).apply();
				if (ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
				}
			}else{
				if (ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
				}
			}
		}
	}

	private void init() {
		mVibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		// The dialog reports its answer to dialogCallback, because this activity is passed as its
		// callback.
		extDialog = new DefaultExtDialog(this, 0, this, new Boolean(false), "是否退出语音医案录入？");
		// Consumes the back key while the dialog is open, so the user must choose one of its
		// buttons.
		extDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// back键点击是否关闭
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				else {
					return false;
				}
			}
		});
		mMask = findViewById(R.id.mask);
		mAnimImg = (ImageView) findViewById(R.id.anim_img);
		animationDrawable = (AnimationDrawable) mAnimImg.getDrawable();
		// Usable width of the voice text: screen width minus a 27dp margin on each side;
		// startChangeAnimation compares measured text against it.
		voiceTextWidth = DeviceUtil.ScreenWidthInPixels - DeviceUtil.dip2px(27) * 2;
		fontWidth = DeviceUtil.dip2px(26);
		analysisFontWidth = DeviceUtil.dip2px(18);
		offsetTop = DeviceUtil.dip2px(252);
		nlpManager = new EntryMRNlpManager(this);
		mClose = findViewById(R.id.close);
		mClose.setOnClickListener(this);
		mOtherSuggText = (TextView) findViewById(R.id.other_sugg_text);
		mEntrySuggContainer = findViewById(R.id.sugg_container);
		mVoiceContainer = (RelativeLayout) findViewById(R.id.voice_container);
		mOtherSuggText = (TextView) findViewById(R.id.other_sugg_text);
		mResultBuffer = new StringBuilder();
		mPartialResults = new TreeMap<Long, String>();
		mVoiceText = (TextView) findViewById(R.id.voice_text);
		mRecordBtn = findViewById(R.id.record_btn);
		mRecordBtn.setOnClickListener(this);
		mRecordMicroPhone = findViewById(R.id.record_btn_microphone);
		mRecordStop = findViewById(R.id.record_btn_stop);
		cachedTaskQueue = new LinkedList<Runnable>();
		mPatientInfoText = (TextView) findViewById(R.id.patient_info);
		mDiseaseText = (TextView) findViewById(R.id.disease_info);
		mDateInfoText = (TextView) findViewById(R.id.date_info);
		mJudgeText = (TextView) findViewById(R.id.judge_info);
		mShowText = (TextView) findViewById(R.id.show_info);
		mHerbsText = (TextView) findViewById(R.id.herbs);
		mLeftAudioWave = (AudioWaveView) findViewById(R.id.leftAudioWave);
		mRightAudioWave = (AudioWaveView) findViewById(R.id.rightAudioWave);
		initEntrySugg();
		// Keeps the screen on for as long as the activity window is shown, so dictation is not cut
		// off by screen timeout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Shows the idle suggestion panel and starts one entrance animation on each of its five views.
	 */
	private void initEntrySugg() {
		mEntrySuggContainer.setVisibility(View.VISIBLE);
		mEntrySuggText = findViewById(R.id.sugg_text);
		mEntrySuggPatient = findViewById(R.id.entry_sugg_patient);
		mEntrySuggDisease = findViewById(R.id.entry_sugg_disease);
		mEntrySuggSymptom = findViewById(R.id.entry_sugg_symtom);
		mEntrySuggDistinguish = findViewById(R.id.entry_sugg_distinguish);
		mEntrySuggText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		mEntrySuggPatient.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in_800));
		mEntrySuggDisease.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in_800));
		mEntrySuggSymptom.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		mEntrySuggDistinguish.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate360));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobClickAgentUtil.onPause in onPause.
		MobClickAgentUtil.onResume(getApplicationContext());
	}

	@Override
	public void onBegin() {
		// Posted so every reset runs on the main thread, in order with the posted result
		// callbacks.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Resets the silence timer, all text buffers and the analysis views, then starts a
				// fresh EntryMRItem. The item id is the MD5 of "mr" plus the current time plus
				// AppConfig.MID, so each session gets a new id.
				isSilence = false;
				silenceStart = System.currentTimeMillis();
				isRecording = true;
				mResult = "";
				mResultBuffer.setLength(0);
				mPartialResults.clear();
				refreshAnalysisViews();
				entryMRItem = new EntryMRItem();
				String id = AppUtil.getMD5("mr" + System.currentTimeMillis() + AppConfig.MID);
				entryMRItem.setId(id);
				entryMRItem.setUid(AppConfig.UID);
				try {
					// Closes any stream left from an earlier session before opening this session's
					// id.pcm file. If opening fails, bout stays null and onRawAudio writes
					// nothing.
					if (bout != null){
						bout.close();
					}
					File file = new File(FileUtil.createExternalFilePath("medical_record/voice", id + ".pcm"));
					entryMRItem.setOrginalFilename(file.getAbsolutePath());
					bout = new BufferedOutputStream(new FileOutputStream(file), 4096);
				} catch (Throwable e) {
					e.printStackTrace();
					bout = null;
				}
			}
		});
	}

	@Override
	public void onEnd(int reason, Exception err, long samplecount) {
		// isRecording is cleared on the main thread 25 ms later instead of right away.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				isRecording = false;
			}
		}, 25);
		// Releases the manager first and then closes the stream so the PCM file is complete before
		// persistence reads it; pesistAnalysisEntryMRItem runs on the thread that called onEnd.
		cleanUpListening();
		try {
			if (bout != null){
				bout.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		pesistAnalysisEntryMRItem(entryMRItem, samplecount);
	}

	@Override
	public void onSilent() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only the first silent callback of a stretch sets the start time. For example, if
				// silence starts at time T, the first callback at or after T + 60000 ms stops
				// listening.
				if (!isSilence){
					isSilence = true;
					silenceStart = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - silenceStart >= SILENCEDURATION){
					stopListening();
				}
			}
		});
	}

	@Override
	public void onError(String err, int reason, Exception exception) {
	}

	@Override
	public void onResult(final String s, long begintime, long endtime) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// A final segment supersedes the pending partials, so they are cleared before it
				// is appended. The request is sent at once and the timestamp reset, so a partial
				// arriving within the next 250 ms does not send again.
				if (!TextUtils.isEmpty(s)){
					isSilence = false;
					mPartialResults.clear();
					mResultBuffer.append(s);
					mResult = mResultBuffer.toString();
					mVoiceText.setText(mResult);
					nlpAnalysis(mResult);
					analysisTimeStamp = System.currentTimeMillis();
				}
			}
		});
	}

	@Override
	public void onPartialResult(final String s, final long caret,
			int sampleTime) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Rebuilds the text from the final buffer plus all partials in caret order. For
				// example, buffer "X" with partials {100:"ab", 200:"c"} gives "Xabc".
				if (!TextUtils.isEmpty(s)){
					isSilence = false;
					mPartialResults.put(caret, s);
					StringBuilder sb = new StringBuilder();
					Set<Map.Entry<Long, String>> set = mPartialResults.entrySet();
					for (Map.Entry<Long, String> entry : set) {
						sb.append(entry.getValue());
					}
					mResult = mResultBuffer.toString() + sb.toString();
					mVoiceText.setText(mResult);
					//nlp analysis
					long now = System.currentTimeMillis();
					// Sends an NLP request only if more than 250 ms passed since the last one, so
					// rapid partials do not flood the endpoint.
					if (now - analysisTimeStamp > ANALYSIS_INTERVAL){
						nlpAnalysis(mResult);
						analysisTimeStamp = now;
					}
				}
			}
		});
	}

	@Override
	public void onRawAudio(final short[] crop, long caret) {
		// Runs on the callback's own thread without posting. Each 16-bit sample is written as 2
		// bytes in ByteBuffer's default big-endian order, and write errors are printed and
		// dropped.
		try {
			if (bout != null && crop != null){
				for (short data : crop) {
					bout.write(ByteBuffer.allocate(2).putShort(data).array());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		// While recording, close pauses dictation and asks for confirmation through the dialog;
		// otherwise it closes the screen with the bottom-out animation.
		if (v == mClose) {
			if (isRecording){
				pauseListening();
				if(!extDialog.isShowing())
					extDialog.show();
			}
			else{
				finishWithAnimation(0, R.anim.bottom_out);
			}
			MobClickAgentUtil.onEvent(getApplicationContext(), "voice_close");
		} else if (v == mRecordBtn) {
			// The record button does nothing while a finished session is being converted, uploaded
			// or saved.
			if (!isPersisting){
				if (isListening) {
					// Stopping with the button is the only place in this class that marks the item
					// persist, so only this path keeps and uploads the audio. Pending field
					// animations are dropped first.
					if (entryMRItem != null){
						entryMRItem.setPersist(true);
					}
					cachedTaskQueue.clear();
					stopListening();
				} else {
					vibrate();
					startListening();
				}
				MobClickAgentUtil.onEvent(getApplicationContext(), "voice_record");
			}
		}

	}
	
	@Override
	public void onSuccess(Object result, String s, int requestCode) {
		// An NLP reply is used only when its "code" is "ok"; its "content" object is analysed
		// against the current item. NLP failures are ignored.
		if (requestCode == NLP_REQUEST){
			JsonObject jo = (JsonObject) result;
			String code = DefaultGsonUtil.getAsString(jo, "code", null);
			if ("ok".equals(code)){
				nlpManager.nlpAnalysis(DefaultGsonUtil.getAsJsonObject(jo, "content", null), entryMRItem);
			}
		}else if (requestCode == UPLOAD_REQUEST){
			// An upload reply, successful or not, goes to persistAudioUri, which saves the item;
			// isPersisting is cleared afterwards.
			JsonObject jo = (JsonObject) result;
			persistAudioUri(entryMRItem, jo);
			isPersisting = false;
		}
	}

	@Override
	public void onFailure(Throwable e, String url, int requestCode) {
		// A failed upload still saves the item, keeping its local file URI.
		if (requestCode == UPLOAD_REQUEST){
			persistAudioUri(entryMRItem, null);
			isPersisting = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mLeftAudioWave.recycle();
		mRightAudioWave.recycle();
		// Marks in-flight requests stopped so their replies are not acted on after the screen is
		// gone, then stops dictation and hides the loading mask.
		if (nlpTask != null){
			nlpTask.setStopped(true);
		}
		if (uploadTask != null){
			uploadTask.setStopped(true);
		}
		finishListening();
		stopLoadingAnim();
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Creates the manager on first use and reuses it until cleanUpListening releases it and sets
	 * it to null. The UI then follows the manager's reported state.
	 */
	public synchronized void startListening() {
		if (dictationProcessManager == null) {
			dictationProcessManager = new DefaultDictationProcessManager(this, 29 * 1000);
			dictationProcessManager.registerDictationProcessListener(this);
		}
		dictationProcessManager.start();
		onListeningChanged(dictationProcessManager.isListening());
	}

	/**
	 * Pauses without releasing, so dialogCallback can resume the same manager through
	 * startListening.
	 */
	public void pauseListening() {
		if (dictationProcessManager != null) {
			dictationProcessManager.pause();
			onListeningChanged(dictationProcessManager.isListening());
		}
	}


	/**
	 * Only asks the manager to stop; the views change later, when onEnd calls cleanUpListening.
	 */
	public void stopListening() {
		if (dictationProcessManager != null) {
			dictationProcessManager.stop();
		}
	}

	/**
	 * Reads the listening state before release, because the manager is unusable afterwards, and
	 * posts the UI change to the main thread because onEnd may arrive on another thread.
	 */
	public synchronized void cleanUpListening() {
		if (dictationProcessManager != null) {
			final boolean isListening = dictationProcessManager.isListening();
			dictationProcessManager.unRegisterDictationProcessListener(this);
			dictationProcessManager.release();
			dictationProcessManager = null;
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					onListeningChanged(isListening);
				}
			});
			
		}
	}
	
	public void finishListening(){
		cachedTaskQueue.clear();
		stopListening();
	}

	/**
	 * Changes the views only on a real state change. Listening shows the voice text, the stop icon
	 * and the running waves; idle brings back the suggestion panel and the microphone icon.
	 */
	private void onListeningChanged(boolean isListening) {
		if (this.isListening != isListening) {
			this.isListening = isListening;
			if (this.isListening) {
				mEntrySuggContainer.setVisibility(View.GONE);
				mOtherSuggText.setVisibility(View.GONE);
				mVoiceContainer.setVisibility(View.VISIBLE);
				mRecordBtn.setSelected(true);
				mRecordMicroPhone.setVisibility(View.GONE);
				mRecordStop.setVisibility(View.VISIBLE);
				mLeftAudioWave.start();
				mRightAudioWave.start();
			} else {
				mVoiceContainer.setVisibility(View.GONE);
				if (mOtherSuggText.isShown()){
					mOtherSuggText.setVisibility(View.GONE);
				}
				mEntrySuggContainer.setVisibility(View.VISIBLE);
				mRecordBtn.setSelected(false);
				mRecordMicroPhone.setVisibility(View.VISIBLE);
				mRecordStop.setVisibility(View.GONE);
				mLeftAudioWave.stop();
				mRightAudioWave.stop();
			}
		}
	}
	
	/**
	 * Sends the text as a form body "query=" plus its UTF-8 URL encoding, where, for example, a
	 * space becomes "+". The previous task is marked stopped first so that only the newest text's
	 * request is live. Null or empty text sends nothing.
	 */
	private void nlpAnalysis(String val){
		if (val != null && !"".equals(val)){
			if (nlpTask != null){
				nlpTask.setStopped(true);
			}
			try {
				String query = URLEncoder.encode(val, "utf-8");
				if (query != null){
					nlpTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),AppUtil.getTcmUrl("ya_consilia_nlp", ""),false,AsyncNetWorkTask.POST, NLP_REQUEST);
					nlpTask.setPostData(("query=" + query).getBytes("utf-8"));
					nlpTask.execute();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNameAnalysis(boolean isChange,String changeText, String val) {
		if (entryMRItem != null){
			entryMRItem.setName(val);
			if (isChange){
				// Sex 0 maps to "女", 1 to "男" and anything else to empty; a negative age is left
				// out.
				String sex = entryMRItem.getSex() == 0 ? "女" : (entryMRItem.getSex() == 1 ? "男" : "");
				String age = entryMRItem.getAge() >= 0 ? entryMRItem.getAge() + "岁" : "";
				String patientInfo = geneatePatientInfo(val,sex,age);
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mDateInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mPatientInfoText,patientInfo);
				}else{
					mPatientInfoText.setText(patientInfo);
				}
			}
		}
	}

	@Override
	public void onSexAnalysis(boolean isChange, String changeText,int val) {
		if (entryMRItem != null){
			entryMRItem.setSex(val);
			if (isChange){
				String sex = val == 0 ? "女" : (val == 1 ? "男" : "");
				String age = entryMRItem.getAge() >= 0 ? entryMRItem.getAge() + "岁" : "";
				String patientInfo = geneatePatientInfo(entryMRItem.getName(),sex,age);
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mDateInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mPatientInfoText,patientInfo);
				}else{
					mPatientInfoText.setText(patientInfo);
				}
			}
		}
	}

	@Override
	public void onAgeAnalysis(boolean isChange, String changeText,int val) {
		if (entryMRItem != null){
			entryMRItem.setAge(val);
			if (isChange){
				String sex = entryMRItem.getSex() == 0 ? "女" : (entryMRItem.getSex() == 1 ? "男" : "");
				String age = val >= 0 ? val + "岁" : "";
				String patientInfo = geneatePatientInfo(entryMRItem.getName(),sex,age);
				// A fragment of "-1" is treated like an empty one, so the line is set without
				// animation.
				if (!TextUtils.isEmpty(changeText) && !"-1".equals(changeText)){
					startChangeAnimation(changeText, ((View) mPatientInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mPatientInfoText,patientInfo);
				}else{
					mPatientInfoText.setText(patientInfo);
				}
			}
		}
	}

	@Override
	public void onDiseaseAnalysis(boolean isChange, String changeText,String val) {
		if (entryMRItem != null){
			entryMRItem.setDisease(val);
			if (isChange){
				if (!TextUtils.isEmpty(changeText)){
					// A leading full-width comma is dropped from the fragment so it can be matched
					// in mResult by lastIndexOf.
					changeText = changeText.startsWith("，") ? changeText.substring(1) : changeText;
					startChangeAnimation(changeText, ((View) mDiseaseText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mDiseaseText,val);
				}else{
					mDiseaseText.setText(val == null ? "" : val);
				}
			}
		}
	}

	@Override
	public void onYearAnalysis(boolean isChange, String changeText,String val) {
		// Each date callback stores its part and rebuilds the line from all three stored parts, so
		// the line always reflects the latest year, month and day together.
		if (entryMRItem != null){
			entryMRItem.setYear(val);
			if (isChange){
				String year = TextUtils.isEmpty(val) ? "" : val + "年";
				String month = TextUtils.isEmpty(entryMRItem.getMonth()) ? "" : entryMRItem.getMonth() + "月";
				String day = TextUtils.isEmpty(entryMRItem.getDay()) ? "" : entryMRItem.getDay() + "日";
				String dateInfo = geneateDateInfo(year, month, day);
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mDateInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mDateInfoText,dateInfo);
				}else{
					mDateInfoText.setText(dateInfo);
				}
			}
		}
	}

	@Override
	public void onMonthAnalysis(boolean isChange, String changeText,String val) {
		if (entryMRItem != null){
			entryMRItem.setMonth(val);
			if (isChange){
				String year = TextUtils.isEmpty(entryMRItem.getYear()) ? "" : entryMRItem.getYear() + "年";
				String month = TextUtils.isEmpty(val) ? "" : val + "月";
				String day = TextUtils.isEmpty(entryMRItem.getDay()) ? "" : entryMRItem.getDay() + "日";
				String dateInfo = geneateDateInfo(year, month, day);
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mDateInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mDateInfoText,dateInfo);
				}else{
					mDateInfoText.setText(dateInfo);
				}
			}
		}
	}

	@Override
	public void onDayAnalysis(boolean isChange, String changeText,String val) {
		if (entryMRItem != null){
			entryMRItem.setDay(val);
			if (isChange){
				String year = TextUtils.isEmpty(entryMRItem.getYear()) ? "" : entryMRItem.getYear() + "年";
				String month = TextUtils.isEmpty(entryMRItem.getMonth()) ? "" : entryMRItem.getMonth() + "月";
				String day = TextUtils.isEmpty(val) ? "" : val + "日";
				String dateInfo = geneateDateInfo(year, month, day);
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mDateInfoText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mDateInfoText,dateInfo);
				}else{
					mDateInfoText.setText(dateInfo);
				}
			}
		}
	}

	@Override
	public void onShowAnalysis(boolean isChange, String changeText,String val) {
		if (entryMRItem != null){
			entryMRItem.setAnalysisShow(val);
			if (isChange){
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mShowText.getParent()).getTop() + offsetTop- DeviceUtil.dip2px(75),mShowText,val);
				}else{
					mShowText.setText(val);
				}
			}
		}
	}

	@Override
	public void onJudgeAnalysis(boolean isChange, String changeText,String val) {
		if (entryMRItem != null){
			entryMRItem.setJudge(val);
			if (isChange){
				if (!TextUtils.isEmpty(changeText)){
					startChangeAnimation(changeText, ((View) mJudgeText.getParent()).getTop() + offsetTop - DeviceUtil.dip2px(75),mJudgeText,val);
				}else{
					mJudgeText.setText(val);
				}
			}
		}
	}

	@Override
	public void onHerbsAnalysis(boolean isChange, String changeText,String herbsStr,ArrayList<InputHerb> herbs) {
		if (entryMRItem != null){
			if (isChange){
				entryMRItem.setAnalysisPrescription(herbsStr);
				entryMRItem.refreshHerbs(herbs);
				if (!TextUtils.isEmpty(changeText)){
					changeText = changeText.startsWith("，") ? changeText.substring(1) : changeText;
					startChangeAnimation(changeText,((View) mHerbsText.getParent()).getTop() + offsetTop- DeviceUtil.dip2px(75),mHerbsText,herbsStr);
				}else{
					mHerbsText.setText(herbsStr);
				}
			}
		}
	}

	/**
	 * Joins parts that already carry their unit suffix or are empty; for example, an empty year
	 * with a month and a day gives only the month and day.
	 */
	private String geneateDateInfo(String year, String month, String day) {
		StringBuilder sb = new StringBuilder();
		sb.append(year).append(month).append(day);
		return sb.toString();
	}

	/**
	 * Animates a copy of the recognized fragment from its place in the voice text to the end of
	 * the target field's text, fading it out over DURATION. At the end, the field gets
	 * analysisText. A call made while another animation runs is queued and started from
	 * onAnimationEnd.
	 */
	private void startChangeAnimation(final String text, final float destY,final TextView analysisTextView, final String analysisText) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// With no recognized text the task does nothing and does not set isTaskRunning.
				if (mResult != null && !"".equals(mResult) && analysisTextView != null) {
					String analysisContent = analysisTextView.getText() == null ? "" : analysisTextView.getText().toString();
					float destX = 0;
					float changeTextWidth = AppUtil.measureTextBounds(text,
							DeviceUtil.dip2px(18)).width();
					// The target X is chosen in three cases. Text over 75 characters, or text
					// measured wider than the view, aims one font width before the view's right
					// edge. Empty text aims at the view's left plus 27dp. Otherwise the target is
					// just past the measured text.
					if (analysisContent.length() > 75){
						destX = analysisTextView.getWidth()
								+ analysisTextView.getLeft()
								+ DeviceUtil.dip2px(27) - fontWidth;
					} else if (analysisContent.length() <= 0) {
						destX = analysisTextView.getLeft()+ DeviceUtil.dip2px(27);
					} else {
						float analysisTextWidth = AppUtil.measureTextBounds(analysisContent,
								analysisFontWidth).width();
						if(analysisTextWidth >= analysisTextView.getWidth()){
							destX = analysisTextView.getWidth() + analysisTextView.getLeft()+ DeviceUtil.dip2px(27) - fontWidth;
						}else{
							destX = analysisTextView.getLeft()
									+ analysisTextWidth + DeviceUtil.dip2px(27);
						}
					}
					final TextView changeText = (TextView) LayoutInflater
							.from(getApplicationContext()).inflate(
									R.layout.ai_change_text, mVoiceContainer,
									false);
					changeText.setText(text);
					AnimatorSet animatorSet = new AnimatorSet();
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) changeText
							.getLayoutParams();
					// lastIndexOf finds the latest occurrence of the fragment in the voice text.
					// If it is missing (-1), the copy starts centred instead of over the words.
					int offset = mResult.lastIndexOf(text);
					if (offset == -1) {
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						if (changeTextWidth < DeviceUtil.ScreenWidthInPixels) {
							// A centred view already sits (screen − text width) / 2 from the left,
							// so that amount is subtracted to keep the target in screen terms. For
							// example, a 1080 px screen and 200 px text subtract 440.
							destX = destX- (DeviceUtil.ScreenWidthInPixels - changeTextWidth) / 2f;
						}
						Animator moveX = ObjectAnimator.ofFloat(changeText,"translationX", 0, destX);
						Animator moveY = ObjectAnimator.ofFloat(changeText,"translationY", 0, destY);
						Animator fadeOut = ObjectAnimator.ofFloat(changeText,"alpha", 1f, 0f);
						animatorSet.play(fadeOut).with(moveY).with(moveX);
					}else{
						float offsetX = 0;
						// If the whole result fits on one line, the fragment starts at 27dp plus
						// the width of the text before it.
						if (mResult.length() < 50 && AppUtil.measureTextBounds(mResult, fontWidth).width() < voiceTextWidth){
							offsetX = DeviceUtil.dip2px(27) + AppUtil.measureTextBounds(mResult.substring(0, offset), fontWidth).width();
							
						}else{
							// Otherwise the tail from the fragment is assumed to be right-aligned
							// with "..." appended. For example, a usable width of 918 px and a
							// tail of 300 px give a start of 27dp + 618. A tail over 50
							// characters, or wider than the line, falls back to centring.
							String str = mResult.substring(offset);
							if (str.length() >50){
								offsetX = 0;
							}else{
								float width = AppUtil.measureTextBounds(str + "...", fontWidth).width();
								if (width > voiceTextWidth){
									offsetX = 0;
								}else{
									offsetX =  DeviceUtil.dip2px(27) + voiceTextWidth - width;
								}
							}
						}
						// The start is applied as a left margin and subtracted from the target,
						// because translationX is measured from the view's laid-out position.
						if (offsetX > 0){
							params.leftMargin = (int) offsetX;
							destX = destX - offsetX;
						}else{
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							if (changeTextWidth < DeviceUtil.ScreenWidthInPixels) {
								destX = destX- (DeviceUtil.ScreenWidthInPixels - changeTextWidth) / 2f;
							}
						}
						Animator moveX = ObjectAnimator.ofFloat(changeText,"translationX", 0, destX);
						Animator moveY = ObjectAnimator.ofFloat(changeText,"translationY", 0, destY);
						Animator fadeOut = ObjectAnimator.ofFloat(changeText,"alpha", 1f, 0f);
						animatorSet.play(fadeOut).with(moveY).with(moveX);
					}
					changeText.setLayoutParams(params);
					mVoiceContainer.addView(changeText);
					animatorSet.setDuration(DURATION);
					animatorSet.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							changeText.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Removes the copy, writes the field's final text, then clears the
							// flag and runs the next queued task, if any.
							if (changeText != null) {
								mVoiceContainer.removeView(changeText);
							}
							if(analysisText != null && analysisTextView != null){
								analysisTextView.setText(analysisText);
							}
							isTaskRunning = false;
							Runnable nextTask = cachedTaskQueue.pollFirst();
							if (nextTask != null) {
								nextTask.run();
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
						isTaskRunning = true;
						animatorSet.start();
					}
				}
		};
		// Runs the task at once only when no animation is playing, which keeps field updates in
		// call order.
		if (!isTaskRunning) {
			task.run();
		} else {
			cachedTaskQueue.add(task);
		}
	}

	/**
	 * Only items marked persist and holding an id are saved. Others just hide the loading mask, so
	 * the screen stays open.
	 */
	private void saveEntryMRItem(EntryMRItem entryMRItem) {
		if (entryMRItem != null && entryMRItem.isPersist() && !TextUtils.isEmpty(entryMRItem.getId())){
			entryMRItem.setBagId("-1");
			entryMRItem.setType(0);
			entryMRItem.setEditType(0);
			long timestamp = System.currentTimeMillis();
			entryMRItem.setCreateTimestamp(timestamp);
			entryMRItem.setUpdateTimestamp(timestamp);
			// The stored prescription is built from the analysed herbs and any prescription images
			// already on the item.
			String prescription = EntryMRItem.createPrescritionContent(
					entryMRItem.getHerbs(), entryMRItem.getPrescriptionImgs());
			entryMRItem.setPrescription(prescription);
			Calendar calendar = Calendar.getInstance();
			// With any date part missing, the judge time is today at midnight. Otherwise
			// Calendar.set keeps the current time of day on the spoken date; month is reduced by
			// one because Calendar months start at 0. If parsing fails, the time stays the current
			// moment.
			if (TextUtils.isEmpty(entryMRItem.getYear()) || TextUtils.isEmpty(entryMRItem.getMonth()) || TextUtils.isEmpty(entryMRItem.getDay())){
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				entryMRItem.setJudgeTime(calendar.getTimeInMillis());
			}else{
				try {
					calendar.set(Integer.parseInt(entryMRItem.getYear()), Integer.parseInt(entryMRItem.getMonth()) - 1, Integer.parseInt(entryMRItem.getDay()));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				entryMRItem.setJudgeTime(calendar.getTimeInMillis());
			}
			EntryItemShowing entryItemShowing = new EntryItemShowing(
					entryMRItem.getAnalysisShow(),
					new HashMap<String, String>(), 0);
			entryMRItem.setShow(AppUtil.toJson(entryItemShowing));
			entryMRItem.setSync(1);
			// Saves in the background; onEventMainThread handles the EntryMRItemDataChangedEvent
			// and closes the screen.
			new EntryMRItemDao().asyncSaveEntryMRItem(entryMRItem);
		}else{
			stopLoadingAnim();
		}
	}
	
	public void onEventMainThread(EntryMRItemDataChangedEvent event) {
		stopLoadingAnim();
		if (event != null) {
			EntryMRItem item = event.getEntryMRItem();
			if (event.getEventType() == DataChangedEvent.UPDATE) {
				if (item != null && (TextUtils.isEmpty(item.getAudioUri()) || !item.getAudioUri().startsWith("file://"))){
					SyncDataManager.syncUpdateMRItem(item);
				}
				finish();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Runs on onEnd's thread. It decides whether to drop or keep the session audio, and if kept,
	 * converts it to MP3 and schedules its upload. isPersisting stays true only when an upload is
	 * scheduled; onSuccess, onFailure or the destroyed branch clears it later.
	 */
	private void pesistAnalysisEntryMRItem(final EntryMRItem entryMRItem, long samplecount){
		isPersisting = true;
		boolean isFinished = true;
		try {
			if (entryMRItem != null && !TextUtils.isEmpty(entryMRItem.getId()) && !TextUtils.isEmpty(entryMRItem.getOrginalFilename())){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Posted so that mResult is read on the main thread, after result
						// callbacks already queued there.
						entryMRItem.setAudioText(TextUtils.isEmpty(mResult) ? "" : mResult);
					}
				});
				File pcmFile = new File(entryMRItem.getOrginalFilename());
				if (pcmFile.exists()){
					// Audio of a session not marked persist is deleted and nothing is saved.
					if (!entryMRItem.isPersist()){
						pcmFile.delete();
					}else{
						startLoadingAnim();
						byte[] data = null;
						byte[] pcmdata = IOUtil.readFromFile(pcmFile);
						data = AppUtil.transform2Mp3(pcmdata);
						// The PCM file is deleted whether or not conversion succeeds. A failed
						// conversion hides the mask and ends without saving.
						if (data == null){
							stopLoadingAnim();
							pcmFile.delete();
						}else{
							pcmFile.delete();
							File mp3File = new File(FileUtil.createExternalFilePath("medical_record/voice", entryMRItem.getId() + ".mp3"));
							IOUtil.WriteData(data, mp3File);
							entryMRItem.setAudioUri("file://" + mp3File.getAbsolutePath());
							long duration = 0;
							// 16000 samples per second
							long sgDuration = samplecount / 16000L;
							if (sgDuration <= 0) {
								duration = 0L;
							} else if (sgDuration <= 60L) {
								duration = sgDuration - 1L;
							} else {
								duration = sgDuration;
							}

							entryMRItem.setAudioDuration(duration);
							final byte[] mp3data = data;
							isFinished = false;
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// If the activity is gone by the time this runs, the local MP3
									// is deleted and no upload starts. Otherwise any earlier
									// upload is marked stopped and the raw MP3 bytes are posted.
									if (isDestroyed()){
										isPersisting = false;
										if (!TextUtils.isEmpty(entryMRItem.getAudioUri()) && entryMRItem.getAudioUri().startsWith("file://")){
											FileUtil.deleteFileByUri(entryMRItem.getAudioUri());
										}
									}else{
										if (uploadTask != null){
											uploadTask.setStopped(true);
										}
										uploadTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(VoiceAIActivity.this),AppUtil.getTcmUrl("yun_file_upload", "&content_type=binary&file_suffix=mp3&binary_type=MsgSound"),false, AsyncNetWorkTask.POST, UPLOAD_REQUEST);
										uploadTask.setPostData(mp3data);
										uploadTask.execute();
									}
								}
							});
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (isFinished){
			isPersisting = false;
		}
	}
	
	/**
	 * On an "ok" reply with a non-empty url, the local MP3 is deleted and the item points to the
	 * url; in every other case it keeps its local file URI. Items not marked persist, or lacking
	 * an id or audio URI, return early and are not saved.
	 */
	private void persistAudioUri(EntryMRItem entryMRItem, JsonObject jo) {
		if (entryMRItem == null || !entryMRItem.isPersist() || TextUtils.isEmpty(entryMRItem.getId())
				|| TextUtils.isEmpty(entryMRItem.getAudioUri())){
			return;
		}
		if (jo != null){
			String code = DefaultGsonUtil.getAsString(jo, "code", null);
			if ("ok".equals(code)){
				String url = DefaultGsonUtil.getAsString(jo, "url", null);
				if (!TextUtils.isEmpty(url)){
					File orginalfile = new File(URI.create(entryMRItem.getAudioUri()));
					if (orginalfile.exists()){
						orginalfile.delete();
					}
					entryMRItem.setAudioUri(url);
				}
			}
		}
		saveEntryMRItem(entryMRItem);
	}
	
	/**
	 * Joins the non-empty parts with a full-width comma; for example, an empty name, sex "男" and
	 * age "30岁" give "男，30岁".
	 */
	private String geneatePatientInfo(String name,String sex,String age){
		StringBuilder sb = new StringBuilder();
		int count = 0;
		if (name != null && !"".equals(name)){
			sb.append(name);
			count++;
		}
		if (sex != null && !"".equals(sex)){
			if (count > 0){
				sb.append("，");
			}
			sb.append(sex);
			count++;
		}
		if (age != null && !"".equals(age)){
			if (count > 0){
				sb.append("，");
			}
			sb.append(age);
			count++;
		}
		return sb.toString();
	}
	
	/**
	 * Posted because it is called from onEnd's thread; it is skipped once the activity is
	 * destroyed.
	 */
	private void startLoadingAnim(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!isDestroyed()){
					mMask.setVisibility(View.VISIBLE);
					animationDrawable.start();
				}
			}
		});
	}
	
	/**
	 * Also posted, so it runs after any start request already queued on the handler.
	 */
	private void stopLoadingAnim(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mMask.setVisibility(View.GONE);
				animationDrawable.stop();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobClickAgentUtil.onPause(getApplicationContext());
	}
	
	@Override
	public void dialogCallback(int requestCode, Object object) {
		// The dialog passes a Boolean: true leaves the screen, false resumes dictation through
		// startListening; null does nothing.
		if(object != null){
			boolean result = (Boolean)object;
			if(result){
				finishWithAnimation(0, R.anim.bottom_out);
			}
			else{
				startListening();
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeback = false;
		// Back while recording pauses and shows the exit dialog instead of reaching super. While
		// an upload or save is pending, back is not passed on, so the screen stays open until the
		// save event closes it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
            if (isRecording){
				pauseListening();
				if(!extDialog.isShowing())
					extDialog.show();
			}
			else{
				if(!isPersisting)
				isKeyCodeback = super.onKeyDown(keyCode, event);
			}
		}
		else{
			isKeyCodeback = super.onKeyDown(keyCode, event);
		}
		return isKeyCodeback;
	}

	/**
	 * Clears the voice text and every field so a new session starts blank.
	 */
	private void refreshAnalysisViews(){
		mVoiceText.setText("");
		mPatientInfoText.setText("");
		mDiseaseText.setText("");
        mDateInfoText.setText("");
        mJudgeText.setText("");
        mShowText.setText("");
        mHerbsText.setText("");
	}
	
	private void vibrate(){
		if (mVibrator != null){
			// Gives 100 ms of haptic feedback when recording starts.
			mVibrator.vibrate(100);
		}
	}
	
}
