/*
 * Settings screen that shows the account's state and sends each row tap to another screen or
 * action. On creation it reads a login flag from the launching intent. When logged out it hides
 * the password, notes and binding rows. When logged in it requests the user profile and starts an
 * asynchronous note count. The profile response sets the nickname, avatar and phone/WeChat binding
 * flags, which decide what the password and bind-phone taps do. WeChat binding runs a third-party
 * login first, then a second request that reuses the same task slot; note counts arrive as
 * EventBus events between registration in onCreate and unregistration in onDestroy.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.LoginCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.login.BindPhoneActivity;
import com.evrovan.medicalrecord.login.ForgetPassWdActivity;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.message.NoteBookDataDeleteEvent;
import com.evrovan.medicalrecord.message.NoteDataChangedEvent;
import com.evrovan.medicalrecord.message.NoteDetailNumEvent;
import com.evrovan.medicalrecord.model.ThirdPartyLogin;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ShareUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

/**
 * Acts as the click listener for every row, as the response callback for both network requests,
 * and as the login callback for WeChat binding.
 */
public class SettingActivity extends CommonActivity implements View.OnClickListener,
                                                               ResponseCallBack, LoginCallback {
    /**
     * Intent extra key for the logged-in flag; if it is absent, AppConfig.LOGIN is used instead.
     */
    public static final String LOGIN = "login";

    public static final String TAG     = "SettingActivity";
    public static final String TAGNAME = "设置";

    private RelativeLayout mPasswdBtn;
    private RelativeLayout mUsBtn;
    private RelativeLayout mContactBtn;
    private RelativeLayout mShareBtn;
    private LinearLayout   mLogBtn;
    private RelativeLayout mBindWeChatBtn;
    private RelativeLayout mBindPhoneBtn;
    private RelativeLayout mNoteBtn;

    private ImageButton    mBack;
    private TextView       mTitle;
    private NetWorkImageView mHeadIcon;

    private TextView mTextContent;

    private TextView  mBindPhoneContent;
    private TextView  mBindWeChatContent;
    private TextView  mNoteNum;
    private TextView  mPassWdContent;

    private View mBindContainer;
    private View mContainer;

    /**
     * Read once in init and not changed afterwards, so a logout tap does not change this screen's
     * layout or event handling.
     */
    private boolean   login;
    /**
     * Becomes true on any non-null profile response, even one whose code is not "ok"; until then,
     * password and bind-phone taps do nothing.
     */
    private boolean   isUserInfoLoaded = false;
    private boolean   isPhoneBind      = false;
    private boolean   isWeChatBind     = false;
    /**
     * Comes from the profile's "phone" field or from the bind-phone screen's result, and is passed
     * as the uid to the password screen.
     */
    private String    phoneNumber;
    private SharedPreferences mPreferences;
    /**
     * These two codes tell onSuccess which network response arrived; BINDREQUESTCODE belongs to
     * activity results, a separate channel, so sharing the value 0 does not collide.
     */
    private static final int USERDATA_REQUEST  = 0;
    private static final int BINDWECHAT_REQUEST = 1;
    public static final int BINDREQUESTCODE = 0;

    /**
     * Single slot shared by the profile and WeChat-bind requests; starting a new request stops
     * whichever one is still held.
     */
    private AsyncNetWorkTask userTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before init so the count event from asyncQueryNum, which init starts, has a
        // receiver when it is posted.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_setting);
        init();
        // Logs a page view for this screen under its tag and title.
        UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, AppUtil.getTcmUrl("get_userinfo", ""), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (userTask != null) {
            // Stops the pending request so its callback does not update views of a destroyed
            // activity.
            userTask.setStopped(true);
        }
    }

    private void init() {
        // Preferences file named after the current uid; the profile handler stores nickname and
        // head_url here.
        mPreferences = getSharedPreferences(AppConfig.UID, MODE_PRIVATE);
        login = getIntent().getBooleanExtra(LOGIN, AppConfig.LOGIN);
        mBack = (ImageButton) findViewById(R.id.back);
        mTitle = (TextView) findViewById(R.id.title);
        mHeadIcon = (NetWorkImageView) findViewById(R.id.head_icon);
        mHeadIcon.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
        mPasswdBtn = (RelativeLayout) findViewById(R.id.passwd_container);
        mUsBtn = (RelativeLayout) findViewById(R.id.me_container);
        mContactBtn = (RelativeLayout) findViewById(R.id.contact_container);
        mShareBtn = (RelativeLayout) findViewById(R.id.share_container);
        mBindPhoneBtn = (RelativeLayout) findViewById(R.id.bind_phone_container);
        mBindWeChatBtn = (RelativeLayout) findViewById(R.id.bind_wechat_container);
        mNoteBtn = (RelativeLayout) findViewById(R.id.note_container);

        mLogBtn = (LinearLayout) findViewById(R.id.log);
        mTextContent = (TextView) findViewById(R.id.log_content);
        mBindPhoneContent = (TextView) findViewById(R.id.bind_phone_status);
        mBindWeChatContent = (TextView) findViewById(R.id.bind_wechat_status);
        mPassWdContent = (TextView) findViewById(R.id.passwd_content);
        mNoteNum = (TextView) findViewById(R.id.note_num);

        mBack.setOnClickListener(this);
        mPasswdBtn.setOnClickListener(this);
        mUsBtn.setOnClickListener(this);
        mContactBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mLogBtn.setOnClickListener(this);
        mBindPhoneBtn.setOnClickListener(this);
        mBindWeChatBtn.setOnClickListener(this);
        mNoteBtn.setOnClickListener(this);

        // Logged-out users have no password or notes to manage, so those rows are hidden.
        if (!login) {
            mPasswdBtn.setVisibility(View.GONE);
            mNoteBtn.setVisibility(View.GONE);
        } else {
            mTextContent.setText("退出登录");
            mNoteBtn.setVisibility(View.VISIBLE);
        }

        mBindContainer = findViewById(R.id.bind_container);
        mContainer = findViewById(R.id.container);
        if (!login) {
            mBindContainer.setVisibility(View.GONE);
            // Takes the content container's params, sets a zero top margin and applies them to the
            // hidden binding block.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContainer
                    .getLayoutParams();
            params.topMargin = 0;
            mBindContainer.setLayoutParams(params);
        } else {
            // Stops any earlier request before replacing the slot, so only one user-info request
            // is active.
            if (userTask != null) {
                userTask.setStopped(true);
            }
            userTask = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl("get_userinfo", ""), false, AsyncNetWorkTask.GET, USERDATA_REQUEST);
            userTask.execute();
        }
        if (login) {
            // The count is not returned here; it comes back later as a NoteDetailNumEvent handled
            // below.
            new NoteDetailDao().asyncQueryNum(AppConfig.UID);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPasswdBtn) {
            // Ignored until the profile has loaded, because the bound phone is not known before
            // then.
            if (isUserInfoLoaded) {
                // With phone "138..." bound, this opens the password screen (from=1) with that
                // number; with an empty or null phone, it opens phone binding for a result handled
                // in onActivityResult.
                if (isPhoneBind && phoneNumber != null && !"".equals(phoneNumber)) {
                    MobClickAgentUtil.onEvent(this, "setting_mod_passwd");
                    Intent intent = new Intent(this, ForgetPassWdActivity.class);
                    intent.putExtra("from", 1);
                    intent.putExtra("uid", phoneNumber);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, BindPhoneActivity.class);
                    intent.putExtra("bind_uid", AppConfig.UID);
                    startActivityForResult(intent, BINDREQUESTCODE);
                }
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "passwd", "修改密码", "", "",
                        null);
            }
        } else if (v == mUsBtn) {
            MobClickAgentUtil.onEvent(this, "setting_aboutus");
            Intent intent = new Intent(this, ToolbarWebViewActivity.class);
            // The about page URL carries the app version and install channel as query parameters.
            intent.putExtra(
                    "webview_open_url",
                    "http://zhongyi-app.example/zhongyibang/yian/aboutus?ver="
                    + AppConfig.VERSION + "&channel=" + AppUtil.getChannel(this));
            startActivity(intent);
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "aboutUs", "关于我们", "", "", null);
        } else if (v == mContactBtn) {
            MobClickAgentUtil.onEvent(this, "setting_contactus");
            Intent intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "contactUs", "联系我们", "", "", null);
        } else if (v == mShareBtn) {
            MobClickAgentUtil.onEvent(this, "setting_share");
            Intent intent = new Intent(this, ToolbarWebViewActivity.class);
            intent.putExtra("webview_open_url", AppUtil.getHtmlUrl(
                    "/zhongyibang/yian/recommend", ""));
            startActivity(intent);
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "share", "分享", "", "", null);
        } else if (v == mLogBtn) {
            if (login) {
                MobClickAgentUtil.onEvent(this, "setting_logout");
                // Logout is handed to AppManager; the login flag and this screen's views are left
                // as they are.
                AppManager.LogOut(getApplicationContext());
            } else {
                MobClickAgentUtil.onEvent(this, "setting_login");
                startActivity(new Intent(this, LoginActivity.class));
            }
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "log", "登录", "", "", null);
        } else if (v == mBack) {
            finish();
        } else if (v == mBindWeChatBtn) {
            MobClickAgentUtil.onEvent(this, "setting_bind_wechat");
            // 3: WeChat login used for binding
            ShareUtil.login(this, ShareUtil.WECHATTYPE, this);
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindWechat", "绑定微信", "", "", null);
        } else if (v == mBindPhoneBtn) {
            // Same gate as the password row: binding needs the profile loaded first.
            if(isUserInfoLoaded){
                MobClickAgentUtil.onEvent(this, "setting_bind_phone");
                Intent intent = new Intent(this, BindPhoneActivity.class);
                intent.putExtra("bind_uid", AppConfig.UID);
                startActivityForResult(intent, BINDREQUESTCODE);
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindPhone", "绑定微信", "", "",
                    null);
            }
        } else if (v == mNoteBtn) {
            MobClickAgentUtil.onEvent(this, "setting_note");
            Intent intent = new Intent(this, NoteListActivity.class);
            startActivity(intent);
            UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindPhone", "绑定微信", "", "",
                null);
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
        MobClickAgentUtil.onPause(this);
    }

    @Override
    public void onSuccess(Object result, String url, int requestCode) {
        // A null result is ignored, so isUserInfoLoaded stays false and the gated rows remain
        // inactive.
        if (result != null) {
            if (requestCode == USERDATA_REQUEST) {
                // Set before the code check, so an error response still unlocks the gated taps,
                // with both binding flags left false.
                isUserInfoLoaded = true;
                JsonObject jsonObject = (JsonObject) result;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if ("ok".equals(code)) {
                    jsonObject = DefaultGsonUtil.getAsJsonObject(jsonObject, "content", null);
                    if (jsonObject != null) {
                        String nickname = DefaultGsonUtil.getAsString(jsonObject, "nickname", "");
                        String headUrl = DefaultGsonUtil.getAsString(jsonObject, "headurl", "");
                        String phoneNumber = DefaultGsonUtil.getAsString(jsonObject, "phone", "");
                        boolean isWeiXinUser = DefaultGsonUtil.getAsBoolean(jsonObject, "wechat", false);
                        // A missing "phone" key defaults to "", which counts as unbound; the
                        // password row label then becomes "bind phone".
                        if (!"".equals(phoneNumber)) {
                            this.phoneNumber = phoneNumber;
                            isPhoneBind = true;
                            mBindPhoneContent.setText("已绑定");
                        } else {
                            isPhoneBind = false;
                            mPassWdContent.setText("绑定手机");
                        }
                        // Only sets the flag; a false value does not clear an earlier binding
                        // shown on screen.
                        if (isWeiXinUser) {
                            isWeChatBind = true;
                            mBindWeChatContent.setText("已绑定");
                        }
                        // An empty nickname or avatar URL leaves the existing title or icon
                        // unchanged, yet both values, even empty ones, are still saved below.
                        if (nickname.length() > 0) {
                            mTitle.setText(nickname);
                        }
                        if (headUrl.length() > 0) {
                            mHeadIcon.setUrl(headUrl);
                        }
                        // commit writes synchronously on the main thread, overwriting any earlier
                        // cached profile values.
                        mPreferences.edit().putString("nickname", nickname)
                                .putString("head_url", headUrl).commit();
                    }
                }
            } else if(requestCode == BINDWECHAT_REQUEST){
                JsonObject jsonObject = (JsonObject) result;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if("ok".equals(code)){
                    isWeChatBind = true;
                    mBindWeChatContent.setText("已绑定");
                } else {
                    // A missing errno defaults to 0 before being turned into a toast message.
                    int errno = DefaultGsonUtil.getAsInt(jsonObject, "errno", 0);
                    AppUtil.ToastErrorMsg(getApplicationContext(), errno, 0);
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestCode) {

    }

    @Override
    public void loginCallback(boolean isSuccess, ThirdPartyLogin callBackResult) {
        // Binding needs both the WeChat open id and the access token; a failed or partial login
        // does nothing.
        if(isSuccess && callBackResult != null && callBackResult.getToken() != null
          && callBackResult.getOpenId() != null) {
            // Reusing the slot means a profile request that is still pending is stopped, so its
            // data will not be applied.
            if (userTask != null) {
                userTask.setStopped(true);
            }
            // The open id is sent as bind_uid and the token as access_token; the reply is routed
            // by BINDWECHAT_REQUEST.
            userTask = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl(
                            "sf_bind_wechat",
                            "&bind_uid=" + callBackResult.getOpenId()
                            + "&access_token=" + callBackResult.getToken()), false, AsyncNetWorkTask.GET,
                    BINDWECHAT_REQUEST);
            userTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bind-phone result updates state; a cancelled one leaves the flags
        // unchanged.
        if (requestCode == BINDREQUESTCODE && resultCode == RESULT_OK) {
            isPhoneBind = true;
            mBindPhoneContent.setText("已绑定");
            // Once a phone is bound, the password row's label switches back to changing the
            // password.
            mPassWdContent.setText("修改密码");
            // Stores the bound number from the result's "bind_phone" extra so the next password
            // tap goes straight to the password screen.
            phoneNumber = data.getStringExtra("bind_phone");
        }
    }

    /**
     * Runs on the main thread for each count posted by NoteDetailDao; for example, a count of 3
     * shows "3篇笔记".
     */
    public void onEventMainThread(NoteDetailNumEvent event) {
        if(event != null){
          int num = event.getNum();
          mNoteNum.setText(num + "篇笔记");
        }
    }

    /**
     * Any note change triggers a recount while logged in; the new value arrives through the
     * handler above.
     */
    public void onEventMainThread(NoteDataChangedEvent event) {
        if(event != null && login){
            new NoteDetailDao().asyncQueryNum(AppConfig.UID);
        }
    }

    /**
     * Deleting a notebook can remove notes, so the count is queried again when logged in.
     */
    public void onEventMainThread(NoteBookDataDeleteEvent event) {
        if(event != null && login){
            new NoteDetailDao().asyncQueryNum(AppConfig.UID);
        }
    }
}
