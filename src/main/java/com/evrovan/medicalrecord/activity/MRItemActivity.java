/*
 * Shows and edits one medical-record entry held in the inherited entryMRItem: folder, visit date,
 * first-or-follow-up choice, patient name, gender and age, disease, a mixed text-and-image showing
 * section, a judgement text, a herb prescription with its photos, and an optional audio clip. init
 * wires the views and pickers, drawMRItem copies a loaded entry into them, and edits reach
 * entryMRItem either at once (pickers, folder, herbs, images) or at save time, when
 * saveEntryMRItem reads the text fields and serialises the showing section. Any edit made while
 * saveFlag is true calls showSave, which swaps the share button for the storage button; leaving
 * with that button visible asks whether to save. Suggestion and share requests share one
 * AsyncNetWorkTask field whose responses land in onSuccess, and audio plays through a bound
 * MediaPlayService that reports progress back as MediaPlayEvent posts.
 */
package com.evrovan.medicalrecord.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BaseAdapter;
import com.evrovan.medicalrecord.adapter.DiseaseSuggAdapter;
import com.evrovan.medicalrecord.adapter.ImageRationAdapter;
import com.evrovan.medicalrecord.adapter.PatientSuggAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.DeleteDialog;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.imageuploader.EntryItemShowing;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDataChangedEvent;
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
import com.evrovan.medicalrecord.widgets.InterceptListView;
import com.evrovan.medicalrecord.widgets.ModelLinearLayout;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.common.ImagePickerActivity;
import com.evrovan.medicinelib.dialog.DateTimePicker;
import com.evrovan.medicinelib.dialog.OptionsPicker;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.widgets.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the network callback for the suggestion and share requests, as the callback for the
 * save and delete dialogs (told apart by request code), and as the share dialog's result listener.
 */
public class MRItemActivity extends AbstractMRItemActivity implements AsyncNetWorkTask.Callback, DialogCallback, ShareCallback {
    private View showingCamera;
    private View showingPhoto;
    private View back;
    private TextView title;
    private ImageView share;
    private ScrollView mrContainer;
    private View mrFolderContainer;
    private TextView mrFolder;
    private View mrDateContainer;
    private TextView mrDate;
    private View mrFirstContainer;
    private TextView mrFirst;
    private LinearLayout patientContainer;
    private AutoCompleteTextView patientName;
    private TextView patientGender;
    private EditText patientAge;
    private AutoCompleteTextView disease;
    private DateTimePicker dateTimePicker;
    private OptionsPicker mrFirstPicker;
    private OptionsPicker genderPicker;
    /**
     * Backing list for showingContainer's adapter; type 0 items hold text and type 1 items hold an
     * image URL, as onImageUpload and onImageDelete build them. It is rebuilt from the live child
     * views rather than edited in place, so text typed since the last rebuild survives.
     */
    private ArrayList<MRShowingItem> showingItems;
    private ModelLinearLayout showingContainer;
    private BaseAdapter baseAdapter;
    private EditText judge;
    private View prescriptionImg;
    private View prescriptionPhoto;
    private View prescriptionCamera;
    private TextView prescription;
    private View prescriptionTemplate;
    private FlowLayout prescriptionContainer;
    private View prescriptionIdentify;
    private InterceptListView prescriptionPic;
    private InputMethodManager imm;
    private DeleteDialog saveDialog;
    private DeleteDialog deleteDialog;
    /**
     * Gates showSave. It is false while init and drawMRItem fill views programmatically, so the
     * text watchers and setters they trigger do not reveal the storage button; only changes made
     * after setup count as edits.
     */
    private boolean saveFlag = true;
    private DiseaseSuggAdapter diseaseAdapter;
    private PatientSuggAdapter patientSuggAdapter;
    private ImageRationAdapter prescriptionImageAdapter;
    private View mStorage;
    private View mDelete;
    private ShareDialog shareDialog;
    /**
     * Request codes shared by activity results, image picker and browser round trips, network
     * tasks and dialogs; each handler branches on them, so all ten values are kept distinct.
     */
    private static final int CODE_SHOWING = 1;
    private static final int CODE_FOLDER = 0;
    private static final int CODE_PRESCRIPTION = 2;
    private static final int CODE_EDIT_PRESCRIPTION = 3;
    private static final int CODE_PRESCRIPTION_TEXT = 4;
    private static final int CODE_DISEASE = 5;
    private static final int CODE_PATIENT = 6;
    private static final int CODE_SHARE = 7;
    private static final int CODE_DELETE = 8;
    private static final int CODE_SAVE = 9;
    /**
     * The single request in flight. Starting a share, disease or patient lookup stops whatever
     * request this field held, so only the most recent of them is expected to deliver.
     */
    private AsyncNetWorkTask task;
    /**
     * True between a finger down or move and the following up or cancel on mrContainer, which lets
     * the scroll listener tell user scrolling from scrolling caused by layout changes.
     */
    private boolean touchFlag;

    /**
     * Picker choices shared by all instances and filled once in the static block; their value
     * strings are what setSubsequent and setGender parse into the entry's integer fields.
     */
    private static ArrayList<OptionsPicker.Option> subsequentOptions = new ArrayList<OptionsPicker.Option>();
    private static ArrayList<OptionsPicker.Option> genderOptions = new ArrayList<OptionsPicker.Option>();

    private TextView mAudioDuration;
    private View mAudioPlay;
    private SeekBar mSeekBar;
    private View mAudioTitle;
    private View mAudioContent;
    /**
     * Set by conn once the bind completes and cleared on disconnect; every audio helper checks it
     * for null because taps can arrive before the service connects.
     */
    private MediaPlayService mediaPlayService;
    private ServiceConnection conn;
    /**
     * The first tap on the play button hands the clip to the service through playAudioItem; later
     * taps only pause or resume what the service already holds.
     */
    private boolean firstPlay = true;

    static {
        // Value "0" is the first option and "1" the second, matching what getSubSequent returns
        // for the entry.
        subsequentOptions.add(new OptionsPicker.Option("初诊", "0"));
        subsequentOptions.add(new OptionsPicker.Option("复诊", "1"));
        // Gender values are "1" and "0"; elsewhere -1 means unset, and getShareContent labels 0 as
        // female and any other set value as male.
        genderOptions.add(new OptionsPicker.Option("男", "1"));
        genderOptions.add(new OptionsPicker.Option("女", "0"));
    }

    public static final String TAG = "MRItemActivity";
    public static final String TAGNAME = "医案详情";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before initContent so the views exist for every findViewById this
        // class performs during setup; a page-view log follows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mr_item);
        initContent();
        UigsUtil.pbUigsPvLog("mr", TAG, TAGNAME, "", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pickers and dialogs are dismissed so none stays attached to the closing window, and the
        // pending network request is flagged stopped.
        dateTimePicker.dismiss();
        mrFirstPicker.dismiss();
        genderPicker.dismiss();
        shareDialog.dismiss();
        saveDialog.dismiss();
        deleteDialog.dismiss();
        if(task != null){
            task.setStopped(true);
        }
        // Stops this entry's clip; the 1 is the same item type that playAudioItem passes and
        // onEventMainThread filters on.
        if(mediaPlayService != null && entryMRItem != null){
            mediaPlayService.stop(entryMRItem.getId(), 1);
        }
        // Pairs with the bindService call in init; conn stays null if init never ran.
        if (conn != null){
            unbindService(conn);
        }
        // Runs on the main looper 100 ms after onDestroy returns and puts the seek bar back to
        // zero; mSeekBar is null-checked because init may not have assigned it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSeekBar != null){
                    mSeekBar.setProgress(0);
                }

            }
        },100);
    }

    @Override
    protected void init() {
        // Lowered for the whole setup so programmatic changes, such as setMrDate for a new entry,
        // do not count as edits; raised again at the end of init.
        saveFlag = false;
        // Captures the service from the binder; until onServiceConnected runs, mediaPlayService
        // stays null and the play controls do nothing.
        conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                MediaPlayService.MedialPlayBinder binder = ((MediaPlayService.MedialPlayBinder) service);
                mediaPlayService = binder.getService();
            }

            public void onServiceDisconnected(ComponentName name) {
                mediaPlayService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
        // onDestroy unbinds conn.
        bindService(new Intent(getApplicationContext(), MediaPlayService.class), conn, Context.BIND_AUTO_CREATE);
        mAudioTitle = findViewById(R.id.audio_title_container);
        mAudioContent = findViewById(R.id.audio_content_container);
        mAudioPlay = findViewById(R.id.audio_play);
        mAudioDuration = (TextView) findViewById(R.id.audio_play_duration);
        mSeekBar = (SeekBar) findViewById(R.id.play_seek_bar);
        mSeekBar.setProgress(0);
        back = findViewById(R.id.back);
        title = (TextView)findViewById(R.id.title);
        share = (ImageView)findViewById(R.id.share);
        mrContainer = (ScrollView)findViewById(R.id.mr_container);
        mrFolder = (TextView) findViewById(R.id.mr_folder);
        mrFolderContainer = findViewById(R.id.mr_folder_container);
        mrDate = (TextView) findViewById(R.id.mr_date);
        mrDateContainer = findViewById(R.id.mr_date_container);
        mrFirst = (TextView) findViewById(R.id.mr_first);
        mrFirstContainer = findViewById(R.id.mr_first_container);
        patientContainer = (LinearLayout) findViewById(R.id.patient_container);
        patientName = (AutoCompleteTextView) findViewById(R.id.patient_name);
        patientGender = (TextView) findViewById(R.id.patient_gender);
        patientAge = (EditText) findViewById(R.id.patient_age);
        disease = (AutoCompleteTextView) findViewById(R.id.disease);
        showingPhoto = findViewById(R.id.showing_photo);
        showingCamera = findViewById(R.id.showing_camera);
        judge = (EditText) findViewById(R.id.judge);
        prescriptionImg = findViewById(R.id.prescription_img);
        prescriptionPhoto = findViewById(R.id.prescription_photo);
        prescriptionCamera = findViewById(R.id.prescription_camera);
        prescriptionTemplate = findViewById(R.id.prescription_template);
        prescription = (TextView) findViewById(R.id.prescription);
        prescriptionContainer = (FlowLayout) findViewById(R.id.prescription_container);
        prescriptionIdentify = findViewById(R.id.prescription_identify);
        prescriptionPic = (InterceptListView) findViewById(R.id.prescription_pic);

        // Shared by the age and judge fields, so any keystroke in either one after setup reveals
        // the storage button.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSave();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mStorage = findViewById(R.id.storage);
        // Passes the inherited entry to the overridden saveEntryMRItem, which first copies the
        // text fields into it; nothing happens while no entry is loaded.
        mStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entryMRItem != null) {
                    saveEntryMRItem(entryMRItem);
                    MobClickAgentUtil.onEvent(MRItemActivity.this, "item_storage");
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "storage",
                            "收藏", "", "", null);
                }
            }
        });
        // The delete confirmation reports back through dialogCallback with CODE_DELETE.
        deleteDialog = new DeleteDialog(this, this, CODE_DELETE, R.layout.mr_delete_dialog);
        mDelete = findViewById(R.id.delete);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.show();
            }
        });
        shareDialog = new ShareDialog(this, this);
        // Only entries that already have an id can be shared. The share request stops any
        // suggestion request in flight and has no branch in onSuccess; the dialog is filled and
        // shown at once without waiting for a response.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(entryMRItem != null && entryMRItem.getId() != null){
                    if(task != null){
                        task.setStopped(true);
                    }
                    String url = AppUtil.getTcmUrl("ya_consilia_share",
                            "&id=" + entryMRItem.getId());
                    task = new AsyncNetWorkTask(MRItemActivity.this, url,
                            false, AsyncNetWorkTask.GET, CODE_SHARE);
                    task.execute();

                    String htmlUrl = AppUtil.getHtmlUrl("/zhongyibang/yian/share",
                            "&id=" + entryMRItem.getId());
                    shareDialog.setUrl(htmlUrl);
                    shareDialog.setImg("http://img.cdn.example/app/share.jpg");
                    shareDialog.setTitle("分享医案");
                    // getShareContent reads model fields, so values that only saveEntryMRItem
                    // copies from the views (typed name, age, disease, judge) appear as they were
                    // at the last save or load.
                    shareDialog.setContent(getShareContent());
                    shareDialog.show();
                    MobClickAgentUtil.onEvent(MRItemActivity.this, "item_share");
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "share", "分享", "", "", null);
                }
            }
        });

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // A picked date goes through setMrDate, which updates both the label and the entry's judge
        // time.
        dateTimePicker = new DateTimePicker(MRItemActivity.this, TimePopupWindow.Type.YEAR_MONTH_DAY, new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                setMrDate(date);
            }
        });
        dateTimePicker.setOutsideTouchable(false);
        // Recolours the cancel and submit buttons of the picker; the two options pickers below get
        // the same treatment.
        decorateTimePopupWindow(dateTimePicker);

        // The chosen option is written to the entry's subsequent field by setSubsequent.
        mrFirstPicker = new OptionsPicker(MRItemActivity.this, "请选择", subsequentOptions, new OptionsPicker.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(OptionsPicker.Option option) {
                setSubsequent(option);
            }
        });
        mrFirstPicker.setOutsideTouchable(false);
        decorateOptionsPopupWindow(mrFirstPicker);

        genderPicker = new OptionsPicker(MRItemActivity.this, "性别", genderOptions, new OptionsPicker.OnOptionSelectListener() {
            @Override
            public void onOptionSelect(OptionsPicker.Option option) {
                setGender(option);
            }
        });
        genderPicker.setOutsideTouchable(false);
        decorateOptionsPopupWindow(genderPicker);
        initDiseaseSugg();
        initPatientSugg();

        // Shown when leaving with unsaved changes. Its dismiss listener finishes the activity, so
        // the screen closes after either answer; a confirmation also reaches dialogCallback with
        // CODE_SAVE, which saves.
        saveDialog = new DeleteDialog(MRItemActivity.this, MRItemActivity.this, CODE_SAVE, R.layout.mr_save_dialog);
        saveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The storage button's visibility is the unsaved-changes marker that showSave sets
                // and onPostEntryMRItemDataChanged clears.
                if (mStorage.isShown()) {
                    saveDialog.show();
                } else {
                    finish();
                }
                HashMap<String,String> keys = new HashMap<String,String>();
                keys.put("page", "MRItemActivity");
                MobClickAgentUtil.onEvent(MRItemActivity.this,"back", keys);
                UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "back", "返回", "", "", null);
            }
        });

        // Closes both autocomplete drop-downs only for scrolls made while a finger is on the form;
        // any error thrown while closing them is printed and ignored.
        mrContainer.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {


            @Override
            public void onScrollChanged() {
                if (touchFlag) {
                    try {
                        patientName.dismissDropDown();
                        disease.dismissDropDown();
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }

                }
            }
        });
        // Returns false so the ScrollView still receives and handles every event; the listener
        // only records whether a finger is down.
        mrContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    touchFlag = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    touchFlag = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    touchFlag = true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    touchFlag = false;
                }
                return false;
            }
        });

        // Opens folder selection with the current bag id; the selected folder returns through
        // onActivityResult under CODE_FOLDER.
        mrFolderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_mrfolder");
                if (entryMRItem != null) {
                    Intent intent = new Intent(MRItemActivity.this, MRSPendingSelectActivity.class);
                    intent.putExtra("bagId", entryMRItem.getBagId());
                    startActivityForResult(intent, CODE_FOLDER);
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "mrbags", "医案夹",
                            "", "MRSPendingSelectActivity", null);
                }
            }
        });

        mrDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_date");
                if (entryMRItem != null) {

                    // The picker opens at the entry's current judge time, stored as epoch
                    // milliseconds as Date expects, and the keyboard is hidden.
                    dateTimePicker.showAtLocation(view, Gravity.BOTTOM, 0, 0, new Date(entryMRItem.getJudgeTime()));
                    hideSoftInput();
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "date",
                            "诊疗时间", "", "", null);
                }
            }
        });

        mrFirstContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_first");
                if (entryMRItem != null) {
                    // Preselects the option whose value string equals the stored subsequent
                    // number.
                    mrFirstPicker.showAtLocation(view, Gravity.BOTTOM, 0, 0, String.valueOf(entryMRItem.getSubSequent()));
                    hideSoftInput();
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "diagnosis",
                            "诊疗类型", "", "", null);
                }
            }
        });
        patientGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_age");
                if (entryMRItem != null) {
                    // Maps the stored sex to an option value: 1 stays 1, while 0 and the unset -1
                    // both preselect "0".
                    genderPicker.showAtLocation(view, Gravity.BOTTOM, 0, 0, String.valueOf((entryMRItem.getSex() > 0 ? 1 : 0)));
                    hideSoftInput();
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "gender",
                            "性别", "", "", null);
                }
            }
        });

        patientAge.addTextChangedListener(textWatcher);

        judge.addTextChangedListener(textWatcher);

        showingPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_show_photo");
                if (entryMRItem != null) {

                    // The limit of nine is checked against getImgUrls for both the album and
                    // camera buttons. Example: with nine images a toast appears and the picker
                    // does not open.
                    if (entryMRItem.getImgUrls().size() >= 9) {
                        Toast.makeText(MRItemActivity.this, "最多只能添加9张图片", Toast.LENGTH_SHORT).show();
                    } else {
                        hideSoftInput();
                        getImage(ImagePickerActivity.CODE_ALBUM, CODE_SHOWING);
                        UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "photo",
                                "相册", "", "", null);
                    }
                }
            }
        });

        showingCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_show_camera");
                if (entryMRItem != null) {

                    if (entryMRItem.getImgUrls().size() >= 9) {
                        Toast.makeText(MRItemActivity.this, "最多只能添加9张图片", Toast.LENGTH_SHORT).show();
                    } else {
                        hideSoftInput();
                        getImage(ImagePickerActivity.CODE_CAMERA, CODE_SHOWING);
                        UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "camera",
                                "拍照", "", "", null);
                    }
                }
            }
        });

        prescriptionPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_photo");
                // The prescription section uses CODE_PRESCRIPTION, so uploads from this picker are
                // routed to the prescription branch of onImageUpload.
                getImage(ImagePickerActivity.CODE_ALBUM, CODE_PRESCRIPTION);
                UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "presc_photo",
                        "处方相册", "", "", null);
            }
        });

        prescriptionCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_camera");
                getImage(ImagePickerActivity.CODE_CAMERA, CODE_PRESCRIPTION);
                UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "presc_camera",
                        "处方拍照", "", "", null);
            }
        });

        // The placeholder text and the herb chip container both open the herb editor; showHerbs
        // keeps exactly one of them visible.
        prescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_herb");
                if (entryMRItem != null) {
                    editPrescription();
                }
            }
        });

        prescriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_herb");
                if (entryMRItem != null) {
                    editPrescription();
                }
            }
        });

        prescriptionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state mirrors whether the entry has herbs, as set in showHerbs, so
                // this opens ShiFangFormActivity with the herbs as JSON only when there is a
                // prescription to send.
                if (v.isSelected()) {
                    MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_identify");
                    if (entryMRItem != null) {
                        Intent intent = new Intent(MRItemActivity.this, ShiFangFormActivity.class);
                        intent.putExtra("prescriptionData", AppUtil.toJson(entryMRItem
                                .getHerbs()));
                        startActivity(intent);
                    }
                }
            }
        });

        prescriptionIdentify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_identify");
                if (entryMRItem != null) {
                    Intent intent = new Intent(MRItemActivity.this, ShiFangFormActivity.class);
                    intent.putExtra("prescriptionData", AppUtil.toJson(entryMRItem
                            .getHerbs()));
                    startActivity(intent);
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "shifang", "识方",
                            "", "ShiFangFormActivity", null);
                }
            }
        });

        // The template screen returns herbs as JSON under CODE_PRESCRIPTION_TEXT, which
        // onActivityResult handles like an edited prescription.
        prescriptionTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_tpl");
                Intent intent = new Intent(MRItemActivity.this, MedicalTemplateActivity.class);
                startActivityForResult(intent, CODE_PRESCRIPTION_TEXT);
            }
        });

        prescriptionPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_prescription_img_list");
                if (entryMRItem != null) {
                    // The list position indexes getPrescriptionImgs directly, because the adapter
                    // was built over that same list in setPrescriptionPic.
                    showBigImage(entryMRItem.getPrescriptionImgs(), position, CODE_PRESCRIPTION);
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "imgBrowser",
                            "图片浏览", "", "ImageBrowserActivity", null);
                }
            }
        });

        // A new entry gets a title placeholder, no delete button, today's date and its
        // prescription image list; setMrDate's showSave call has no effect here because saveFlag
        // is still false. An existing entry shows delete and share.
        if (from == FROMADD) {
            title.setText("未添加病名");
            mDelete.setVisibility(View.GONE);
            setMrDate(new Date());
            setShowingPics();
            setPrescriptionPic();
        } else {
            mDelete.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
        }

        // The showing section is a ModelLinearLayout whose children BaseAdapter creates from
        // showingItems; code that saves or rebuilds the section reads these child views back
        // rather than showingItems.
        showingContainer = (ModelLinearLayout) findViewById(R.id.showing_container);
        showingItems = new ArrayList<>();
        baseAdapter = new BaseAdapter(showingItems);
        showingContainer.setAdapter(baseAdapter);
        showingContainer.setOnItemClickListener(new ModelLinearLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int clickIndex, View clickView) {
                // Collects image URLs in child order and finds the tapped image's position among
                // the image children. Example: children text, image A, text, image B; tapping B
                // gives the list [A, B] and index 1.
                ArrayList<String> imageUrls = new ArrayList<String>();
                int currIndex = 0;
                int index = 0;
                int len = showingContainer.getChildCount();
                for (int i = 0; i < len; i++) {
                    View view = showingContainer.getChildAt(i);
                    if (view instanceof NetWorkImageView) {
                        if (clickView == view) {
                            currIndex = index;
                        }
                        if (((NetWorkImageView) view).getUrl() != null) {
                            imageUrls.add(((NetWorkImageView) view).getUrl());
                        }
                        index++;
                    }
                }
                showBigImage(imageUrls, currIndex, CODE_SHOWING);
            }
        });
        // From here on, edits reveal the storage button.
        saveFlag = true;
    }

    @Override
    protected void onPostEntryMRItemDataChanged(EntryMRItemDataChangedEvent event) {
        hideSoftInput();
        if (event != null) {
            if (event.getEventType() == DataChangedEvent.UPDATE) {
                if (from == FROMADD) {
                    from = FROMEDIT;
                }
                share.setVisibility(View.VISIBLE);
                mDelete.setVisibility(View.VISIBLE);
                mStorage.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        hideSoftInput();
        super.finish();
    }

    @Override
    protected void drawMRItem(EntryMRItem item) {
        saveFlag = false;
        title.setText(item.getDisease());
        mrFolder.setText(item.getBagName());
        setMrDate(new Date(item.getJudgeTime()));
        setSubsequent(mrFirstPicker.getOption(String.valueOf(item.getSubSequent())));
        patientName.setText(item.getName());
        setGender(genderPicker.getOption(String.valueOf(item.getSex())));
        setAge(item.getAge());
        disease.setText(item.getDisease());
        setShowingContainer();
        judge.setText(item.getJudge());
        showHerbs();
        setPrescriptionPic();
        showAudioPlay();
        saveFlag = true;
    }

    private void setShowingContainer() {
        // Copies the entry's items into the adapter's own list instead of sharing it, so later
        // rebuilds of showingItems leave the entry's list alone; an entry without items leaves the
        // section unchanged.
        if (entryMRItem != null && entryMRItem.getShowingItems() != null) {
            showingItems.clear();
            showingItems.addAll(entryMRItem.getShowingItems());
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_FOLDER) {
            if (resultCode == RESULT_OK && data != null) {
                // The selected folder replaces both bag id and bag name in the entry, and the
                // folder label is updated to match.
                EntryMRSItem item = (EntryMRSItem) data.getSerializableExtra("selectmrsitem");
                if (item != null && entryMRItem != null) {
                    mrFolder.setText(item.getName());
                    entryMRItem.setBagId(item.getBagId());
                    entryMRItem.setBagName(item.getName());
                    showSave();
                }
            }
        } else if (requestCode == CODE_EDIT_PRESCRIPTION) {
            if (resultCode == RESULT_OK && data != null) {
                String inputHerbs = data.getStringExtra("herbs");
                // The herb list is cleared and refilled in place, keeping the list object the
                // entry owns; a missing extra or no loaded entry leaves the prescription
                // unchanged.
                if (inputHerbs != null && entryMRItem != null) {
                    ArrayList<InputHerb> herbs = EntryMRItem.jsonToHerbs(inputHerbs);
                    entryMRItem.getHerbs().clear();
                    entryMRItem.getHerbs().addAll(herbs);
                    showHerbs();
                    showSave();
                }
            }
        } else if (requestCode == CODE_PRESCRIPTION_TEXT) {
            if (resultCode == RESULT_OK && data != null) {
                String inputHerbs = data.getStringExtra("herbs");
                // Template herbs replace the current prescription entirely, the same way as an
                // edited prescription.
                if (inputHerbs != null && entryMRItem != null) {
                    ArrayList<InputHerb> herbs = EntryMRItem.jsonToHerbs(inputHerbs);
                    entryMRItem.getHerbs().clear();
                    entryMRItem.getHerbs().addAll(herbs);
                    showHerbs();
                    showSave();
                }
            }
        }
    }

    @Override
    protected void onImageUpdate(HashMap<String, String> map) {
        if (entryMRItem != null) {
            if (showingItems.size() > 0) {
                boolean isUpdate = false;
                int len = showingItems.size();
                for (int i = 0; i < len; i++) {
                    MRShowingItem item = showingItems.get(i);
                    if (item.getType() == 1 && map.containsKey(item.getContent())) {
                        item.setContent(map.get(item.getContent()));
                        isUpdate = true;
                    }
                }
                if (isUpdate) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            // This is the same list the prescription adapter was built on, so set() followed by a
            // notify is enough to update the display.
            ArrayList<String> prescrptionImages = entryMRItem.getPrescriptionImgs();
            if (prescrptionImages != null && prescrptionImages.size() > 0) {
                boolean isUpdate = false;
                int len = prescrptionImages.size();
                for (int i = 0; i < len; i++) {
                    String url = prescrptionImages.get(i);
                    if (map.containsKey(url)) {
                        prescrptionImages.set(i, map.get(url));
                        isUpdate = true;
                    }
                }
                if (isUpdate) {
                    prescriptionImageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onImageUpload(ArrayList<String> urlList, int requestCode) {
        if (requestCode == CODE_SHOWING) {
            if (entryMRItem == null) {
                return;
            }
            if (urlList.size() == 0) {
                return;
            }

            // Rebuilds showingItems from the views so text typed since the last rebuild is kept,
            // inserting the new image where the cursor sits in the focused text field.
            boolean isFocused = false;
            showingItems.clear();
            int len = showingContainer.getChildCount();
            //添加ModelEntry图片
            for (int i = 0; i < len; i++) {
                View view = showingContainer.getChildAt(i);
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    String content = editText.getText().toString();
                    // The focused field is split at the cursor. Example: content "abcdef" with the
                    // cursor at 2 yields text "ab", the image, text "cdef"; a cursor at 0 yields
                    // the image then "abcdef"; a cursor at the end yields the text then the image;
                    // an empty focused field is replaced by the image alone.
                    if (editText.isFocused()) {
                        isFocused = true;
                        if ("".equals(content)) {
                            showingItems.add(new MRShowingItem(1, urlList.get(0)));
                        } else {
                            int curIndex = editText.getSelectionStart();
                            if (content.length() > curIndex) {
                                if (curIndex > 0) {
                                    showingItems.add(new MRShowingItem(0, content.substring(0, curIndex)));
                                }
                                showingItems.add(new MRShowingItem(1, urlList.get(0)));
                                showingItems.add(new MRShowingItem(0, content.substring(curIndex, content.length())));
                            } else {
                                showingItems.add(new MRShowingItem(0, content));
                                showingItems.add(new MRShowingItem(1, urlList.get(0)));
                            }
                        }
                    } else {
                        // Empty text fields that lack focus are dropped from the rebuilt list.
                        if (!"".equals(content)) {
                            showingItems.add(new MRShowingItem(0, content));
                        }
                    }
                } else if (view instanceof NetWorkImageView) {
                    NetWorkImageView imageView = (NetWorkImageView) view;
                    String url = imageView.getUrl();
                    if (url != null) {
                        showingItems.add(new MRShowingItem(1, url));
                    }
                }
            }
            // With no focused text field the image is appended at the end.
            if (!isFocused) {
                showingItems.add(new MRShowingItem(1, urlList.get(0)));
            }
            baseAdapter.notifyDataSetChanged();
        } else if (requestCode == CODE_PRESCRIPTION) {
            if (entryMRItem == null) {
                return;
            }
            // Prescription photos are appended to the entry's list and the list view is made
            // visible.
            entryMRItem.getPrescriptionImgs().add(urlList.get(0));
            prescriptionImageAdapter.notifyDataSetChanged();
            prescriptionPic.setVisibility(View.VISIBLE);
        }
        // Reached for both codes and for any other code too, marking the screen as changed.
        showSave();
    }

    @Override
    protected void onImageDelete(String url, int requestCode) {
        if (requestCode == CODE_SHOWING) {
            if (entryMRItem == null) {
                return;
            }
            showingItems.clear();
            int len = showingContainer.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = showingContainer.getChildAt(i);
                if (view instanceof NetWorkImageView) {
                    NetWorkImageView imageView = (NetWorkImageView) view;
                    if (!url.equals(imageView.getUrl())) {
                        showingItems.add(new MRShowingItem(1, imageView.getUrl()));
                    }
                } else if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    String content = editText.getText().toString();
                    if (!"".equals(content)) {
                        // Text joins the previous item when that item is text too, separated by a
                        // newline; otherwise it starts a new text item.
                        if (showingItems.size() > 0 && showingItems.get(showingItems.size() - 1).getType() ==
                                0) {
                            showingItems.get(showingItems.size() - 1).setContent(showingItems.get(
                                    showingItems.size() - 1).getContent() + "\n" + content);
                        } else {
                            showingItems.add(new MRShowingItem(0, content));
                        }
                    }
                }
            }
            baseAdapter.notifyDataSetChanged();
        } else if (requestCode == CODE_PRESCRIPTION) {
            if (entryMRItem == null) {
                return;
            }
            // ArrayList.remove(Object) drops only the first element equal to url; the list view is
            // hidden once no photos remain.
            entryMRItem.getPrescriptionImgs().remove(url);
            prescriptionImageAdapter.notifyDataSetChanged();
            if (entryMRItem.getPrescriptionImgs() == null ||
                    entryMRItem.getPrescriptionImgs().size() == 0) {
                prescriptionPic.setVisibility(View.GONE);
            }
        }
        showSave();
    }

    /**
     * Marks the screen as changed: the storage button appears and share hides until
     * onPostEntryMRItemDataChanged reverses it after an update. Does nothing while saveFlag is
     * false.
     */
    private void showSave() {
        if (saveFlag) {
            mStorage.setVisibility(View.VISIBLE);
            share.setVisibility(View.GONE);
        }
    }

    private void setMrDate(Date date) {
        if (entryMRItem != null) {
            // Formats year, month, day and weekday name in the default locale, while the entry
            // stores the date as epoch milliseconds from getTime; with no entry loaded, neither
            // label nor model changes.
            String dateString = new SimpleDateFormat("yyyy年MM月dd日 EEEE").format(date);
            mrDate.setText(dateString);
            entryMRItem.setJudgeTime(date.getTime());
            showSave();
        }
    }

    /**
     * option must not be null and its value must parse as an int; both option lists defined here
     * use "0" and "1".
     */
    private void setSubsequent(OptionsPicker.Option option) {
        if (entryMRItem != null) {
            mrFirst.setText(option.name);
            entryMRItem.setSubSequent(Integer.parseInt(option.value));
            showSave();
        }
    }

    private void setGender(OptionsPicker.Option option) {
        if (entryMRItem != null) {
            // A null option records -1 in the entry and leaves the gender label and the storage
            // button as they were.
            if (option == null) {
                entryMRItem.setSex(-1);
            } else {
                patientGender.setText(option.name);
                entryMRItem.setSex(Integer.parseInt(option.value));
                showSave();
            }
        }
    }

    private void setAge(int age) {
        if (entryMRItem != null) {
            // A negative age, such as the -1 used for unknown, leaves the age box and the entry as
            // they were, so an unknown age shows as an empty box.
            if (age >= 0) {
                patientAge.setText("" + age);
                entryMRItem.setAge(age);
                showSave();
            }
        }
    }

    private void setShowingPics() {
        if (entryMRItem == null) {
            return;
        }
    }

    /**
     * Builds a fresh adapter over the entry's own prescription image list, so later adds and
     * removes on that list appear after notifyDataSetChanged. This method only ever shows the
     * list; onImageDelete hides it when it empties.
     */
    private void setPrescriptionPic() {
        if (entryMRItem != null) {
            prescriptionImageAdapter = new ImageRationAdapter(this, entryMRItem.getPrescriptionImgs());
            prescriptionPic.setAdapter(prescriptionImageAdapter);
            if (entryMRItem.getPrescriptionImgs().size() > 0) {
                prescriptionPic.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the decor view's window token so the keyboard closes whichever field has focus;
     * HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED in place.
     */
    private void hideSoftInput() {
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Starts the picker with startActivity rather than for a result: the section code travels as
     * the request_code extra together with the source type and the upload endpoint, and
     * onImageUpload and onImageDelete branch on those same codes.
     */
    private void getImage(int srcType, int requestCode) {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("type_src", srcType);
        intent.putExtra("upload_url", AppUtil.getTcmUrl("yun_file_upload",
                "&content_type=binary&binary_type=MsgPic&file_suffix=jpg"));
        startActivity(intent);
    }

    /**
     * Opens the image browser at the given index with the entry's uid and id and the section's
     * request code; nothing happens while no entry is loaded.
     */
    private void showBigImage(ArrayList<String> urlList, int index, int requestCode) {
        if (entryMRItem != null) {
            Intent intent = new Intent(this, ImageBrowserActivity.class);
            intent.putStringArrayListExtra("image_urls", urlList);
            intent.putExtra("uid", entryMRItem.getUid());
            intent.putExtra("id", entryMRItem.getId());
            intent.putExtra("request_code", requestCode);
            intent.putExtra("current_index", index);
            startActivity(intent);
        }
    }

    /**
     * Existing herbs are sent as JSON only when there are some, so the editor receives no
     * inputherbs extra for an empty prescription; the result returns under CODE_EDIT_PRESCRIPTION.
     */
    private void editPrescription() {
        if (entryMRItem != null) {
            Intent intent = new Intent(this, InputHerbActivity.class);
            if (entryMRItem.getHerbs().size() > 0) {
                intent.putExtra("inputherbs", EntryMRItem.herbsToJson(entryMRItem.getHerbs()));
            }
            startActivityForResult(intent, CODE_EDIT_PRESCRIPTION);
        }
    }

    private void showAudioPlay(){
        if(entryMRItem != null && !TextUtils.isEmpty(entryMRItem.getId()) &&
                !TextUtils.isEmpty(entryMRItem.getAudioUri()) && entryMRItem.getAudioDuration() != 0){
            String uri = entryMRItem.getAudioUri();
            if(TextUtils.isEmpty(uri)){
                return ;
            }else if(uri.startsWith("file://")){
                if(!FileUtil.isUriExists(uri)){//文件不存在
                    return ;
                }
            }
            mAudioTitle.setVisibility(View.VISIBLE);
            mAudioContent.setVisibility(View.VISIBLE);
            // The first tap loads the clip through playAudioItem; after that, the selected state
            // that onEventMainThread sets while playing chooses between pause and resume. Taps
            // before the service connects are ignored and do not use up firstPlay.
            mAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaPlayService != null){
                        if(firstPlay){//首次播放
                            firstPlay = false;
                            playAudioItem();
                        }else if(mAudioPlay.isSelected()){
                            pausePlay();
                        }else{
                            startPlay();
                        }
                    }
                }
            });
            // The seek bar's range equals the stored duration, in the unit the service reports
            // progress in, so event progress maps onto it directly; the cast narrows the duration
            // to int.
            mAudioDuration.setText(AppUtil.getDurationShow((int) entryMRItem.getAudioDuration()));
            mSeekBar.setMax((int) entryMRItem.getAudioDuration());
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only progress changes made while the bar is pressed pause playback; updates
                    // made by onEventMainThread do not.
                    if(mSeekBar.isPressed()){//如果拖动seekBar则先暂停播放
                        pausePlay();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    pausePlay();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the player jumps to the chosen position and resumes, even if it
                    // was paused before the drag.
                    seekTo(seekBar.getProgress());
                    startPlay();
                }
            });
        }
    }

    /**
     * Shows either the empty-prescription text or one chip per herb. Example: a herb named H with
     * num 10 and unit g shows as "H 10g"; with num 0 or below only "H" is shown.
     */
    private void showHerbs() {
        if (entryMRItem != null) {
            if (entryMRItem.getHerbs().size() == 0) {
                prescriptionImg.setSelected(false);
                prescriptionContainer.setVisibility(View.GONE);
                prescription.setVisibility(View.VISIBLE);
            } else {
                prescriptionImg.setSelected(true);
                // Old chips are removed first so repeated calls after edits do not duplicate
                // herbs.
                prescriptionContainer.removeAllViews();
                for (InputHerb herb : entryMRItem.getHerbs()) {
                    TextView textView = (TextView)LayoutInflater.from(this)
                            .inflate(R.layout.herb, prescriptionContainer, false);
                    String content = "";
                    if (herb.getNum() <= 0) {
                        content = herb.getHerbName();
                    } else {
                        content = herb.getHerbName() + " " + herb.getNum() + herb.getUnit();
                    }
                    textView.setText(content);
                    prescriptionContainer.addView(textView);
                }
                prescriptionContainer.setVisibility(View.VISIBLE);
                prescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each non-empty change sends a lookup for the current text after stopping the previous
     * request of any kind; clearing the field empties the suggestions instead. onSuccess discards
     * responses whose query no longer matches the field.
     */
    private void initDiseaseSugg() {
        diseaseAdapter = new DiseaseSuggAdapter(this, R.layout.disease_sugg);
        disease.setAdapter(diseaseAdapter);
        disease.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSave();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                if (content.length() == 0) {
                    diseaseAdapter.clear();
                } else {
                    if (task != null) {
                        task.setStopped(true);
                    }
                    String url = AppUtil.getSuggUrl("zyb_disease_to_office", content);
                    task = new AsyncNetWorkTask(MRItemActivity.this, url,
                            false, AsyncNetWorkTask.GET, CODE_DISEASE);
                    task.execute();
                }
            }
        });
        disease.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion also sets the screen title to it; the bounds check guards
                // against a position beyond the adapter's current items.
                if (position < diseaseAdapter.getCount()) {
                    String content = diseaseAdapter.getItem(position);
                    title.setText(content);
                }
            }
        });
    }

    /**
     * Works like the disease suggestions, but against the patient endpoint with CODE_PATIENT, and
     * its list rows carry Patient objects.
     */
    private void initPatientSugg() {
        patientSuggAdapter = new PatientSuggAdapter(this, R.layout.patient_sugg);
        patientName.setAdapter(patientSuggAdapter);
        patientName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSave();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                if (content.length() == 0) {
                    patientSuggAdapter.clear();
                } else {
                    if (task != null) {
                        task.setStopped(true);
                    }
                    String url = AppUtil.getSuggUrl("ya_user_consilia", content);
                    task = new AsyncNetWorkTask(MRItemActivity.this, url,
                            false, AsyncNetWorkTask.GET, CODE_PATIENT);
                    task.execute();
                }
            }
        });
        patientName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (entryMRItem != null) {
                    // Reads the Patient stored in the row view's tag and fills name, gender and
                    // age from it; a gender or age of -1 from a response lacking those fields goes
                    // through the same null and negative rules as loaded data.
                    PatientSuggAdapter.Patient patient = (PatientSuggAdapter.Patient) view.getTag();
                    patientName.setText(patient.name);
                    entryMRItem.setName(patient.name);
                    setGender(genderPicker.getOption(String.valueOf(patient.gender)));
                    setAge(patient.age);
                    showSave();
                }
            }
        });
    }

    /**
     * Expects the popup content to contain btnCancel and btnSubmit; both get the base font colour
     * from resources.
     */
    private void decorate(View parentView) {
        Button cancleBtn = (Button) parentView.findViewById(R.id.btnCancel);
        int bgFontColor = getResources().getColor(R.color.corlorBaseFont);
        cancleBtn.setTextColor(bgFontColor);

        Button submitBitn = (Button) parentView.findViewById(R.id.btnSubmit);
        submitBitn.setTextColor(bgFontColor);
    }

    private void decorateTimePopupWindow(TimePopupWindow optionsPw) {
        View parentView = optionsPw.getContentView();
        decorate(parentView);
    }

    private void decorateOptionsPopupWindow(OptionsPopupWindow optionsPw) {
        View parentView = optionsPw.getContentView();
        decorate(parentView);
    }

    /**
     * Builds share text from model fields. Parts are separated with full-width commas: a disease
     * line, the name's first character followed by 某 (or the anonymous label when the name is
     * empty), sex and age unless -1, summary plus judge, then each herb. A trailing comma is
     * dropped, e.g. empty name, sex and age unset, no summary or judge and one herb H with num 0
     * gives the anonymous label, a comma, and H.
     */
    private String getShareContent() {
        String content = "";
        if (entryMRItem != null && entryMRItem.getDisease().length() > 0) {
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
                content += herb.getHerbName() + "，";
            } else {
                content += herb.getHerbName() + " " + herb.getNum() + herb.getUnit() + "，";
            }
        }
        if (content.endsWith("，")) {
            content = content.substring(0, content.length() - 1);
        }
        return content;
    }

    @Override
    protected void saveEntryMRItem(EntryMRItem entryMRItem) {
        if (entryMRItem != null && entryMRItem.getBagId() != null) {
            entryMRItem.setName(patientName.getText().toString());
            if (patientGender.getText().length() == 0) {
                entryMRItem.setSex(-1);
            }
            entryMRItem.setDisease(disease.getText().toString());
            entryMRItem.setJudge(judge.getText().toString());
            String age = "";
            if (patientAge.getText() == null) {
                age = "";
            } else {
                age = patientAge.getText().toString();
            }

            if ("".equals(age)) {
                entryMRItem.setAge(-1);
            } else {
                try {
                    int ageNum = Integer.parseInt(age);
                    entryMRItem.setAge(ageNum);
                } catch (Throwable tr) {
                    entryMRItem.setAge(-1);
                }
            }
            String show = createShowContent();
            entryMRItem.setShow(show);
            entryMRItem.setPrescription(EntryMRItem.createPrescritionContent(entryMRItem.getHerbs(),
                    entryMRItem.getPrescriptionImgs()));
            super.saveEntryMRItem(entryMRItem);
        }
    }

    /**
     * Serialises the showing section from its child views: text is appended as typed, each image
     * becomes a marker "<i>" with i its child index, and imgUrls maps that index string to the
     * URL. AppConfig.DEFAULTSPLIT goes between neighbours of different classes. Example: text
     * "hi", an image, text "yo" gives hi, split, <1>, split, yo, with imgUrls {"1": url} and type
     * 1.
     */
    private String createShowContent() {
        HashMap<String, String> imgUrls = new HashMap<String, String>();
        int type = 0;
        StringBuilder builder = new StringBuilder();
        View lastChild = null;
        int len = showingContainer.getChildCount();
        for (int i = 0; i < len; i++) {
            View view = showingContainer.getChildAt(i);
            if (lastChild != null) {
                if (view.getClass() != lastChild.getClass()) {
                    builder.append(AppConfig.DEFAULTSPLIT);
                }
                if (view instanceof EditText) {
                    builder.append(((EditText) view).getText().toString());
                } else if (view instanceof NetWorkImageView) {
                    builder.append("<" + i + ">");
                    imgUrls.put("" + i, ((NetWorkImageView) view).getUrl());
                }
            } else {
                if (view instanceof EditText) {
                    builder.append(((EditText) view).getText().toString());
                } else if (view instanceof NetWorkImageView) {
                    if (((NetWorkImageView) view).getUrl() != null) {
                        builder.append("<" + i + ">");
                        imgUrls.put("" + i, ((NetWorkImageView) view).getUrl());
                    }
                }
            }
            lastChild = view;
        }

        // type 1 flags content with at least one image marker; text-only content keeps 0.
        if (imgUrls.size() > 0) {
            type = 1;
        }

        EntryItemShowing entryItemShowing = new EntryItemShowing(builder.toString(),
                imgUrls, type);
        return AppUtil.toJson(entryItemShowing);
    }

    /**
     * Prints the upload endpoint that getImage hands to the picker.
     */
    public static void main(String[] args) {
        System.out.println(AppUtil.getTcmUrl("yun_file_upload",
                "&content_type=binary&binary_type=MsgPic&file_suffix=jpg"));
    }

    @Override
    public void onSuccess(byte[] data, String url, int requestCode) {
        if (requestCode == CODE_DISEASE) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(new String(data, "utf-8")).getAsJsonObject();
                if ("ok".equals(DefaultGsonUtil.getAsString(object, "code", null)) &&
                        disease.getText().toString().equals(DefaultGsonUtil.getAsString(object, "querystring", null))) {
                    diseaseAdapter.clear();
                    // The adapter is cleared before refilling, so the list holds exactly the
                    // keywords of the latest matching response.
                    JsonArray array = object.get("content").getAsJsonArray();
                    for (JsonElement element : array) {
                        JsonObject obj = element.getAsJsonObject();
                        diseaseAdapter.add(DefaultGsonUtil.getAsString(obj, "keyword", ""));
                    }
                    diseaseAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == CODE_PATIENT) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject object = parser.parse(new String(data, "utf-8")).getAsJsonObject();
                if ("ok".equals(DefaultGsonUtil.getAsString(object, "code", null)) &&
                        patientName.getText().toString().equals(DefaultGsonUtil.getAsString(object, "querystring", null))) {
                    patientSuggAdapter.clear();
                    JsonArray array = object.get("content").getAsJsonArray();
                    for (JsonElement element : array) {
                        JsonObject obj = element.getAsJsonObject();
                        PatientSuggAdapter.Patient patient = new PatientSuggAdapter.Patient();
                        patient.name = DefaultGsonUtil.getAsString(obj, "patient_name", "");
                        // A missing sex or age defaults to -1, the unset value used throughout
                        // this class.
                        patient.gender = DefaultGsonUtil.getAsInt(obj, "patient_sex", -1);
                        patient.age = DefaultGsonUtil.getAsInt(obj, "patient_age", -1);
                        patientSuggAdapter.add(patient);
                    }
                    patientSuggAdapter.notifyDataSetChanged();
                    // Sets the drop-down to the whole patient row's last measured width instead of
                    // the name field's width.
                    patientName.setDropDownWidth(patientContainer.getMeasuredWidth());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable ex, String url, int requestCode) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    @Override
    public void dialogCallback(int requestCode, Object object) {
        if (requestCode == CODE_SAVE) {
            if (entryMRItem != null) {
                saveEntryMRItem(entryMRItem);
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_storage");
            }
        } else if (requestCode == CODE_DELETE) {
            if (entryMRItem != null) {
                delete(entryMRItem.getId(), entryMRItem.getUid());
                MobClickAgentUtil.onEvent(MRItemActivity.this, "item_delete");
            }
        }
    }

    @Override
    public void shareCallback(boolean isSuccess) {
        if (isSuccess) {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        }
    }

    /**
     * Any MRShowingTextChangeEvent marks the screen as changed, subject to saveFlag.
     */
    public void onEventMainThread(MRShowingTextChangeEvent itemDrawEvent) {
        showSave();
    }

    /**
     * Only events with an audio id and item type 1, the type this screen plays with, are handled.
     * Progress is clamped to the seek bar maximum, e.g. progress 75 with max 60 shows 60. Type 3
     * returns the bar to zero, types 0 and 1 show playing and type 2 shows paused; that selected
     * state decides what the play button does next.
     */
    public void onEventMainThread(MediaPlayEvent event){
        if(event != null && event.getAudioItem() != null){
            PlayAudioItem playAudioItem = event.getAudioItem();
            if(playAudioItem.getAudioId() != null && playAudioItem.getItemType() == 1){
                int type = event.getType();
                if(type == 3){//播放完毕
                    mSeekBar.setProgress(0);
                    mAudioPlay.setSelected(false);
                }else if(type == 0){//开始播放
                    mSeekBar.setProgress(playAudioItem.getCurrentProgress() > mSeekBar.getMax() ?
                            mSeekBar.getMax() : playAudioItem.getCurrentProgress());
                    mAudioPlay.setSelected(true);
                }else if(type == 1){
                    mSeekBar.setProgress(playAudioItem.getCurrentProgress() > mSeekBar.getMax() ?
                            mSeekBar.getMax() : playAudioItem.getCurrentProgress());
                    mAudioPlay.setSelected(true);
                }else if(type == 2){//暂停播放
                    mSeekBar.setProgress(playAudioItem.getCurrentProgress() > mSeekBar.getMax() ?
                            mSeekBar.getMax() : playAudioItem.getCurrentProgress());
                    mAudioPlay.setSelected(false);
                }
            }
        }
    }

    /**
     * Each service call below is wrapped so a failure is printed rather than thrown out of the UI
     * callback that made it.
     */
    private void pausePlay(){
        try {
            if (mediaPlayService != null){
                mediaPlayService.pause();
            }
        }catch (Throwable tr){tr.printStackTrace();}
    }

    private void startPlay(){
        try {
            if (mediaPlayService != null){
                mediaPlayService.start();
            }
        }catch (Throwable tr){tr.printStackTrace();}
    }

    private void seekTo(int progress){
        try {
            if (mediaPlayService != null){
                mediaPlayService.seekTo(progress);
            }
        }catch (Throwable tr){tr.printStackTrace();}
    }

    /**
     * Passes the entry id, audio URI, 0, the duration as an int and a trailing 1 that matches the
     * item type onEventMainThread accepts; nothing is played without a connected service and an
     * entry id.
     */
    private void playAudioItem(){
        try {
            if (mediaPlayService != null && entryMRItem != null && !TextUtils.isEmpty(entryMRItem.getId())){
                mediaPlayService.play(new PlayAudioItem(entryMRItem.getId(),entryMRItem.getAudioUri(),
                        0,(int) entryMRItem.getAudioDuration(),1));
            }
        }catch (Throwable tr){tr.printStackTrace();}
    }

}
