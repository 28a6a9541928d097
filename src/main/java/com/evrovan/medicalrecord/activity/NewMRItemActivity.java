/*
 * Edits a single medical case record (the inherited entryMRItem). It covers patient details, a
 * disease field with server suggestions, judge text, visit type and date, a herb list,
 * prescription photos, a mixed text-and-image "showing" section and playback of the record's audio
 * through a bound MediaPlayService. Edits call update(), which marks the save button selected only
 * after isPrepared is true, so text filled in by code never counts as a user change. Saving copies
 * the widget values back into the record and hands it to the superclass. A request code
 * (CODE_SHOWING or CODE_PRESCRIPTION) travels with each picked image and selects the section that
 * onImageUpload, onImageDelete and onImageUpdate change. onEventMainThread handlers take playback
 * progress, focus and layout-size events and update the audio controls and the showing toolbar.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BaseAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.callback.VoiceRecordCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dialog.DatePickerDialog;
import com.evrovan.medicalrecord.dialog.DeleteDialog;
import com.evrovan.medicalrecord.dialog.SelectImgDialog;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.dialog.VoiceDialog;
import com.evrovan.medicalrecord.imageuploader.EntryItemShowing;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDataChangedEvent;
import com.evrovan.medicalrecord.message.MRLayoutSizeChangedEvent;
import com.evrovan.medicalrecord.message.MRShowingFocusChangeEvent;
import com.evrovan.medicalrecord.message.MRShowingTextChangeEvent;
import com.evrovan.medicalrecord.message.MediaPlayEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.model.InputHerb;
import com.evrovan.medicalrecord.model.MRShowingItem;
import com.evrovan.medicalrecord.model.PlayAudioItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.CustomListPopUpWindow;
import com.evrovan.medicalrecord.widgets.ModelLinearLayout;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.ImagePickerActivity;
import com.evrovan.medicinelib.datepicker.material.CalendarDay;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;
import com.evrovan.medicinelib.widgets.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the listener for its own views, dialogs, share and voice results, and network replies.
 * The state it reads and writes, entryMRItem and from, is inherited.
 */
public class NewMRItemActivity extends AbstractMRItemActivity implements ResponseCallBack, View.OnClickListener,
		DialogCallback, ShareCallback,VoiceRecordCallback{

	public static final String TAG = "NewMRItemActivity";
	/**
	 * The request codes reach dialogs, started activities and image callbacks on separate
	 * channels. CODE_FOLDER and DISEASE_REQUEST are both 0 without clashing, because one is an
	 * activity result code and the other a network request code.
	 */
	public static final int CODE_FOLDER = 0;
	/**
	 * Marks images for the showing section. The image picker, the image browser and the image
	 * callbacks compare against it.
	 */
	public static final int CODE_SHOWING = 1;
	public static final int CODE_PRESCRIPTION_DIALOG = 2;
	public static final int CODE_PRESCRIPTION = 3;
	public static final int CODE_EDIT_PRESCRIPTION = 4;
	public static final int CODE_PRESCRIPTION_TEXT = 5;
	public static final int CODE_DATE_PICKER = 6;
	public static final int CODE_DELETE = 7;
	public static final int CODE_VOICE = 8;
	public static final String TAGNAME = "医案详情";
	public static final int DISEASE_REQUEST = 0;

	private View mBack, mSaveBtn, mTopBar, mMoreBtn;
	private EditText mPatientName, mMRDisease, mMRJudge, mPatientAge;
	private TextView mMRBagTitle;
	private TextView mPatientGender, mDate, mDiagnosis;
	private View mPatientGenderContainer, mDiagnosisContainer;
	private View mPrescSearchImg;
	private ImageView mAddPrescImage;
	private FlowLayout mPrescFlowLayout;
	private LinearLayout mPrescImages;
	private ModelLinearLayout showingContainer;
	private PopupWindow mGenderPop, mDiagnosisPop, mMorePop;
	private ArrayList<MRShowingItem> showingItems;
	private BaseAdapter baseAdapter;
	private MediaPlayService mediaPlayService;
	private ImageView mAudioPlay;
	private TextView mAudioDuration;
	private SeekBar mAudioSeekBar;
	private View mAudioPlayView, mMRBagBtn;
	/**
	 * The first tap on play must load the track with play(). Later taps only toggle between pause
	 * and start, using the play button's selected state.
	 */
	private boolean firstPlay = true;

	private ShareDialog mShareDialog;
	private DeleteDialog mDeleteDialog;
	private SelectImgDialog mSelectImgDialog;
	private DatePickerDialog mDatePickerDialog;
	private VoiceDialog mVoiceDialog;
	private ArrayList<String> diseases;
	private CustomListPopUpWindow mPopDisease;
	private ArrayAdapter<String> diseaseAdapter;
	private AsyncNetWorkTask task;
	private ServiceConnection conn;
	/**
	 * Stays false while fields are filled by code, in init and drawMRItem. While false, update()
	 * does nothing and the disease watcher sends no suggestion request.
	 */
	private boolean isPrepared;
	private InputMethodManager imm;

	private View mShowingBarContainer, mShowingAlbum, mShowingCamera,mShowingVoice;
	/**
	 * Set by MRShowingFocusChangeEvent. mFocusedEditText is the showing text field that voice
	 * input writes into.
	 */
	private boolean mShowingHasFocus;
	private EditText mFocusedEditText;
	/**
	 * The caret position and the text on each side of it, saved when voice input starts. Each
	 * partial result is placed between them.
	 */
	private int mSelection;
	private String mLeftText, mRightText;

	private View mPrescSearchBar;
	private View mPrescSearchTxt;

	/**
	 * Shared by the name, age and judge fields: any keystroke marks the record as having unsaved
	 * changes.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			update();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_mr_item);
		initContent();
	}

	@Override
	protected void init() {
		// Cleared first, so the setup below cannot select the save button or start disease
		// lookups.
		isPrepared = false;

		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);

		mSaveBtn = findViewById(R.id.btn_save);
		mSaveBtn.setOnClickListener(this);

		mTopBar = findViewById(R.id.top_bar);

		mMoreBtn = findViewById(R.id.btn_more);
		mMoreBtn.setOnClickListener(this);

		mDeleteDialog = new DeleteDialog(this, this, CODE_DELETE, R.layout.mr_delete_dialog);
		mShareDialog = new ShareDialog(this, this);
		mVoiceDialog = new VoiceDialog(this, this, CODE_VOICE,this);

		View moreView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.new_mr_item_more, null, false);
		Button shareBtn = (Button) moreView.findViewById(R.id.new_mr_share);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The share link is built from the record id, so sharing needs a record that
				// already has an id.
				mShareDialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/share", "&id=" + entryMRItem.getId()));
				mShareDialog.setImg("http://img.cdn.example/app/share_icon.jpg");
				mShareDialog.setTitle("分享医案");
				mShareDialog.setContent(generateShareContent());
				mShareDialog.show();
			}
		});
		Button deleteBtn = (Button) moreView.findViewById(R.id.new_mr_delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDeleteDialog.show();
				mMorePop.dismiss();
			}
		});

		// Width is 85dp. The final true makes the popup focusable, which, together with the
		// transparent background, lets a tap outside close it.
		mMorePop = new PopupWindow(moreView, DeviceUtil.dip2px(85), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mMorePop.setOutsideTouchable(true);
		mMorePop.setTouchable(true);
		// 需要设置一下此参数，点击外边可消失
		mMorePop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mMorePop.update();


		// Order matters here. initPopDiagnosis creates mDatePickerDialog, which the new-record
		// branch below uses, and initBag starts the service binding early, so the player is likely
		// ready before the first tap.
		initBag();
		initDisease();
		initJudge();
		initPresc();
		initAudio();
		initPatient();
		initPopGender();
		initPopDiagnosis();
		initShowing();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		isPrepared = true;

		// An existing record gets the more menu (share and delete). A new record gets the current
		// time as its judge time; the pattern shows year, month and day followed by the weekday
		// name in the default locale.
		if (from == FROMEDIT) {
			mMoreBtn.setVisibility(View.VISIBLE);


		} else if(entryMRItem !=null ){
			entryMRItem.setJudgeTime(new Date().getTime());
			String dateString = new SimpleDateFormat("yyyy年MM月dd日 EEEE").format(new Date(entryMRItem.getJudgeTime()));
			mDate.setText(dateString);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(entryMRItem.getJudgeTime()));
			mDatePickerDialog.setCurrentCalendar(calendar);
		}
	}

	private void initPatient() {
		mPatientName = (EditText) findViewById(R.id.patient_name);
		mPatientName.addTextChangedListener(mTextWatcher);

		mPatientAge = (EditText) findViewById(R.id.patient_age);
		mPatientAge.addTextChangedListener(mTextWatcher);

		mPatientGenderContainer = findViewById(R.id.patient_gender_container);
		mPatientGender = (TextView) findViewById(R.id.patient_gender);
		mPatientGender.setOnClickListener(this);

	}

	private void initAudio() {
		mAudioPlayView = findViewById(R.id.audio_container);
		mAudioPlay = (ImageView) findViewById(R.id.audio_play);
		mAudioDuration = (TextView) findViewById(R.id.audio_play_duration);
		mAudioSeekBar = (SeekBar) findViewById(R.id.play_seek_bar);
		mAudioSeekBar.setProgress(0);
	}

	private void initBag() {
		mMRBagBtn = findViewById(R.id.mr_bag_container);
		mMRBagBtn.setOnClickListener(this);
		mMRBagTitle = (TextView) findViewById(R.id.mr_bag_title);

		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				MediaPlayService.MedialPlayBinder binder = (MediaPlayService.MedialPlayBinder) service;
				mediaPlayService = binder.getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mediaPlayService = null;
			}
		};
		// Binding is asynchronous: mediaPlayService stays null until onServiceConnected runs, so
		// every audio helper checks it for null.
		bindService(new Intent(getApplicationContext(), MediaPlayService.class), conn, Context.BIND_AUTO_CREATE);
	}

	private void initDisease() {
		mMRDisease = (EditText) findViewById(R.id.mr_disease);
		// Each change cancels the previous suggestion task before starting a new one, so a late
		// reply for old text is stopped. The selected flag marks text that came from picking a
		// suggestion: that change is consumed without a lookup and the flag is cleared, so the
		// next typed change queries again.
		mMRDisease.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence keyword, int start, int before, int count) {
				update();
				if (task != null) {
					task.setStopped(true);
				}
				if (!TextUtils.isEmpty(keyword) && isPrepared) {
					if (mMRDisease.isSelected()) {
						mMRDisease.setSelected(false);
					} else {
						task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(NewMRItemActivity.this),
								AppUtil.getSuggUrl("zyb_disease_to_office", keyword.toString()), false,
								AsyncNetWorkTask.GET, DISEASE_REQUEST);
						task.execute();
					}
				} else if (mPopDisease != null && mPopDisease.isShowing()) {
					mPopDisease.dismiss();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence keyword, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		mPopDisease = new CustomListPopUpWindow(this);
		diseases = new ArrayList<String>();
		diseaseAdapter = new ArrayAdapter<String>(this, R.layout.simple_item_text, diseases);

		mPopDisease.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		mPopDisease.setHeight(DeviceUtil.dip2px(105));
		mPopDisease.setAnchorView(mMRDisease);
		// The popup takes no keyboard focus and is non-modal, so the user keeps typing in the
		// disease field while suggestions show.
		mPopDisease.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		mPopDisease.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mPopDisease.setModal(false);
		mPopDisease.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopDisease.setAdapter(diseaseAdapter);
		mPopDisease.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The check keeps a tap from reading past the list when the list was just replaced
				// by a newer reply.
				if (position < diseases.size()) {
					mMRDisease.setSelected(true);
					mMRDisease.setText(diseases.get(position));
					// Moves the caret to the end of the picked suggestion.
					mMRDisease.setSelection(diseases.get(position).length());
					mPopDisease.dismiss();
				}
			}
		});
	}

	private void initJudge() {
		mMRJudge = (EditText) findViewById(R.id.mr_judge);
		mMRJudge.addTextChangedListener(mTextWatcher);
	}

	private void initPresc() {

		mPrescSearchBar = findViewById(R.id.presc_search_bar);
		mPrescSearchBar.setOnClickListener(this);

		mPrescSearchImg = findViewById(R.id.presc_search_img);
		mPrescSearchTxt = findViewById(R.id.presc_search_txt);
		mPrescFlowLayout = (FlowLayout) findViewById(R.id.presc_items);
		mPrescFlowLayout.setOnClickListener(this);
		// Starts with the placeholder chip until showHerbs draws real herbs.
		refreshPrescFlowLayout();

		mPrescImages = (LinearLayout) findViewById(R.id.pres_imgs);
		// The add button is created once. setPrescriptionPic removes it with the other views and
		// puts it back as the last child on every rebuild.
		mAddPrescImage = new ImageView(getApplicationContext());
		mAddPrescImage.setImageResource(R.drawable.medical_add);
		inflatePrescImage(mAddPrescImage);
		mAddPrescImage.setOnClickListener(this);
		mPrescImages.addView(mAddPrescImage);

		mSelectImgDialog = new SelectImgDialog(this, this, CODE_PRESCRIPTION_DIALOG);
	}

	private void initShowing() {
		showingContainer = (ModelLinearLayout) findViewById(R.id.showing_container);
		showingItems = new ArrayList<MRShowingItem>();
		baseAdapter = new BaseAdapter(showingItems);
		showingContainer.setAdapter(baseAdapter);
		// Builds the URL list in child order and finds the tapped image's position among image
		// children only. Example: children [text, image A, text, image B]; tapping B gives index
		// 1. offset also counts images whose URL is null, which are left out of the list.
		showingContainer.setOnItemClickListener(new ModelLinearLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int position, View item) {
				ArrayList<String> urls = new ArrayList<String>();
				int index = 0, offset = 0;
				final int len = showingContainer.getChildCount();
				for (int i = 0; i < len; i++) {
					View child = showingContainer.getChildAt(i);
					if (child instanceof NetWorkImageView) {
						if (item == child) {
							index = offset;
						}
						if (null != ((NetWorkImageView) child).getUrl()) {
							urls.add(((NetWorkImageView) child).getUrl());
						}
						offset++;
					}
				}
				showBigImage(urls, index, CODE_SHOWING);
			}
		});

		mShowingBarContainer = findViewById(R.id.showing_bar_container);
		mShowingAlbum = findViewById(R.id.showing_album);
		mShowingAlbum.setOnClickListener(this);
		mShowingCamera = findViewById(R.id.showing_camera);
		mShowingCamera.setOnClickListener(this);
		mShowingVoice = findViewById(R.id.showing_voice);
		mShowingVoice.setOnClickListener(this);
	}

	private void initPopGender() {
		View mGenderContent = LayoutInflater.from(this).inflate(R.layout.gender_items, null);
		Button female = (Button) mGenderContent.findViewById(R.id.female);
		female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sex codes used across the class: 0 is female, 1 is male, and -1 means unset
				// (shown blank and written back when the gender label is empty).
				mPatientGender.setText("女");
				if (entryMRItem != null) {
					entryMRItem.setSex(0);
				}
				update();
				mGenderPop.dismiss();
			}
		});
		Button male = (Button) mGenderContent.findViewById(R.id.male);
		male.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPatientGender.setText("男");
				if (entryMRItem != null) {
					entryMRItem.setSex(1);
				}
				update();
				mGenderPop.dismiss();
			}
		});
		mGenderPop = new PopupWindow(mGenderContent, DeviceUtil.dip2px(85),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mGenderPop.setOutsideTouchable(true);
		mGenderPop.setTouchable(true);
		// 需要设置一下此参数，点击外边可消失
		mGenderPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mGenderPop.update();
	}

	private void initPopDiagnosis() {

		// The date picker reports back through dialogCallback with CODE_DATE_PICKER.
		mDatePickerDialog = new DatePickerDialog(this, CODE_DATE_PICKER, this);

		mDate = (TextView) findViewById(R.id.date);
		mDate.setOnClickListener(this);

		mDiagnosis = (TextView) findViewById(R.id.diagnosis);
		mDiagnosis.setOnClickListener(this);

		View mDiagnosisContent = LayoutInflater.from(this).inflate(R.layout.diagnosis_items, null);
		Button firstDiagnosis = (Button) mDiagnosisContent.findViewById(R.id.first_diagnosis);
		firstDiagnosis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDiagnosis.setText("初诊");
				if (entryMRItem != null) {
					// subSequent 0 is a first visit and 1 is a follow-up. drawMRItem treats any
					// value up to 0 as a first visit.
					entryMRItem.setSubSequent(0);
				}
				update();
				mDiagnosisPop.dismiss();
			}
		});
		Button secondDiagnosis = (Button) mDiagnosisContent.findViewById(R.id.second_diagnosis);
		secondDiagnosis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDiagnosis.setText("复诊");
				if (entryMRItem != null) {
					entryMRItem.setSubSequent(1);
				}
				update();
				mDiagnosisPop.dismiss();
			}
		});

		mDiagnosisContainer = findViewById(R.id.diagnosis_container);
		mDiagnosisPop = new PopupWindow(mDiagnosisContent, DeviceUtil.dip2px(85),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mDiagnosisPop.setOutsideTouchable(true);
		mDiagnosisPop.setTouchable(true);
		// 需要设置一下此参数，点击外边可消失
		mDiagnosisPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDiagnosisPop.update();
	}

	@Override
	protected void onPostEntryMRItemDataChanged(EntryMRItemDataChangedEvent dataChangedEvent) {
		hideSoftInput();
		if (dataChangedEvent != null) {
			if (dataChangedEvent.getEventType() == DataChangedEvent.UPDATE) {
				if (from == FROMADD) {
					from = FROMEDIT;
				}
				mMoreBtn.setVisibility(View.VISIBLE);
				mSaveBtn.setSelected(false);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void drawMRItem(EntryMRItem entryMRItem) {
		// Filling the widgets with setText would otherwise fire the watchers; isPrepared is set
		// back to true at the end. The name, judge and disease values must be non-null, because
		// their lengths are read to place the caret.
		isPrepared = false;
		mMRBagTitle.setText(entryMRItem.getBagName());
		mPatientName.setText(entryMRItem.getName());
		mPatientName.setSelection(entryMRItem.getName().length());
		mPatientGender.setText(entryMRItem.getSex() == -1 ? "" : (entryMRItem.getSex() == 0 ? "女" : "男"));
		mDiagnosis.setText(entryMRItem.getSubSequent() <= 0 ? "初诊" : "复诊");
		mMRJudge.setText(entryMRItem.getJudge());
		mMRJudge.setSelection(entryMRItem.getJudge().length());
		mMRDisease.setText(entryMRItem.getDisease());
		mMRDisease.setSelection(entryMRItem.getDisease().length());
		// An age of 0 or less, including the unset value -1, leaves the age field empty.
		if (entryMRItem.getAge() > 0) {
			String showAge = String.valueOf(entryMRItem.getAge());
			mPatientAge.setText(showAge);
			mPatientAge.setSelection(showAge.length());
		}
		String dateString = new SimpleDateFormat("yyyy年MM月dd日 EEEE").format(new Date(entryMRItem.getJudgeTime()));
		mDate.setText(dateString);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(entryMRItem.getJudgeTime()));
		mDatePickerDialog.setCurrentCalendar(calendar);
		showMRShowing();
		showAudioPlay();
		showHerbs();
		setPrescriptionPic();

		isPrepared = true;
	}

	@Override
	protected void onImageUpload(ArrayList<String> img, int code) {
		if (code == CODE_SHOWING) {
			if (entryMRItem == null || img.size() == 0) {
				return;
			}
			// Every returned URL is added to the record's list, but only img.get(0) is placed into
			// the showing layout below.
			entryMRItem.getImgUrls().addAll(img);

			boolean isFocused = false;

			// item types: 0 = text, 1 = image
			showingItems.clear();
			// Rebuilds the items from the live child views, so text typed since the last draw is
			// kept. Empty text fields are dropped, except the focused one, where the new image
			// goes.
			final int len = showingContainer.getChildCount();
			for (int i = 0; i < len; i++) {
				View child = showingContainer.getChildAt(i);
				if (child instanceof EditText) {
					EditText editText = (EditText) child;
					String content = editText.getText().toString();
					if (editText.isFocused()) {
						isFocused = true;
						if ("".equals(content)) {
							showingItems.add(new MRShowingItem(1, img.get(0)));
						} else {
							// The focused text is split at the caret around the new image.
							// Example: "abcdef" with the caret at 2 gives "ab", image, "cdef";
							// caret at 0 gives image, "abcdef"; caret at 6 gives "abcdef", image.
							int pos = editText.getSelectionStart();
							if (content.length() > pos) {
								if (pos > 0) {
									showingItems.add(
											new MRShowingItem(0, content.substring(0, pos)));
								}
								showingItems.add(new MRShowingItem(1, img.get(0)));
								showingItems.add(new MRShowingItem(0,
										content.substring(pos, content.length())));
							} else {
								showingItems.add(new MRShowingItem(0, content));
								showingItems.add(new MRShowingItem(1, img.get(0)));
							}
						}
					} else if (!"".equals(content)) {
						showingItems.add(new MRShowingItem(0, content));
					}
				} else if (child instanceof NetWorkImageView) {
					NetWorkImageView netWorkImageView = (NetWorkImageView) child;
					String url = netWorkImageView.getUrl();
					if (url != null) {
						showingItems.add(new MRShowingItem(1, url));
					}
				}
			}
			// With no focused text field, the image is appended at the end.
			if (!isFocused) {
				showingItems.add(new MRShowingItem(1, img.get(0)));
			}
			baseAdapter.notifyDataSetChanged();
		} else if (code == CODE_PRESCRIPTION) {
			if (entryMRItem == null) {
				return;
			}
			// Only the first returned URL is added to the prescription photos.
			entryMRItem.getPrescriptionImgs().add(img.get(0));
			setPrescriptionPic();
		}
		update();
	}

	@Override
	protected void onImageDelete(String url, int code) {
		if (code == CODE_SHOWING) {

			if (entryMRItem == null) {
				return;
			}
			// The rebuild drops every image view whose URL equals the deleted one. Text blocks
			// that become neighbours are joined with a newline. Example: "a", image X, "b" with X
			// deleted gives one text "a\nb".
			entryMRItem.getImgUrls().remove(url);

			int i = 0;
			showingItems.clear();
			final int len = showingContainer.getChildCount();
			for (; i < len; i++) {
				View child = showingContainer.getChildAt(i);
				if (child instanceof NetWorkImageView) {
					NetWorkImageView netWorkImageView = (NetWorkImageView) child;
					if (!url.equals(netWorkImageView.getUrl())) {
						showingItems.add(new MRShowingItem(1, netWorkImageView.getUrl()));
					}
				} else if (child instanceof EditText) {
					EditText editText = (EditText) child;
					String content = editText.getText().toString();
					if (!"".equals(content)) {
						if ((showingItems.size() > 0)
								&& (showingItems.get(showingItems.size() - 1).getType() == 0)) {
							showingItems.get(showingItems.size() - 1)
									.setContent(showingItems.get(showingItems.size() - 1).getContent() + "\n" + content);
						} else {
							showingItems.add(new MRShowingItem(0, content));
						}
					}
				}
			}
			baseAdapter.notifyDataSetChanged();
		} else if (code == CODE_PRESCRIPTION) {
			if (entryMRItem == null) {
				return;
			}
			entryMRItem.getPrescriptionImgs().remove(url);
			setPrescriptionPic();
		}
		update();
	}

	@Override
	protected void onImageUpdate(HashMap<String, String> temp2realMap) {
		if (null != entryMRItem) {

			ArrayList<String> showImages = entryMRItem.getImgUrls();
			if (showImages != null && showImages.size() > 0) {
				boolean isUpdate = false;
				int len = showImages.size();
				for (int i = 0; i < len; i++) {
					String url = showImages.get(i);
					if (temp2realMap.containsKey(url)) {
						showImages.set(i, temp2realMap.get(url));
						isUpdate = true;
					}
				}
			}

			if (showingItems.size() > 0) {
				boolean isUpdate = false;
				int len = showingItems.size();
				for (int i = 0; i < len; i++) {
					MRShowingItem item = showingItems.get(i);
					if (item.getType() == 1 && temp2realMap.containsKey(item.getContent())) {
						item.setContent(temp2realMap.get(item.getContent()));
						isUpdate = true;
					}
				}
				if (isUpdate) {
					baseAdapter.notifyDataSetChanged();
					update();
				}
			}

			ArrayList<String> prescrptionImages = entryMRItem.getPrescriptionImgs();
			if (prescrptionImages != null && prescrptionImages.size() > 0) {
				boolean isUpdate = false;
				int len = prescrptionImages.size();
				for (int i = 0; i < len; i++) {
					String url = prescrptionImages.get(i);
					if (temp2realMap.containsKey(url)) {
						prescrptionImages.set(i, temp2realMap.get(url));
						isUpdate = true;
					}
				}
				if (isUpdate) {
					setPrescriptionPic();
					update();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			finish();
		} else if (v == mMRBagBtn) {
			gotoMRBag();
		} else if (v == mAddPrescImage) {
			mSelectImgDialog.show();
		} else if (v == mSaveBtn) {
			// A save click does nothing unless the button is selected, that is, unless there are
			// unsaved changes.
			if (mSaveBtn.isSelected()) {
				saveEntryMRItem(entryMRItem);
			}
		} else if (v == mPatientGender) {
			if (!mGenderPop.isShowing()) {
				mGenderPop.showAsDropDown(mPatientGenderContainer);
			}
		} else if (v == mDiagnosis) {
			if (!mDiagnosisPop.isShowing()) {
				mDiagnosisPop.showAsDropDown(mDiagnosisContainer);
			}
		} else if (v == mShowingAlbum) {
			if (entryMRItem != null) {
				// The showing section is capped at 9 images; at 9 or more a toast is shown instead
				// of opening the picker.
				if (entryMRItem.getImgUrls().size() >= 9) {
					Toast.makeText(getApplicationContext(), "最多只能添加9张图片", Toast.LENGTH_SHORT).show();
				} else {
					hideSoftInput();
					// source 0: album
					getImage(ImagePickerActivity.CODE_ALBUM, CODE_SHOWING);
				}
			}
		} else if (v == mShowingCamera) {
			if (entryMRItem != null) {
				if (entryMRItem.getImgUrls().size() >= 9) {
					Toast.makeText(getApplicationContext(), "最多只能添加9张图片", Toast.LENGTH_SHORT).show();
				} else {
					hideSoftInput();
					// source 1: camera
					getImage(ImagePickerActivity.CODE_CAMERA, CODE_SHOWING);
				}
			}
		} else if (v == mShowingVoice) {
			// Voice input needs an active network connection; without one only a toast is shown.
			if (!isConnected()) {
				Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_SHORT).show();
			} else if(!mVoiceDialog.isShowing()){
				mVoiceDialog.show();
			}
		} else if (v == mDate) {
			if (!mDatePickerDialog.isShowing()) {
				mDatePickerDialog.show();
			}
		} else if (v == mPrescFlowLayout) {
			editPrescription();
		} else if (v == mMoreBtn) {
			mMorePop.showAsDropDown(mMoreBtn);
		} else if (v == mPrescSearchBar && null != entryMRItem) {
			Intent i = new Intent(this,ShiFangFormActivity.class);
			i.putExtra("prescriptionData", AppUtil.toJson(entryMRItem.getHerbs()));
			startActivity(i);
		}
	}

	private void gotoMRBag() {
		MobClickAgentUtil.onEvent(NewMRItemActivity.this, "item_mrfolder");
		if (null != entryMRItem) {
			Intent intent = new Intent(this, MRSPendingSelectActivity.class);
			intent.putExtra("bagId", entryMRItem.getBagId());
			// The chosen folder comes back in onActivityResult under CODE_FOLDER.
			startActivityForResult(intent, CODE_FOLDER);

			UigsUtil.pbUigsClickLog("mr","NewMRItemActivity", TAGNAME,"mrbags", "医案夹", "",
					"MRSPendingSelectActivity", null);
		}
	}

	private void inflatePrescImage(ImageView imageView) {
		// Sets a 62.5dp square for prescription thumbnails and the add button.
		LayoutParams l = new LayoutParams(DeviceUtil.dip2px(62.5F), DeviceUtil.dip2px(62.5F));
		imageView.setLayoutParams(l);
	}

	private NetWorkImageView getPrescImageByUri(String uri, final int offset) {
		NetWorkImageView imageView = new NetWorkImageView(getApplicationContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setSquare(true);
		imageView.setUrl(uri);
		inflatePrescImage(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// offset is fixed when the view is built, so the browser opens at this photo's
				// position in the prescription list.
				showBigImage(entryMRItem.getPrescriptionImgs(), offset, CODE_PRESCRIPTION);
			}
		});
		return imageView;
	}

	private void update() {
		if (isPrepared) {
			// A selected save button is the unsaved-changes flag. onPostEntryMRItemDataChanged
			// clears it after a save.
			mSaveBtn.setSelected(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideSoftInput();
		MobClickAgentUtil.onPause(this);
	}

	protected void hideSoftInput() {
		// imm is null until init has finished, so calls made before then are skipped.
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Rebuilds the row, also for an empty list: one thumbnail per URL in order, then the add
	 * button last.
	 */
	private void setPrescriptionPic() {
		if (null != this.entryMRItem && null != this.entryMRItem.getPrescriptionImgs()) {
			mPrescImages.removeAllViews();

			int offset = 0;
			for (String uri : this.entryMRItem.getPrescriptionImgs()) {
				ImageView image = getPrescImageByUri(uri, offset);
				mPrescImages.addView(image);
				// The cast works only after addView: LinearLayout swaps the plain LayoutParams set
				// by inflatePrescImage for its own margin-capable type. The right margin is 15dp.
				MarginLayoutParams parm = (MarginLayoutParams) image.getLayoutParams();
				parm.rightMargin = DeviceUtil.dip2px(15);
				image.setLayoutParams(parm);
				offset++;
			}
			mPrescImages.addView(mAddPrescImage);
		}
	}

	private void showHerbs() {
		if (entryMRItem != null) {
			if (entryMRItem.getHerbs() != null && entryMRItem.getHerbs().size() > 0) {
				mPrescSearchImg.setVisibility(View.VISIBLE);
				mPrescSearchTxt.setVisibility(View.VISIBLE);
				mPrescFlowLayout.removeAllViews();
				if (!mPrescFlowLayout.isShown()) {
					mPrescFlowLayout.setVisibility(View.VISIBLE);
				}
				for (InputHerb herb : entryMRItem.getHerbs()) {
					TextView textView = (TextView) LayoutInflater.from(NewMRItemActivity.this).inflate(R.layout.herb,
							mPrescFlowLayout, false);
					String content;
					// Each chip shows "name num unit", for example "X 10g", or only the name when
					// the amount is 0 or less.
					if (herb.getNum() <= 0) {
						content = herb.getHerbName();
					} else {
						content = herb.getHerbName() + " " + herb.getNum() + herb.getUnit();
					}
					textView.setText(content);
					mPrescFlowLayout.addView(textView);
				}
			} else {
				// With no herbs, the search controls are hidden and the placeholder chip returns.
				mPrescSearchImg.setVisibility(View.GONE);
				mPrescSearchTxt.setVisibility(View.GONE);
				refreshPrescFlowLayout();
			}
		}
	}

	private void refreshPrescFlowLayout() {
		mPrescFlowLayout.removeAllViews();
		TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.herb, mPrescFlowLayout, false);
		// The placeholder chip is drawn in grey so it reads as a hint, not as a herb.
		textView.setTextColor(0xff666666);
		textView.setText("请输入药材");
		mPrescFlowLayout.addView(textView);
	}

	private void showAudioPlay() {
		if (null != entryMRItem && !TextUtils.isEmpty(entryMRItem.getId())
				&& !TextUtils.isEmpty(entryMRItem.getAudioUri()) && entryMRItem.getAudioDuration() != 0) {
			final String uri = entryMRItem.getAudioUri();
			if (!TextUtils.isEmpty(uri) && uri.startsWith("file://") && !FileUtil.isUriExists(uri)) {
				return;
			}
			if (mAudioPlayView != null) {
				mAudioPlayView.setVisibility(View.VISIBLE);
				mAudioPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mediaPlayService != null) {
							if (firstPlay) {
								firstPlay = false;
								playAudioItem();
							} else if (mAudioPlay.isSelected()) {
								pausePlay();
							} else {
								startPlay();
							}
						}
					}
				});
				mAudioDuration.setText(AppUtil.getDurationShow((int) entryMRItem.getAudioDuration()));
				// The seek bar's maximum is the audio duration, the same unit the service gets in
				// play() and seekTo().
				mAudioSeekBar.setMax((int) entryMRItem.getAudioDuration());
				mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Dragging the thumb pauses playback. Releasing it seeks to the new
						// position and resumes.
						if (seekBar.isPressed()) {
							pausePlay();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						pausePlay();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekTo(seekBar.getProgress());
						startPlay();
					}
				});
			}
		}
	}

	private void showMRShowing() {
		if (null != entryMRItem && entryMRItem.getShowingItems() != null) {
			showingItems.clear();
			showingItems.addAll(entryMRItem.getShowingItems());
			baseAdapter.notifyDataSetChanged();
		}
	}

	private void pausePlay() {
		// Every player call is wrapped the same way: any Throwable from the service is printed and
		// dropped, so a player error does not end the screen.
		try {
			if (mediaPlayService != null) {
				mediaPlayService.pause();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void startPlay() {
		try {
			if (mediaPlayService != null) {
				mediaPlayService.start();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void seekTo(int progress) {
		try {
			if (mediaPlayService != null) {
				mediaPlayService.seekTo(progress);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void playAudioItem() {
		try {
			if (mediaPlayService != null && null != entryMRItem && !TextUtils.isEmpty(entryMRItem.getId())) {
				// Starts at position 0 with item type 1. The MediaPlayEvent handler reacts only to
				// events of item type 1.
				mediaPlayService.play(new PlayAudioItem(entryMRItem.getId(), entryMRItem.getAudioUri(), 0,
						(int) entryMRItem.getAudioDuration(), 1));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the share text. Example: disease D, name "Li", sex 0, age 30 gives "病名：D\nL某，女，30岁，",
	 * then the summary and judge, then each herb followed by "，". One trailing "，" is removed at
	 * the end.
	 */
	private String generateShareContent() {
		String content = "";
		if (null != entryMRItem && entryMRItem.getDisease().length() > 0) {
			content += "病名：" + entryMRItem.getDisease() + "\n";
		}
		if (entryMRItem.getName().length() > 0) {
			content += entryMRItem.getName().charAt(0) + "某，";
		} else {
			content += "无名氏，";
		}
		if (entryMRItem.getSex() != -1) {
			content += (entryMRItem.getSex() == 0 ? "女" : "男") + "，";
		}
		if (entryMRItem.getAge() != -1) {
			content += entryMRItem.getAge() + "岁，";
		}

		content += entryMRItem.getShowSummary() + entryMRItem.getJudge();
		for (InputHerb herb : entryMRItem.getHerbs()) {
			if (herb.getNum() <= 0) {
				content = content + herb.getHerbName() + "，";
			} else {
				content = content + herb.getHerbName() + " " + herb.getNum() + herb.getUnit() + "，";
			}
		}

		if (content.endsWith("，")) {
			content = content.substring(0, content.length() - 1);
		}
		return content;
	}

	/**
	 * Serialises the showing views in child order. Text is copied as is, and each image becomes
	 * "<i>", where i is its child index, with i mapped to its URL. AppConfig.DEFAULTSPLIT is
	 * inserted wherever a child's class differs from the one before. Example: [text "a", image u]
	 * gives "a" + split + "<1>" with map {"1": u} and type 1. Only a first-child image with a null
	 * URL is skipped.
	 */
	private String generateShowContent() {
		HashMap<String, String> imgUrls = new HashMap<String, String>();
		// type 0: text only, 1: contains images
		int type = 0;
		StringBuilder builder = new StringBuilder();
		View lastChild = null;
		int len = showingContainer.getChildCount();
		for (int i = 0; i < len; i++) {
			View child = showingContainer.getChildAt(i);
			if (lastChild != null) {
				if (child.getClass() != lastChild.getClass()) {
					builder.append(AppConfig.DEFAULTSPLIT);
				}
				if (child instanceof EditText) {
					builder.append(((EditText) child).getText().toString());
				} else if (child instanceof NetWorkImageView) {
					builder.append("<" + i + ">");
					imgUrls.put(i + "", ((NetWorkImageView) child).getUrl());
				}
			} else {
				if (child instanceof EditText) {
					builder.append(((EditText) child).getText().toString());
				} else if (child instanceof NetWorkImageView) {
					if (((NetWorkImageView) child).getUrl() != null) {
						builder.append("<" + i + ">");
						imgUrls.put(i + "", ((NetWorkImageView) child).getUrl());
					}
				}
			}
			lastChild = child;
		}
		if (imgUrls.size() > 0) {
			type = 1;
		}
		EntryItemShowing entryItemShowing = new EntryItemShowing(builder.toString(), imgUrls, type);
		return AppUtil.toJson(entryItemShowing);
	}

	private void getImage(int type_src, int request_code) {
		Intent intent = new Intent(this, ImagePickerActivity.class);
		// request_code records which section, showing or prescription, the picked image is for.
		intent.putExtra("request_code", request_code);
		intent.putExtra("type_src", type_src);
		intent.putExtra("upload_url",
				AppUtil.getTcmUrl("yun_file_upload", "&content_type=binary&binary_type=MsgPic&file_suffix=jpg"));
		startActivity(intent);
	}

	@Override
	protected void saveEntryMRItem(EntryMRItem entryMRItem) {
		// Nothing is saved unless the record has a folder id.
		if (entryMRItem != null && null != entryMRItem.getBagId()) {
			entryMRItem.setName(mPatientName.getText().toString());
			if (mPatientGender.getText().length() == 0) {
				entryMRItem.setSex(-1);
			}
			entryMRItem.setDisease(mMRDisease.getText().toString());
			entryMRItem.setJudge(mMRJudge.getText().toString());
			String age = mPatientAge.getText() == null ? "" : mPatientAge.getText().toString();
			// An empty or non-numeric age, such as "abc", is stored as -1.
			if ("".equals(age)) {
				entryMRItem.setAge(-1);
			} else {
				try {
					int ageNum = Integer.parseInt(age);
					entryMRItem.setAge(ageNum);
				} catch (Throwable e) {
					entryMRItem.setAge(-1);
				}
			}
			String show = generateShowContent();
			entryMRItem.setShow(show);
			// The saved prescription combines the herb list and the prescription photo URLs.
			entryMRItem.setPrescription(EntryMRItem.createPrescritionContent(entryMRItem.getHerbs(),
					entryMRItem.getPrescriptionImgs()));
			super.saveEntryMRItem(entryMRItem);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVoiceDialog.dismiss();
		mVoiceDialog.recycle();
		// Stops this record's track (item type 1). The seek bar is reset to 0 after 100ms, and the
		// service is unbound.
		if (mediaPlayService != null && entryMRItem != null) {
			mediaPlayService.stop(entryMRItem.getId(), 1);
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAudioSeekBar != null) {
					mAudioSeekBar.setProgress(0);
				}
			}
		}, 100);
		if (conn != null) {
			unbindService(conn);
		}
	}

	@Override
	public void dialogCallback(int requestCode, Object content) {
		if (requestCode == CODE_PRESCRIPTION_DIALOG) {
			if (content == SelectImgDialog.CAMERA) {
				MobClickAgentUtil.onEvent(NewMRItemActivity.this, "item_prescription_camera");
				getImage(ImagePickerActivity.CODE_CAMERA, CODE_PRESCRIPTION);
				UigsUtil.pbUigsClickLog("mr","NewMRItemActivity", TAGNAME,"presc_camera", "处方拍照", "",
						"", null);
			} else if (content == SelectImgDialog.ALBUM) {
				MobClickAgentUtil.onEvent(NewMRItemActivity.this, "item_prescription_photo");
				getImage(ImagePickerActivity.CODE_ALBUM, CODE_PRESCRIPTION);
				UigsUtil.pbUigsClickLog("mr","NewMRItemActivity", TAGNAME,"presc_photo", "处方相册", "", "",
						null);
			}
		} else if (requestCode == CODE_DATE_PICKER) {
			if (content != null) {
				// The picked day becomes the record's judge time and the shown date, and the
				// record is marked changed.
				CalendarDay calendar = (CalendarDay) content;
				Date date = calendar.getDate();
				String dateString = new SimpleDateFormat("yyyy年MM月dd日 EEEE").format(date);
				mDate.setText(dateString);
				entryMRItem.setJudgeTime(date.getTime());
				update();
			}
		} else if (requestCode == CODE_DELETE) {
			if (null!=entryMRItem) {
				// The outcome comes back as a data-changed event, and onPostEntryMRItemDataChanged
				// closes the screen for any non-UPDATE event.
				delete(entryMRItem.getId(), entryMRItem.getUid());
				MobClickAgentUtil.onEvent(NewMRItemActivity.this, "item_delete");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The folder picker returns the chosen folder. Its id and name are copied into the record
		// and the title is updated.
		if (requestCode == CODE_FOLDER) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				EntryMRSItem entryMRSItem = (EntryMRSItem) data.getSerializableExtra("selectmrsitem");
				if (entryMRSItem != null && entryMRItem != null) {
					mMRBagTitle.setText(entryMRSItem.getName());
					entryMRItem.setBagId(entryMRSItem.getBagId());
					entryMRItem.setBagName(entryMRSItem.getName());
					update();
				}
			}
		} else if (requestCode == CODE_EDIT_PRESCRIPTION) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				String json = data.getStringExtra("herbs");
				if (json != null && null != entryMRItem) {
					ArrayList<InputHerb> herbs = EntryMRItem.jsonToHerbs(json);
					entryMRItem.getHerbs().clear();
					entryMRItem.getHerbs().addAll(herbs);
					showHerbs();
					update();
				}
			}
		} else if (requestCode == CODE_PRESCRIPTION_TEXT) {
			if (resultCode == Activity.RESULT_OK && null != data) {
				String json = data.getStringExtra("herbs");
				if (json != null && null != entryMRItem) {
					ArrayList<InputHerb> herbs = EntryMRItem.jsonToHerbs(json);
					entryMRItem.getHerbs().clear();
					entryMRItem.getHerbs().addAll(herbs);
					showHerbs();
					update();
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(MRShowingTextChangeEvent itemDrawEvent) {
		update();
	}

	/**
	 * Only events for item type 1 are handled. Type 3 resets the bar to 0 and shows the play
	 * state. Types 0 and 1 set progress and the playing (selected) state, and type 2 sets progress
	 * with the button unselected. Progress is capped at the bar's maximum: with a maximum of 60,
	 * 62 shows as 60.
	 */
	public void onEventMainThread(MediaPlayEvent event) {
		if (event != null && event.getAudioItem() != null) {
			PlayAudioItem playAudioItem = event.getAudioItem();
			if (playAudioItem.getAudioId() != null) {
				if (playAudioItem.getItemType() == 1) {
					int type = event.getType();
					if (type == 3) {
						mAudioSeekBar.setProgress(0);
						mAudioPlay.setSelected(false);
					} else if (type == 0) {
						mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress() > mAudioSeekBar.getMax()
								? mAudioSeekBar.getMax() : playAudioItem.getCurrentProgress());
						mAudioPlay.setSelected(true);
					} else if (type == 1) {
						mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress() > mAudioSeekBar.getMax()
								? mAudioSeekBar.getMax() : playAudioItem.getCurrentProgress());
						mAudioPlay.setSelected(true);
					} else if (type == 2) {
						mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress() > mAudioSeekBar.getMax()
								? mAudioSeekBar.getMax() : playAudioItem.getCurrentProgress());
						mAudioPlay.setSelected(false);
					}
				}
			}
		}
	}

	public void onEventMainThread(MRShowingFocusChangeEvent focusChangeEvent) {
		// The showing toolbar opens to 61.6dp while a showing text field has focus and collapses
		// to height 0 otherwise. The focused field is remembered as the target for voice input.
		if (focusChangeEvent.isHasFocus()) {
			mShowingHasFocus = true;
			LayoutParams layoutParams = mShowingBarContainer.getLayoutParams();
			layoutParams.height = DeviceUtil.dip2px(61.6F);
			mShowingBarContainer.setLayoutParams(layoutParams);
			mFocusedEditText = focusChangeEvent.getFocusedEditText();
		} else {
			mShowingHasFocus = false;
			LayoutParams layoutParams = mShowingBarContainer.getLayoutParams();
			layoutParams.height = 0;
			mShowingBarContainer.setLayoutParams(layoutParams);
			mFocusedEditText = null;
		}
	}

	public void onEventMainThread(MRLayoutSizeChangedEvent sizeChangedEvent) {
		// When the layout reports isLower, the toolbar comes back only if a showing field still
		// has focus. Any other size change collapses it.
		if (sizeChangedEvent.isLower()) {
			if (mShowingHasFocus) {

				LayoutParams layoutParams = mShowingBarContainer.getLayoutParams();
				layoutParams.height = DeviceUtil.dip2px(61.6f);
				mShowingBarContainer.setLayoutParams(layoutParams);

			}
		} else {
			LayoutParams layoutParams = mShowingBarContainer.getLayoutParams();
			layoutParams.height = 0;
			mShowingBarContainer.setLayoutParams(layoutParams);
		}
	}

	private void showBigImage(ArrayList<String> imgUrls, int current, int code) {
		if (entryMRItem != null) {
			Intent intent = new Intent(this, ImageBrowserActivity.class);
			intent.putStringArrayListExtra("image_urls", imgUrls);
			intent.putExtra("uid", entryMRItem.getUid());
			intent.putExtra("id", entryMRItem.getId());
			// request_code tells the browser whether the list holds showing images or prescription
			// photos.
			intent.putExtra("request_code", code);
			intent.putExtra("current_index", current);
			startActivity(intent);
		}
	}

	private void editPrescription() {
		if (null != entryMRItem) {
			Intent intent = new Intent(this, InputHerbActivity.class);
			// Current herbs are passed only when there are some. The edited list returns under
			// CODE_EDIT_PRESCRIPTION.
			if (entryMRItem.getHerbs().size() > 0) {
				intent.putExtra("inputherbs", EntryMRItem.herbsToJson(entryMRItem.getHerbs()));
			}
			startActivityForResult(intent, CODE_EDIT_PRESCRIPTION);
		}
	}

	@Override
	protected void delete(String eid, String uid) {
		// The asynchronous delete is skipped when either the record id or the user id is null.
		if (eid != null && uid != null) {
			new EntryMRItemDao().asyncDelete(eid, uid, false);
		}
	}

	@Override
	public void finish() {
		// Hides the keyboard before the window goes away.
		hideSoftInput();
		super.finish();
	}

	@Override
	public void shareCallback(boolean result) {
		// The dialog closes only after a successful share.
		if (result && mShareDialog != null && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
		}

	}

	@Override
	public void onVoiceStart() {
		if(null!=mFocusedEditText){
			final String text = mFocusedEditText.getText().toString();
			// Saves the text on each side of the caret, with the caret capped at the text length.
			// Example: "hello" with the caret at 2 gives "he" and "llo". After 50ms the original
			// text and caret are put back.
			mSelection = mFocusedEditText.getSelectionStart();
			mSelection = mSelection<text.length() ? mSelection:text.length();
			mLeftText = text.substring(0, mSelection);
			mRightText =text.substring(mSelection);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (null != mFocusedEditText) {
						mFocusedEditText.setText(text);
						mFocusedEditText.setSelection(mSelection);
					}
				}
			}, 50);

		}
	}

	@Override
	public void onVoiceRecording(String text) {
		if (null != mFocusedEditText && null != mLeftText && null != mRightText) {
			// Each partial result is placed between the saved parts, so newer results replace
			// older ones instead of adding to them. Example: "he" + "X" + "llo", with the caret
			// after "heX".
			String s = mLeftText + text;
			mFocusedEditText.setText(s + mRightText);
			mFocusedEditText.setSelection(s.length());
		}
	}

	@Override
	public void onVoicestop() {

	}
	private boolean isConnected() {
		boolean result = false;
		// Returns true only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onSuccess(Object obj, String url, int requestCode) {
		if (obj != null && requestCode == DISEASE_REQUEST) {
			JsonObject jsonObj = (JsonObject)obj;
			String code = DefaultGsonUtil.getAsString(jsonObj, "code", null);
			// Only a reply with code "ok" replaces the suggestions. An entry without a keyword
			// adds "". The popup opens even when the new list is empty.
			if("ok".equals(code)) {
				diseases.clear();
				JsonArray contents = DefaultGsonUtil.getAsJsonArray(jsonObj, "content", null);
				if(null!=contents && contents.size()>0) {
					for (JsonElement ele:
							contents) {
						String keyword = DefaultGsonUtil.getAsString(ele.getAsJsonObject(), "keyword", "");
						diseases.add(keyword);
					}
				}
				diseaseAdapter.notifyDataSetChanged();
				if (!mPopDisease.isShowing()) {
					mPopDisease.show();
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable t, String strMsg, int requestCode) {

	}
}
