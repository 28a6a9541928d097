/*
 * Drives the settings and profile screen: it builds the view, wires every entry to one click
 * handler and shows either the logged-in profile or a login prompt. When the user is logged in it
 * loads the profile over the network, and `onSuccess` turns the JSON reply into a `UserInfo` that
 * `fillUserInfo` draws. EventBus events then adjust that shared `userInfo` and the labels in
 * place: note count, favourites, level, points and profile edits. Replies from network tasks,
 * third-party login and the login dialog all come back to this fragment, which routes them by
 * request code. The EventBus registration in `onCreate` must be matched by the unregister in
 * `onDestroy`.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.AccountSettingActivity;
import com.evrovan.medicalrecord.activity.CollectActivity;
import com.evrovan.medicalrecord.activity.FeedBackActivity;
import com.evrovan.medicalrecord.activity.NoteListActivity;
import com.evrovan.medicalrecord.activity.UserInfoActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.LoginCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.dialog.UpdateDialog;
import com.evrovan.medicalrecord.login.BindPhoneActivity;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.message.NoteBookDataDeleteEvent;
import com.evrovan.medicalrecord.message.NoteDataChangedEvent;
import com.evrovan.medicalrecord.message.NoteDetailNumEvent;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.message.UserLevelChangeEvent;
import com.evrovan.medicalrecord.model.ThirdPartyLogin;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ShareUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

/**
 * The fragment is itself the listener for all of its views, the response callback for its network
 * tasks, the WeChat login callback and the dialog callback, so each callback method has to tell
 * its caller apart by view identity or request code.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, ResponseCallBack, LoginCallback, DialogCallback{
	public static final String  TAG = "SettingFragment";
	public static final String TAGNAME = "设置";

    private RelativeLayout mPasswdBtn;
    private RelativeLayout mUsBtn;
    private RelativeLayout mContactBtn;
    private RelativeLayout mBindWeChatBtn;
    private RelativeLayout mShareBtn;
    private LinearLayout mLogBtn;
    private RelativeLayout mFeedBackBtn;
    private RelativeLayout mNoteBtn;
    private RelativeLayout mBindPhoneBtn;
    private RelativeLayout mUpdateBtn;
    private RelativeLayout mCollectionBtn;

    private TextView mTextContent;
    private TextView mBindPhoneContent;
    private TextView mBindWeChatContent;
    private TextView mPassWdContent;
    private TextView mNoteNum;
    private TextView mSettingStatus;
    private TextView mVersion;
    private View mLogin;

    private View mGradeBtn;
    private TextView mGradeContent;

    private TextView mEditUser;
    private View mSettingInfoContainer;
    private NetWorkImageView mHeadIcon;
    private TextView mNickName;
    private TextView mOtherInfos;
    private TextView mFavNum;

    private TextView mTitle;
    /**
     * Opened in `init` on a private preferences file named after `AppConfig.UID`, so the cached
     * head URL and nickname that `fillUserInfo` writes are kept per account.
     */
    private SharedPreferences mPreferences;

    private DefaultDialog dialog;
    private boolean isUserInfoLoaded = false;
    private AsyncNetWorkTask userTask;
    private AsyncNetWorkTask updateTask;
    /**
     * A snapshot of `AppConfig.LOGIN` taken in `init`; every branch except the head-icon click
     * reads this copy, so a login or logout elsewhere is not seen until the view is built again.
     */
    private boolean login;
    private View mContainer;
    private View mBindContainer;

    private String phoneNumber;
    private boolean isPhoneBind = false;
    private boolean isWeChatBind = false;
    private UserInfo userInfo;

    /**
     * These codes go into each `AsyncNetWorkTask` and come back as `responseCode` in `onSuccess`
     * and `onFailure`, which is how a reply is routed; `BINDWECHAT_REQUEST` is also the activity
     * request code for phone binding.
     */
    private static final int USERDATA_REQUEST = 0;
    private static final int BINDWECHAT_REQUEST = 1;
    private static final int UPDATE_REQUEST = 2;
    private static final String UPDATELINK =  "http://update.example/update_platform/update.php?appname=zhongyian&v="+AppConfig.VERSIONCODE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Greenrobot EventBus delivers events to the `onEventMainThread` methods below on the main
        // thread, so they may touch views directly; the unregister in `onDestroy` balances this
        // call.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the framework attaches the returned view to `container`
        // itself.
        View view = inflater.inflate(R.layout.activity_setting, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // Without a host activity nothing is built and every view field stays null; `onClick` and
        // `onSuccess` make the same check before touching views.
        if(getActivity()!=null){
            // Request code 0 and this fragment as callback, so pressing its button ends in
            // `dialogCallback`, which opens the login screen.
            dialog = new DefaultDialog(getActivity(), 0, this, null, "获取私人空间保存您的笔记", "注册登录");
            mPreferences = getActivity().getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
            login = AppConfig.LOGIN;
            mTitle =((TextView) view.findViewById(R.id.title));

            mHeadIcon = (NetWorkImageView) view.findViewById(R.id.head_icon);
            // Head images loaded by this view are handled by the shared cropping callback
            // singleton.
            mHeadIcon.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
            mPasswdBtn = (RelativeLayout) view.findViewById(R.id.passwd_container);
            mUsBtn = (RelativeLayout) view.findViewById(R.id.me_container);
            mContactBtn = (RelativeLayout) view.findViewById(R.id.contact_container);
            mShareBtn = (RelativeLayout) view.findViewById(R.id.share_container);
            mBindPhoneBtn = (RelativeLayout) view.findViewById(R.id.bind_phone_container);
            mBindWeChatBtn = (RelativeLayout) view.findViewById(R.id.bind_wechat_container);
            mNoteBtn = (RelativeLayout) view.findViewById(R.id.note_container);
            mLogBtn = (LinearLayout) view.findViewById(R.id.log);
            mFeedBackBtn = (RelativeLayout) view.findViewById(R.id.feedback_container);
            mUpdateBtn = (RelativeLayout) view.findViewById(R.id.update_container);
            mCollectionBtn = (RelativeLayout) view.findViewById(R.id.collect_container);

            mTextContent = (TextView) view.findViewById(R.id.log_content);
            mBindPhoneContent = (TextView) view.findViewById(R.id.bind_phone_status);
            mBindWeChatContent = (TextView) view.findViewById(R.id.bind_wechat_status);
            mPassWdContent = (TextView) view.findViewById(R.id.passwd_content);
            mNoteNum = (TextView) view.findViewById(R.id.note_num);
            mSettingStatus = (TextView) view.findViewById(R.id.setStatus);
            mVersion = (TextView) view.findViewById(R.id.version);
            mEditUser = (TextView)view.findViewById(R.id.edit_user);
            mFavNum = (TextView)view.findViewById(R.id.collect_num);
            mLogin = view.findViewById(R.id.login);

            mSettingInfoContainer = view.findViewById(R.id.setting_info_container);
            mNickName = (TextView)view.findViewById(R.id.nickname);
            mOtherInfos = (TextView)view.findViewById(R.id.other_infos);

            mGradeBtn = view.findViewById(R.id.grade_btn);
            mGradeContent = (TextView) view.findViewById(R.id.grade_content);

            mHeadIcon.setOnClickListener(this);
            mPasswdBtn.setOnClickListener(this);
            mUsBtn.setOnClickListener(this);
            mContactBtn.setOnClickListener(this);
            mShareBtn.setOnClickListener(this);
            mLogBtn.setOnClickListener(this);
            mBindPhoneBtn.setOnClickListener(this);
            mBindWeChatBtn.setOnClickListener(this);
            mNoteBtn.setOnClickListener(this);
            mLogin.setOnClickListener(this);
            mFeedBackBtn.setOnClickListener(this);
            mEditUser.setOnClickListener(this);
            mUpdateBtn.setOnClickListener(this);
            mGradeBtn.setOnClickListener(this);
            mCollectionBtn.setOnClickListener(this);

            // The edit-user entry is hidden in both states; logged-in users get three entries
            // marked selected, the grade entry, and the logout label on the log button.
            if(!login){
                mEditUser.setVisibility(View.GONE);
                mGradeBtn.setVisibility(View.GONE);
            }else{
                mEditUser.setVisibility(View.GONE);
                mTextContent.setText("退出登录");
                mNoteBtn.setSelected(true);
                mPasswdBtn.setSelected(true);
                mCollectionBtn.setSelected(true);
                mGradeBtn.setVisibility(View.VISIBLE);
            }

            mBindContainer = view.findViewById(R.id.bind_container);
            mContainer = view.findViewById(R.id.container);

            if(!login){
                UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, "", null);
            }else{
                // Any earlier profile request is stopped before a new one starts, so only the
                // newest reply is expected; it returns to `onSuccess` with `USERDATA_REQUEST`.
                if(userTask!=null){
                    userTask.setStopped(true);
                }
                String url =  AppUtil.getTcmUrl("get_userinfo", "");
                userTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, USERDATA_REQUEST);
                userTask.execute();
                UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, url, null);
            }

            if(login){
                // Starts an asynchronous count of the notes stored for the current UID; this call
                // hands nothing back to the fragment.
                new NoteDetailDao().asyncQueryNum(AppConfig.UID);
            }
            // Only the view for the current state is made visible here; the other keeps the
            // visibility set in the layout.
            if(login){
                mSettingInfoContainer.setVisibility(View.VISIBLE);
                mSettingStatus.setText("已登录");
            }else{
                mLogin.setVisibility(View.VISIBLE);
                mSettingStatus.setText("未登录");
            }
            // The version label comes from the application instance, so it does not depend on the
            // host activity.
            mVersion.setText(AppUtil.getVersion(MedicalRecordApplication.getInstance())+" 版本");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both network tasks are marked stopped, and a dialog that is still showing is dismissed
        // so its window does not outlive the host activity.
        EventBus.getDefault().unregister(this);
        if(userTask!=null){
            userTask.setStopped(true);
        }
        if(updateTask != null){
            updateTask.setStopped(true);
        }
        if(dialog!=null){
            if(dialog.isShowing())
                dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in `init`, so any view added there
        // needs both a `setOnClickListener(this)` call and a branch here.
        if(getActivity()!=null){
            if(v==mPasswdBtn){
                if(!login){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }else{
                    // Until the profile reply has been parsed the account entry does nothing and
                    // logs no click, because `AccountSettingActivity` would get a null `userInfo`.
                    if(!isUserInfoLoaded)return;
                    Intent intent = new Intent(getActivity(), AccountSettingActivity.class);
                    intent.putExtra("userInfo",userInfo);
                    getActivity().startActivity(intent);
                }
                UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "account_setting", "账号设置", "", "", null);
            }else if(v==mCollectionBtn){
                if(!login){
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }else{
                    Intent intent =  new Intent(getActivity(), CollectActivity.class);
                    getActivity().startActivity(intent);
                }
            }else if(v==mUsBtn){
                MobClickAgentUtil.onEvent(getActivity(), "setting_aboutus");
                Intent intent =  new Intent(getActivity(), ToolbarWebViewActivity.class);
                // The about page receives the version and distribution channel as query parameters
                // and is shown in the toolbar web view.
                intent.putExtra("webview_open_url", "http://app.example/zhongyibang/yian/aboutus?ver=" +
                        AppConfig.VERSION+"&channel="+ AppUtil.getChannel(getActivity()));
                getActivity().startActivity(intent);
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "aboutUs", "关于我们", "", "", null);
            }else if(v==mFeedBackBtn){
                Intent intent =  new Intent(getActivity(), FeedBackActivity.class);
                getActivity().startActivity(intent);
                UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "feed_back", "反馈", "", "", null);
            }else if(v==mContactBtn){
                // 联系入口暂无操作
            }else if(v==mShareBtn){
                MobClickAgentUtil.onEvent(getActivity(), "setting_share");
                Intent intent = new Intent(getActivity(), ToolbarWebViewActivity.class);
                intent.putExtra("webview_open_url", AppUtil.getHtmlUrl("/zhongyibang/yian/recommend",""));
                getActivity().startActivity(intent);
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "share", "分享", "", "", null);
            }else if(v==mLogBtn){
                if(login){
                    MobClickAgentUtil.onEvent(getActivity(), "setting_logout");
                    // The logout goes through `AppManager` with the application context, so it
                    // does not depend on this activity staying alive.
                    AppManager.LogOut(getActivity().getApplicationContext());
                    UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "logout", "登出", "", "", null);
                }else{
                    MobClickAgentUtil.onEvent(getActivity(), "setting_login");
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                    UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "log", "登录", "", "", null);
                }

            }else if(v==mBindWeChatBtn){
                MobClickAgentUtil.onEvent(getActivity(), "setting_bind_wechat");
                // This fragment is the `LoginCallback`, so the result of the WeChat authorisation
                // arrives in `loginCallback`.
                ShareUtil.login(getActivity(), ShareUtil.WECHATTYPE, this);
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindWeChat", "绑定微信", "", "", null);
            }else if(v==mBindPhoneBtn){
                if(!isUserInfoLoaded)return;
                MobClickAgentUtil.onEvent(getActivity(), "setting_bind_phone");
                Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
                intent.putExtra("bind_uid", AppConfig.UID);
                // The request is started on the host activity, so Android returns its result to
                // the activity's `onActivityResult` and not to this fragment.
                getActivity().startActivityForResult(intent, BINDWECHAT_REQUEST);
                UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindPhone", "绑定电话", "", "", null);
            }else if(v==mNoteBtn){
                if(login){
                    MobClickAgentUtil.onEvent(getActivity(),"setting_note");
                    Intent intent = new Intent(getActivity(), NoteListActivity.class);
                    getActivity().startActivity(intent);
                    UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "setting_note", "笔记", "", "", null);
                }else{
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
            }else if(v==mLogin){
                getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
            }
            else if(v == mEditUser){
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("userInfo",userInfo);
                getActivity().startActivity(intent);
                UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "editUser", "编辑用户", "", "", null);
            }else if(v == mUpdateBtn){
                // Any running update check is stopped, then the about web page opens, with the
                // channel looked up through the application instance.
                if(updateTask != null){
                    updateTask.setStopped(true);
                }
                Intent intent =  new Intent(getActivity(), ToolbarWebViewActivity.class);
                intent.putExtra("webview_open_url", "http://app.example/zhongyibang/yian/aboutus?ver=" +
                        AppConfig.VERSION+"&channel="+ AppUtil.getChannel(MedicalRecordApplication.getInstance()));
                getActivity().startActivity(intent);

            }else if(v == mGradeBtn){
                Intent intent = new Intent(getActivity(), ToolbarWebViewActivity.class);
                intent.putExtra("webview_open_url", AppUtil.getHtmlUrl("/zhongyibang/yian/level", ""));
                getActivity().startActivity(intent);
            } else if(v == mHeadIcon){
                // The head icon reads the live `AppConfig.LOGIN` flag rather than the `login`
                // snapshot; when logged out the tap does nothing.
                if(AppConfig.LOGIN){
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    intent.putExtra("userInfo",userInfo);
                    getActivity().startActivity(intent);
                    UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "head_icon", "用户头像", "", "", null);
                }
            }
        }
    }

    @Override
    public void onSuccess(Object data, String url, int responseCode) {
        // Replies that come after the host activity is gone, or that carry no data, are dropped.
        if(data!=null && getActivity()!=null){
            try{
                if(responseCode == USERDATA_REQUEST){
                    // This is set only once userInfo is built from an ok reply, so the account
                    // and bind-phone entries stay locked until then.
                    JsonObject result = (JsonObject) data;
                    // Missing fields fall back to the given defaults; for example, a reply without
                    // "points" or "favorite_num" yields 0 for both, and the favourites label is
                    // then blank.
                    String code = DefaultGsonUtil.getAsString(result, "code", null);
                    if ("ok".equals(code)) {
                        JsonObject content = DefaultGsonUtil.getAsJsonObject(result, "content", null);
                        if(null != content){
                            String phone = DefaultGsonUtil.getAsString(content, "phone", null);
                            int sex = DefaultGsonUtil.getAsInt(content, "sex", 0);
                            String nickname = DefaultGsonUtil.getAsString(content, "nickname", "");
                            String province = DefaultGsonUtil.getAsString(content, "province", "");
                            boolean secret = DefaultGsonUtil.getAsBoolean(content, "secret", false);
                            boolean wechat = DefaultGsonUtil.getAsBoolean(content, "wechat", false);
                            String headurl = DefaultGsonUtil.getAsString(content, "headurl", "");
                            String country = DefaultGsonUtil.getAsString(content, "country", "");
                            String identity = DefaultGsonUtil.getAsString(content, "identity", "");
                            String major = DefaultGsonUtil.getAsString(content, "major", "");
                            String hospital = DefaultGsonUtil.getAsString(content, "hospital", "");
                            String birthday = DefaultGsonUtil.getAsString(content, "birthday", "");
                            String city = DefaultGsonUtil.getAsString(content, "city", "");
                            String levelName = DefaultGsonUtil.getAsString(content, "level_name", "");
                            int points = DefaultGsonUtil.getAsInt(content, "points", 0);
                            int favNum = DefaultGsonUtil.getAsInt(content, "favorite_num", 0);
                            userInfo  = new UserInfo(sex, nickname, province, headurl,
                                    country, city, identity, major, hospital,
                                    birthday, secret, wechat, phone, levelName, points);
                            userInfo.setFavNum(favNum);
                            fillUserInfo(userInfo);
                            isUserInfoLoaded = true;
                        }
                    }
                }else if(responseCode == BINDWECHAT_REQUEST){

                }else if(responseCode == UPDATE_REQUEST){

                    // A payload that is not a `JsonObject`, or a content object missing "url",
                    // "ver_num" or "ver_name", throws here and ends in the catch below without any
                    // message to the user.
                    JsonObject obj = (JsonObject)data;
                    String code = DefaultGsonUtil.getAsString(obj, "code", null);
									if ("ok".equals(code)) {
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                        // Reads the version code stored under "updateversioncode"
                                        // in the default preferences, with 0 when nothing has been
                                        // stored.
                                        int updateVersion = sharedPreferences.getInt("updateversioncode", 0);

                                        obj = obj.get("content").getAsJsonObject();
											String updateUrl = obj.get("url").getAsString();
                                            int versioncode = obj.get("ver_num").getAsInt();
                                            String versionname = obj.get("ver_name").getAsString();

											// The server version must be at least both the
											// installed and the stored code. Installed 30 and
											// stored 0 with server 31, or even server 30, opens
											// the dialog; server 29 shows the up-to-date toast.
											if (versioncode >= AppUtil.getVersionCode(getActivity().getApplicationContext()) && versioncode >= updateVersion) {
												new UpdateDialog(getActivity(), versioncode, versionname, updateUrl).show();
                                            } else {
                                                Toast.makeText(getActivity().getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
                                            }
									} else {
                                        Toast.makeText(getActivity().getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
									}
                }
            }catch(Throwable e){
                // Every parsing or view error in either branch is only printed, so the screen
                // keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int responseCode) {
        // Only failures of the update check are shown to the user; profile and WeChat-bind
        // failures pass silently.
        if (responseCode == UPDATE_REQUEST) {
            Toast.makeText(getActivity().getApplicationContext(), "请检查网络设置", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loginCallback(boolean login, ThirdPartyLogin userInfo) {
        if (login) {
            // Binding needs both the token and the open id; if either is missing, or the login
            // failed, no request is sent.
            if (userInfo != null && userInfo.getToken()!= null && userInfo.getOpenId()!=null) {
                // userTask is shared with the user-info load, so the previous task is stopped only
                // once the user info has loaded, and a pending user-info load keeps running.
                if (userTask != null && isUserInfoLoaded) {
                    userTask.setStopped(true);
                }
                // The open id goes out as `bind_uid` and the token as `access_token`, and the
                // reply comes back to `onSuccess` under `BINDWECHAT_REQUEST`.
                userTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("sf_bind_wechat", "&bind_uid="+userInfo.getOpenId()+"&access_token="+userInfo.getToken()), false, AsyncNetWorkTask.GET, BINDWECHAT_REQUEST);
                userTask.execute();
            }
        }
    }

    //设置笔记数量，每删除获取一条都会刷新数量
    public void onEventMainThread(NoteDetailNumEvent event){
        // The count is shown as given; for example, 0 gives the label "0篇笔记".
        if(event != null){
            int num = event.getNum();
            mNoteNum.setText(num+"篇笔记");
        }
    }

    //通知设置笔记数目
    public void onEventMainThread(NoteDataChangedEvent event){
        // Note changes and notebook deletions both start a new count query, but only while logged
        // in.
        if(event != null && login)
            new NoteDetailDao().asyncQueryNum(AppConfig.UID);
    }

    public void onEventMainThread(NoteBookDataDeleteEvent event){
        if(event != null && login)
            new NoteDetailDao().asyncQueryNum(AppConfig.UID);
    }

    //收藏文章或者取消收藏的时候增加减少收藏数量
    public void onEventMainThread(FavEvent event){
        // Counts change only after a profile has loaded, since they are stored on `userInfo`; a
        // fav event before that is ignored.
        if(event != null && userInfo != null){
            if(event.isFav()){
                int favNum = userInfo.getFavNum();
                userInfo.setFavNum(favNum +1);
            }else{
                int favNum = userInfo.getFavNum();
                userInfo.setFavNum(favNum -1);
            }
            // Zero or fewer favourites shows a blank label; for example, 1 and an unfavourite
            // gives 0 and blank text.
            if(userInfo.getFavNum()<=0){
                mFavNum.setText("");
            }else{
                mFavNum.setText(userInfo.getFavNum()+"个收藏");
            }
        }
    }

    //更新用户等级或者积分信息
    public void onEventMainThread(UserLevelChangeEvent event){
        if(event != null){
            //类型0为等级名字，类型1为积分应该增加的值
            if(login && userInfo != null && !TextUtils.isEmpty(userInfo.getLevelName())){
                // A level-name event with an empty name returns before the label is redrawn. A
                // score event adds to the points, so 120 plus a score of 5 shows "name | 125".
                if(event.getType() == UserLevelChangeEvent.LEVELNAME){
                    //更新等级名字
                    if(!TextUtils.isEmpty(event.getLevelName())){
                        userInfo.setLevelName(event.getLevelName());
                    }else
                        return;
                }else if(event.getType() == UserLevelChangeEvent.LEVELSCORE){
                    //更新积分数目
                    userInfo.setPoints(userInfo.getPoints()+event.getScore());
                }
                if(mGradeContent != null){
                    mGradeContent.setText(userInfo.getLevelName()+" | "+userInfo.getPoints());
                }
            }
        }
    }

    //设置userinfo
    public void onEventMainThread(UserInfoChangeEvent event){
        if(event != null){
            // The incoming profile takes the level, points and favourite count from the current
            // one, so an edited profile keeps these server-side counters.
            UserInfo userInfo = event.getUserInfo();
            if(userInfo != null){
                if(this.userInfo != null){
                    userInfo.setLevelName(this.userInfo.getLevelName());
                    userInfo.setPoints(this.userInfo.getPoints());
                    userInfo.setFavNum(this.userInfo.getFavNum());
                }
                this.userInfo = userInfo;
                fillUserInfo(userInfo);
            }
        }
    }

    /**
     * Marks the phone as bound, stores the number, shows the bound label and makes the account
     * entry visible again.
     */
    public void bindPhone(String phoneNumber){
        isPhoneBind = true;
        mBindPhoneContent.setText("已绑定");
        this.phoneNumber = phoneNumber;
        mPasswdBtn.setVisibility(View.VISIBLE);
    }

    private void fillUserInfo(UserInfo userInfo) {
        if(userInfo != null){
            // Empty fields leave the view's previous text unchanged; non-empty head URL and
            // nickname are also written with `commit`, which writes synchronously, to the per-UID
            // preferences.
            if(userInfo.getHeadurl()!=null && !"".equals(userInfo.getHeadurl())){
                mHeadIcon.setUrl(userInfo.getHeadurl());
                if(mPreferences!=null)
                    mPreferences.edit().putString("head_url", userInfo.getHeadurl()).commit();
            }
            if(userInfo.getNickname()!=null && !"".equals(userInfo.getNickname())){
                mNickName.setText(userInfo.getNickname());
                if(mPreferences!=null)
                    mPreferences.edit().putString("nickname", userInfo.getNickname()).commit();
            }
            // The most specific non-empty place wins (city, then province, then country), and
            // identity is appended after a space; for example, country "A", empty province, city
            // "B" and identity "C" give "B C".
            String otherInfos = "";
            if(userInfo.getCountry()!=null && !"".equals(userInfo.getCountry())){
                otherInfos = userInfo.getCountry();
            }
            if(userInfo.getProvince()!=null && !"".equals(userInfo.getProvince())){
                otherInfos = userInfo.getProvince();
            }
            if(userInfo.getCity()!=null && !"".equals(userInfo.getCity())){
                otherInfos = userInfo.getCity();
            }
            if(userInfo.getIdentity()!=null && !"".equals(userInfo.getIdentity())){
                if(otherInfos!=null && !"".equals(otherInfos)){
                    otherInfos += " " + userInfo.getIdentity();
                }else{
                    otherInfos = userInfo.getIdentity();
                }
            }
            if(otherInfos!=null && !"".equals(otherInfos)){
                mOtherInfos.setText(otherInfos);
            }

            // Both values are drawn as they stand, so an empty level name with 0 points shows " |
            // 0".
            mGradeContent.setText(userInfo.getLevelName()+" | "+userInfo.getPoints());
            if(userInfo.getFavNum()<=0){
                mFavNum.setText("");
            }else{
                mFavNum.setText(userInfo.getFavNum()+"个收藏");
            }
        }
    }

    @Override
    public void dialogCallback(int requestCode, Object obj) {
        // Every dialog button leads here whatever `requestCode` and `obj` are: the dialog is
        // dismissed and the login screen opens.
        if(dialog!=null){
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        getActivity().startActivity(intent);
    }
}
