/*
 * Runs the app's main screen: a bottom tab bar swaps three fragments in one container, creating
 * each on first use, and a record toolbar slides up from the bottom behind a mask. onCreate loads
 * config, registers with EventBus, builds the UI, and starts background work: local unsynced-row
 * queries, remote sync, an update check and a voice-invite lookup. The update check and the invite
 * lookup share this activity as their ResponseCallBack, and onSuccess tells them apart by request
 * code. Sync events arrive through the onEventMainThread methods and are forwarded to
 * SyncDataManager. One-shot flags for tips, sync and permissions live in preference files named by
 * AppConfig.UID and AppConfig.MID.
 */
package com.evrovan.medicalrecord.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dao.InformationDao;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.dialog.EditDialog;
import com.evrovan.medicalrecord.dialog.UpdateDialog;
import com.evrovan.medicalrecord.fragments.DiscoveryFragment;
import com.evrovan.medicalrecord.fragments.MRFragment;
import com.evrovan.medicalrecord.fragments.SettingFragment;
import com.evrovan.medicalrecord.imageuploader.BackGroundImageUploaderService;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.EntryMRSSyncEvent;
import com.evrovan.medicalrecord.message.EntryMRSyncEvent;
import com.evrovan.medicalrecord.message.NoteDetailSyncEvent;
import com.evrovan.medicalrecord.message.SearchHistoryEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.PushUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EntryActivity extends CommonActivity implements View.OnClickListener, DialogCallback, ResponseCallBack {

    /**
     * Update-check request address, with the app's version code appended as the v parameter; only
     * startAppUpdateCheck uses it.
     */
    private static final String UPDATELINK = "http://updates.example/update_platform/update.php?appname=zhongyian&v="
            + AppConfig.VERSIONCODE;

    public static final String ID = "id";
    public static final String TAG = "EntryActivity";
    public final static String URL = "url";
    public final static String TAGNAME = "首页";
    /**
     * Type passed to EditDialog in initDialog and matched again in dialogCallback to create a new
     * folder item.
     */
    public static final int ADD = 0;
    /**
     * UPDATEREQUEST (0) and VOICEREQUEST (1) tag the two network tasks so that onSuccess can route
     * each JSON reply.
     */
    private static final int UPDATEREQUEST = 0;
    /**
     * Duration in milliseconds of both toolbar slide animations.
     */
    private static final long ANIMDURATION = 200;
    private static final int VOICEREQUEST = 1;
    /**
     * MORE_SUGG_REQUEST and BIND_REQUEST reuse the values 0 and 1, but they are activity request
     * codes read only in onActivityResult, so they never meet the network codes.
     */
    public static final int MORE_SUGG_REQUEST = 0;
    public static final int BIND_REQUEST = 1;

    /**
     * mCurrentTab and mCurrentFragment must always change together; onClick hides mCurrentFragment
     * before it shows the newly chosen one.
     */
    private FragmentManager fm;
    private Fragment mCurrentFragment;
    private View mCurrentTab;
    private View mBottomMRTab;
    private View mBottomEditTab;
    private View mBottomToolTab;
    private View mBottomMeTab;
    private View mFavTips;
    private View mRecordTips;
    private View mVoiceTips;
    private ImageView mMREditView;
    private MRFragment mrFragment;
    private DiscoveryFragment discoveryFragment;
    private SettingFragment settingFragment;
    private EditDialog mEditDialog;
    private View mMask;
    private View mMRToolBarContainer;
    private View mWriteBtn;
    private View mVoiceBtn;
    private TextView mVoiceTipsText;
    private View mMRSBtn;
    /**
     * inAnim slides the toolbar in and outAnim slides it out; both are built once in init and
     * restarted on every show or hide.
     */
    private Animator inAnim;
    private Animator outAnim;
    /**
     * Both tasks are kept so that a restart or onDestroy can mark the running request stopped.
     */
    private AsyncNetWorkTask updateTask;
    private AsyncNetWorkTask otherTask;
    private String url;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EventBus registration comes before the DAO queries, so that any sync event they post can
        // reach the handlers below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        // 初始化配置
        AppManager.initConfigs(this.getApplicationContext());

        //注册组件
        EventBus.getDefault().register(this);
        //初始化UI
        init();
        // The edit dialog is created up front; showEditDialog only shows it.
        initDialog();
        // 异步查询本地未同步的数据
        new EntryMRItemDao().asyncQueryNoSync(com.evrovan.medicinelib.config.AppConfig.UID);
        new EntryMRSItemDao().asyncQueryNoSync(com.evrovan.medicinelib.config.AppConfig.UID);
        new NoteDetailDao().asyncQueryNoSync(com.evrovan.medicinelib.config.AppConfig.UID);
        new InformationDao().asyncDeleteInformation(com.evrovan.medicinelib.config.AppConfig.UID);

        // Fetches the voice-invite flag, which is saved as "speech" and later read by
        // showMRToolBar.
        startWhiteListRefresh();

        startRemoteSync();

        // 检查新版跟新
        startAppUpdateCheck();

        // 申请应用权限，android 6.0以上，需要申请动态权限
        startRequestPermission();

        // 注册推送消息
        PushUtil.initPushService(getApplicationContext(), AppUtil.getChannel(getApplicationContext()));

        Intent intent = new Intent(getApplicationContext(),
                MediaPlayService.class);
        // Any Throwable from starting the media service is only logged, so the rest of onCreate
        // still runs.
        try {
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The URL extra wins: when both extras are present, only the browser jump happens and the
        // ID extra is ignored.
        String url = getIntent().getStringExtra(URL);
        // 跳转到支持的浏览器
        if (url != null && !"".equals(url)) {
            AppUtil.gotoUrl(url, this, false);
        } else {
            String id = getIntent().getStringExtra(ID);
            // 跳转到专属诊疗包
            if (id != null && !"".equals(id)) {
                // "from" carries TAG so the detail screen knows it was opened from here.
                Intent intent1 = new Intent(this, MedicalBookDetailActivity.class);
                intent1.putExtra("book_id", id);
                intent1.putExtra("from", TAG);
                startActivity(intent1);
            }
        }

    }

    private void initStrictMode() {
        if(android.os.Build.VERSION.SDK_INT > 9) {
        }
    }

    /**
     * Marks any earlier invite request stopped before replacing it, so that only the newest task
     * is tracked; its reply comes back to onSuccess with VOICEREQUEST.
     */
    private void startWhiteListRefresh() {
        if (otherTask != null) {
            otherTask.setStopped(true);
        }

        otherTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_get_invite", "&type=speech"), false, AsyncNetWorkTask.GET, VOICEREQUEST);
        otherTask.execute();
    }

    /**
     * Limits update checks to at most one per calendar day. "day" holds local midnight of the last
     * check, and a new check runs only once 24 hours past that midnight have gone by. Example: a
     * check at 15:00 stores 00:00 of that day, so every later launch is skipped until 00:00 of the
     * next day. On first install "day" is 0, so the check runs at once. The check is also skipped
     * for one channel.
     */
    private void startAppUpdateCheck() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long now = System.currentTimeMillis();
        long today = sharedPreferences.getLong("day", 0);
        // 检测一天一次的更新
        if (today + 24 * 60 * 60 * 1000 < now && !"gongxinbu".equals(AppUtil.getChannel(getApplicationContext()))) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long todayMill = calendar.getTimeInMillis();
            // Midnight is saved before the request is sent, so a failed request is not retried
            // until the next day.
            editor.putLong("day", todayMill);
            editor.commit();
            if (updateTask != null) {
                updateTask.setStopped(true);
            }
            updateTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), UPDATELINK, false, AsyncNetWorkTask.GET, UPDATEREQUEST);
            updateTask.execute();
        }
    }

    /**
     * Runtime permissions exist only from Android M on. The "permissionReq" flag is set before the
     * check, so the system prompt is requested at most once while the preferences survive, even if
     * the user denies it.
     */
    private void startRequestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (sharedPreferences.getBoolean("permissionReq", false)) {
            return;
        } else {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("permissionReq", true).apply();
        }
        // A result of 0 is PackageManager.PERMISSION_GRANTED; the request is skipped only when all
        // five permissions are already granted.
        if ((ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0) && (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) &&
                (ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) && (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) &&
                (ActivityCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0)) {
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO"}, 0);
    }

    /**
     * Without an active connection the method returns early, so neither the one-time remote load
     * nor the image upload runs on that launch.
     */
    private void startRemoteSync() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return;
        }
        // The "sync" flag is kept per user in the file named by AppConfig.UID. It is set right
        // after loadRemoteData is called, so the full remote load is started only once for each
        // user.
        SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
        boolean sync = sharedPreferences.getBoolean("sync", false);
        if (!sync) {
            SyncDataManager.loadRemoteData(AppConfig.UID);
            sharedPreferences.edit().putBoolean("sync", true).commit();
        }

        int type = info.getType();
        // 然后判断网络是不是wifi
        if (type == ConnectivityManager.TYPE_WIFI) {
            // 每次打开都尝试同步一次图片
            Intent intent = new Intent(this, BackGroundImageUploaderService.class);
            intent.putExtra("uid", AppConfig.UID);
            intent.putExtra("from", BackGroundImageUploaderService.FROMNORMAL);
            try {
                startService(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up views, builds the toolbar animations and shows the discovery fragment as the first
     * tab.
     */
    private void init() {
        mFavTips = findViewById(R.id.tips_fav);
        mRecordTips = findViewById(R.id.tips_record);
        mVoiceTips = findViewById(R.id.tips_voice);
        mVoiceTipsText = (TextView) findViewById(R.id.tips_voice_text);
        mMRToolBarContainer = findViewById(R.id.mr_tool_bar);
        // The toolbar starts 168dp below its resting place and slides up to translationY 0.
        inAnim = ObjectAnimator.ofFloat(mMRToolBarContainer, "translationY", DeviceUtil.dip2px(168), 0);
        inAnim.setDuration(ANIMDURATION);
        inAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mMask.setVisibility(View.VISIBLE);
                mMRToolBarContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The voice tip shows only the first time the toolbar finishes sliding in, tracked
                // by "tips_voice" in the file named by AppConfig.MID.
                SharedPreferences preference = getApplicationContext().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
                if (preference != null) {
                    boolean tipsVoice = preference.getBoolean("tips_voice", false);
                    if (!tipsVoice) {
                        preference.edit().putBoolean("tips_voice", true).apply();
                        mVoiceTips.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        outAnim = ObjectAnimator.ofFloat(mMRToolBarContainer, "translationY", 0, DeviceUtil.dip2px(168));
        outAnim.setDuration(ANIMDURATION);
        outAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mVoiceTips.isShown()) {
                    mVoiceTips.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The toolbar and mask are set to GONE only after the slide-out ends, so the slide
                // stays visible while it runs.
                mMRToolBarContainer.setVisibility(View.GONE);
                mMask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mMREditView = (ImageView) findViewById(R.id.mr_edit);
        // mMask is assigned after the listeners are built, which is fine because the listeners
        // read the field only when an animation runs.
        mMask = findViewById(R.id.mask);
        mWriteBtn = findViewById(R.id.new_mr_btn);
        mVoiceBtn = findViewById(R.id.new_mr_voice_btn);
        mMRSBtn = findViewById(R.id.new_folder_btn);
        mBottomMRTab = findViewById(R.id.bottom_entry_mr);
        mBottomEditTab = findViewById(R.id.bottom_entry_edit);
        mBottomToolTab = findViewById(R.id.bottom_entry_tool);
        mBottomMeTab = findViewById(R.id.bottom_entry_me);
        mCurrentTab = mBottomToolTab;
        mBottomToolTab.setSelected(true);
        fm = getFragmentManager();
        // Fragments are first looked up by tag so that after recreation the ones the
        // FragmentManager restored are reused instead of added twice.
        discoveryFragment = (DiscoveryFragment) fm.findFragmentByTag("discovery");
        mrFragment = (MRFragment) fm.findFragmentByTag("mr");
        settingFragment = (SettingFragment) fm.findFragmentByTag("setting");
        FragmentTransaction transaction = fm.beginTransaction();
        if (discoveryFragment == null) {
            discoveryFragment = new DiscoveryFragment();
            transaction.add(R.id.fragment_container, discoveryFragment, "discovery");
        } else {
            transaction.show(discoveryFragment);
        }
        if (mrFragment != null) {
            transaction.hide(mrFragment);
        }
        if (settingFragment != null) {
            transaction.hide(settingFragment);
        }
        transaction.commit();
        mCurrentFragment = discoveryFragment;
        mBottomMRTab.setOnClickListener(this);
        mBottomEditTab.setOnClickListener(this);
        mBottomToolTab.setOnClickListener(this);
        mBottomMeTab.setOnClickListener(this);
        mWriteBtn.setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mMRSBtn.setOnClickListener(this);
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    private void initDialog() {
        mEditDialog = new EditDialog(this, this, 1, ADD);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 解绑组件
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        System.gc();
        if (updateTask != null) {
            updateTask.setStopped(true);
        }
        if (otherTask != null) {
            otherTask.setStopped(true);
        }
        if (DataBaseHelper.getInstance() != null) {
            DataBaseHelper.getInstance().close();
        }
        super.onDestroy();
    }

    /**
     * 底部标签切换及病历工具栏按钮
     */
    @Override
    public void onClick(View v) {
        // Only the record, tool and me tabs switch fragments.
        if (v == mBottomMRTab || v == mBottomToolTab || v == mBottomMeTab) {
            // Tapping the tab that is already current switches nothing; on the record tab it
            // toggles the toolbar instead.
            if (v != mCurrentTab) {
                mCurrentTab.setSelected(false);
                mCurrentTab = v;
                mCurrentTab.setSelected(true);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.hide(mCurrentFragment);
                if (v == mBottomMRTab) {
                    hideMRToolBar();
                    mMREditView.setVisibility(View.VISIBLE);
                    // The record tip shows once, tracked by "tips_record" in the file named by
                    // AppConfig.MID.
                    SharedPreferences preference = getApplicationContext().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
                    if (preference != null) {
                        boolean tipsRecord = preference.getBoolean("tips_record", false);
                        if (!tipsRecord) {
                            mRecordTips.setVisibility(View.VISIBLE);
                            preference.edit().putBoolean("tips_record", true).apply();
                        }
                    }
                    if (mrFragment == null) {
                        mrFragment = new MRFragment();
                        transaction.add(R.id.fragment_container, mrFragment, "mr");
                    } else {
                        transaction.show(mrFragment);
                    }
                    mCurrentFragment = mrFragment;
                    MobClickAgentUtil.onEvent(this, "entry_bottom_mr_btn");
                } else if (v == mBottomToolTab) {
                    hideMRToolBar();
                    mMREditView.setVisibility(View.GONE);
                    if (discoveryFragment == null) {
                        discoveryFragment = new DiscoveryFragment();
                        transaction.add(R.id.fragment_container, discoveryFragment, "discovery");
                    } else {
                        transaction.show(discoveryFragment);
                    }
                    mCurrentFragment = discoveryFragment;
                    refreshMRToolBar();
                    mMREditView.setVisibility(View.GONE);
                    MobClickAgentUtil.onEvent(this, "entry_bottom_discovery_btn");
                } else {
                    hideMRToolBar();
                    mMREditView.setVisibility(View.GONE);
                    if (settingFragment == null) {
                        settingFragment = new SettingFragment();
                        transaction.add(R.id.fragment_container, settingFragment, "setting");
                    } else {
                         transaction.show(settingFragment);
                    }
                    mCurrentFragment = settingFragment;
                    MobClickAgentUtil.onEvent(this, "entry_bottom_me_btn");
                }
                // The transaction already holds the hide of the old fragment plus the add or show
                // of the new one, so both happen in one commit.
                transaction.commit();
            } else if (v == mBottomMRTab) {
                // mMREditView's selected state is the toolbar's open flag: showMRToolBar sets it
                // and hideMRToolBar clears it.
                if (mMREditView.isSelected()) {
                    hideMRToolBar();
                } else {
                    showMRToolBar();
                }
            }
        } else if (v == mWriteBtn) {
            // Each toolbar button hands off to mrFragment only if it exists, then closes the
            // toolbar.
            if (mrFragment != null) {
                mrFragment.gotoWrite();
            }
            hideMRToolBar();
            MobClickAgentUtil.onEvent(getApplicationContext(), "mr_write_btn");
        } else if (v == mVoiceBtn) {
            // The voice button's selected state mirrors the "speech" invite flag set in
            // showMRToolBar; without the invite, only a toast is shown.
            if (mVoiceBtn.isSelected()) {
                if (mrFragment != null) {
                    mrFragment.gotoVoice();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.voice_unselected), Toast.LENGTH_SHORT).show();
            }
            MobClickAgentUtil.onEvent(getApplicationContext(), "mr_voice_btn");
            hideMRToolBar();
        } else if (v == mMRSBtn) {
            if (mrFragment != null) {
                mrFragment.gotoMRS();
            }
            MobClickAgentUtil.onEvent(getApplicationContext(), "mrs_write_btn");
            hideMRToolBar();
        }
    }

    private void refreshMRToolBar() {
        hideMRToolBar();
    }

    /**
     * Clears the open flag and runs the slide-out. This also happens on every tab switch, even if
     * the toolbar is already closed, and the end listener then simply sets GONE again.
     */
    private void hideMRToolBar() {
        mRecordTips.setVisibility(View.GONE);
        mMREditView.setSelected(false);
        outAnim.start();
    }

    /**
     * Sets the voice button from the cached "speech" flag. If the invite request has not returned
     * yet, the default false leaves voice disabled.
     */
    private void showMRToolBar() {
        SharedPreferences preferences = getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
        if (preferences != null) {
            boolean inVited = preferences.getBoolean("speech", false);
            if (inVited) {
                mVoiceBtn.setSelected(true);
                mVoiceTipsText.setText(getString(R.string.voice_selected));
            } else {
                mVoiceBtn.setSelected(false);
                mVoiceTipsText.setText(getString(R.string.voice_unselected));
            }
        }
        mRecordTips.setVisibility(View.GONE);
        mMREditView.setSelected(true);
        inAnim.start();
    }

    public void onEventMainThread(SearchHistoryEvent searchHistoryEvent) {
    }

    public void onEventMainThread(EntryMRSyncEvent event) {
        if (event != null && event.getType() == 1 && event.getEntryMRItems() != null) {
            List<EntryMRItem> entryMRItems = new ArrayList<>();
            for (EntryMRItem entryMRItem : event.getEntryMRItems()) {
                if (!TextUtils.isEmpty(entryMRItem.getAudioUri()) && entryMRItem.getAudioUri().startsWith("file://")) {
                    continue;
                }
                entryMRItems.add(entryMRItem);
            }
            SyncDataManager.syncLocalMRItems(entryMRItems);
        }
    }

    /**
     * Type 1 folder events pass every item through with no filtering.
     */
    public void onEventMainThread(EntryMRSSyncEvent event){
        if (event != null && event.getType() == 1 && event.getEntryMRSItems() != null){
            SyncDataManager.syncLocalMRSItems(event.getEntryMRSItems());
        }
    }

    /**
     * Note details are synced under AppConfig.UID with no type check.
     */
    public void onEventMainThread(NoteDetailSyncEvent event) {
        if (event != null && event.getNoteDetailItems() != null) {
            SyncDataManager.syncUpdateNoteDetailItems(event.getNoteDetailItems(), AppConfig.UID);
        }
    }

    @Override
    public void dialogCallback(int type, Object msg) {
        // msg is cast to String, so the dialog must deliver a String; the cast sits outside any
        // try, so another type would throw. The id is the MD5 of "mr" plus the current millis plus
        // the library's MID, and both timestamps are set to the same now.
        if (type == ADD && msg != null) {
            long now = System.currentTimeMillis();
            String bagId = com.evrovan.medicinelib.util.AppUtil.getMD5("mr" + now + com.evrovan.medicinelib.config.AppConfig.MID);
            EntryMRSItem entryMRSItem = new EntryMRSItem(bagId, com.evrovan.medicinelib.config.AppConfig.UID, (String) msg, now, now);
            new EntryMRSItemDao().asyncSaveEntryMRSItem(entryMRSItem);
        }
    }

    public void showEditDialog() {
        // The isShowing check keeps a second tap from showing the dialog twice.
        if (mEditDialog != null && mEditDialog.isShowing() == false) {
            mEditDialog.show();
        }
    }

    public void gotoPersonal() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
        SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
        if (preferences != null) {
            // "fav_tips" packs two bytes. The low byte must be non-zero for the tip to show, and
            // the next byte, when 0xff, marks it as already shown. Example: 0x01 passes the check,
            // the tip shows for 3000 ms, and 0xff01 is stored, so the next resume skips it.
            int favTips = preferences.getInt("fav_tips", 0);
            // 没显示过并且没点过
            if ((favTips & 0xff) != 0 && (favTips >> 8 & 0xff) == 0) {
                mFavTips.setVisibility(View.VISIBLE);
                // The Handler is created on the main thread in onResume, so hiding the tip runs on
                // the UI thread 3 seconds later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mFavTips != null) {
                            mFavTips.setVisibility(View.GONE);
                        }
                    }
                }, 3000);
                preferences.edit().putInt("fav_tips", 0xff00 | favTips).apply();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Any parse error, such as a failed cast or a missing key, is caught and logged, and the
        // screen carries on.
        if (data != null) {
            try {
                JsonObject obj = (JsonObject) data;
                if (requestCode == UPDATEREQUEST) {
                    String code = DefaultGsonUtil.getAsString(obj, "code", null);
                    if ("ok".equals(code)) {
                        int updateVersion = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getInt("updateversioncode", 0);
                        obj = DefaultGsonUtil.getAsJsonObject(obj, "content", null);
                        if (obj != null) {
                            String mUpdateUrl = obj.get("url").getAsString();
                            int versioncode = obj.get("ver_num").getAsInt();
                            String versionname = obj.get("ver_name").getAsString();
                            // The dialog needs a server version above the installed one and at
                            // least "updateversioncode". Example: installed 10 and stored 12 with
                            // server 11 gives no dialog; server 12 shows it.
                            if (versioncode > AppUtil.getVersionCode(getApplicationContext()) && versioncode >= updateVersion) {
                                UpdateDialog updateDialog = new UpdateDialog(this, versioncode, versionname, mUpdateUrl);
                                updateDialog.show();
                            }
                        }
                    }
                } else if (requestCode == VOICEREQUEST) {
                    String code = DefaultGsonUtil.getAsString(obj, "code", null);
                    if ("ok".equals(code)) {
                        // If "content" or "invited" is missing, the default false is stored, which
                        // keeps the voice button disabled.
                        boolean invited = DefaultGsonUtil.getAsBoolean(DefaultGsonUtil.getAsJsonObject(obj, "content", null), "invited", false);
                        SharedPreferences preferences = getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
                        if (preferences != null) {
                            preferences.edit().putBoolean("speech", invited).apply();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        e.printStackTrace();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from suggestions always reloads the history; only RESULT_OK also calls onQuit.
        if (requestCode == MORE_SUGG_REQUEST) {
            if (discoveryFragment != null) {
                discoveryFragment.loadHistoryAsync();
            }
            if (resultCode == Activity.RESULT_OK) {
                if (discoveryFragment != null) {
                    discoveryFragment.onQuit();
                }
            }
        } else if (requestCode == BIND_REQUEST){
            // On a successful bind, the "bind_phone" extra is passed to settingFragment if that
            // tab was ever created.
            if (resultCode == Activity.RESULT_OK) {
                if (settingFragment != null) {
                    settingFragment.bindPhone(data.getStringExtra("bind_phone"));
                }
            }
        }
    }
}
