/*
 * Shows the account bindings of the UserInfo passed in the intent, and lets the user bind WeChat,
 * bind or replace a phone number, change the password or log out. WeChat binding starts with
 * ShareUtil.login; its loginCallback launches a network task, and onSuccess marks the binding and
 * updates the label. Phone binding runs BindPhoneActivity for a result, and onActivityResult hands
 * the returned number to bindPhone. Both paths update the held UserInfo and post a
 * UserInfoChangeEvent on the default EventBus.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.LoginCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.login.BindPhoneActivity;
import com.evrovan.medicalrecord.login.ForgetPassWdActivity;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.ThirdPartyLogin;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ShareUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

public class AccountSettingActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack, LoginCallback{
	private static final String TAG = AccountSettingActivity.class.getSimpleName();
	/**
	 * Intent extra key for a serializable UserInfo; if it is absent, init attaches no click
	 * listeners, so every button stays inert.
	 */
	public static final String USERINFO = "userInfo";
	private View mBack;
	private View mBindPhoneBtn;
	private View mSetPhoneBtn;
	private View mWeChatBtn;
	private TextView mPhone;
	private TextView mPhoneNum;
	private TextView mWeChat;
	private View mLogOut;
	private String phoneNum;
	/**
	 * True only when the phone is non-null and non-empty. It decides between password change and
	 * phone binding in gotoPhone, and adds BIND_NEW in gotoBindPhone.
	 */
	private boolean isPhoneBind = false;
	private boolean isWeChatBind = false;
	/**
	 * Holds one WeChat bind request at a time; loginCallback stops the earlier one before
	 * replacing it.
	 */
	private AsyncNetWorkTask userTask;
	private UserInfo userInfo;
	//根据不同的request来进行不同的处理
	private static final int BINDWECHAT_REQUEST = 0;
	/**
	 * Request code for BindPhoneActivity results, read in onActivityResult. BINDWECHAT_REQUEST has
	 * the same value but arrives through onSuccess, so the two never meet.
	 */
	private static final int BIND_REQUEST = 0;
	private static final String TAGNAME = "账号设置";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.theme);
		setContentView(R.layout.activity_account_setting);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flags a pending WeChat bind task as stopped when the screen is destroyed.
		if(userTask != null)
			userTask.setStopped(true);
	}

	private void init(){
		mBack = findViewById(R.id.back);
		mBindPhoneBtn = findViewById(R.id.phone_container);
		mSetPhoneBtn = findViewById(R.id.phone_num_container);
		mWeChatBtn = findViewById(R.id.wechat_container);
		mLogOut = findViewById(R.id.log);
		mLogOut.setSelected(true);

		mPhone = (TextView)findViewById(R.id.phone);
		mPhoneNum = (TextView)findViewById(R.id.phone_num);
		mWeChat = (TextView)findViewById(R.id.wechat);

		userInfo = (UserInfo) getIntent().getSerializableExtra(USERINFO);
		if (userInfo != null) {

			mBack.setOnClickListener(this);
			mBindPhoneBtn.setOnClickListener(this);
			mSetPhoneBtn.setOnClickListener(this);
			mWeChatBtn.setOnClickListener(this);
			mLogOut.setOnClickListener(this);

			phoneNum = userInfo.getPhone();
			// An empty phone counts as unbound: for "" isPhoneBind stays false and the label reads
			// "绑定手机".
			if(phoneNum != null && !"".equals(phoneNum))
				isPhoneBind = true;
			isWeChatBind = userInfo.getWechat();

			if (isWeChatBind)
				mWeChat.setText("已绑定");
			else
				mWeChat.setText("未绑定");
			if(isPhoneBind){
				mPhone.setText("修改密码");
				mPhoneNum.setText(phoneNum);
			}else{
				mPhone.setText("绑定手机");
			}

		}
	}

	@Override
	public void onClick(View v) {
		if(v == mBack){
			finish();
		}else if(v == mWeChatBtn){
			MobClickAgentUtil.onEvent(this, "setting_bind_wechat");
			// Passes this activity as the LoginCallback, so the third-party result comes back in
			// loginCallback.
			ShareUtil.login(this, ShareUtil.WECHATTYPE, this);
			UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "bindWeChat", "绑定微信", "", "", null);
		}else if(v == mBindPhoneBtn){
			gotoPhone();
		}else if(v == mSetPhoneBtn){
			gotoBindPhone();
		}else if(v == mLogOut){
			AppManager.LogOut(getApplicationContext());
		}
	}

	private void gotoPhone(){
		// A bound phone opens ForgetPassWdActivity with from=1 and the phone as uid to change the
		// password. Otherwise it runs the bind flow for a result.
		if(isPhoneBind){
			Intent intent = new Intent(this, ForgetPassWdActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("uid", phoneNum);
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, BindPhoneActivity.class);
			intent.putExtra("bind_uid", AppConfig.UID);
			startActivityForResult(intent, BIND_REQUEST);
		}
	}

	private void gotoBindPhone(){
		Intent intent = new Intent(this, BindPhoneActivity.class);
		intent.putExtra("bind_uid", AppConfig.UID);
		// With a phone already bound, BIND_NEW asks for a replacement number; a first binding
		// sends no bind_type.
		if(isPhoneBind){
			intent.putExtra("bind_type", BindPhoneActivity.BIND_NEW);
		}
		startActivityForResult(intent, BIND_REQUEST);
	}

	@Override
	public void onSuccess(Object object, String result, int request) {
		// Handles only responses tagged BINDWECHAT_REQUEST; the label and UserInfo change only
		// when code is "ok".
		if(object != null && request == BINDWECHAT_REQUEST){
			JsonObject responseObj = (JsonObject) object;
			String code = DefaultGsonUtil.getAsString(responseObj, "code", null);
			if ("ok".equals(code)){
				isWeChatBind = true;
				mWeChat.setText("已绑定");
				if (userInfo != null){
					userInfo.setWechat(isWeChatBind);
					notifyUserChanged();
				}
			}else{
				// errno falls back to 0 when the response lacks it before it goes to the error
				// toast.
				int errno = DefaultGsonUtil.getAsInt(responseObj, "errno", 0);
				AppUtil.ToastErrorMsg(getApplicationContext(), errno, 0);
			}
		}
	}

	@Override
	public void onFailure(Throwable e, String result, int request) {

	}

	@Override
	public void loginCallback(boolean isSuccess, ThirdPartyLogin info) {
		// Needs both token and openId; a failed or partial login starts no request.
		if(isSuccess && info != null && info.getToken() != null && info.getOpenId() != null){
			if(userTask != null){
				userTask.setStopped(true);
			}
			// Sends the openId as bind_uid and the token as access_token in a GET tagged
			// BINDWECHAT_REQUEST, so onSuccess can recognize the reply.
			userTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
					AppUtil.getTcmUrl("sf_bind_wechat", "&bind_uid="+info.getOpenId()+"&access_token="+info.getToken()),
					false, AsyncNetWorkTask.GET, BINDWECHAT_REQUEST);
			userTask.execute();
		}
	}
	
	/**
	 * A null uid changes nothing. Otherwise it switches the screen to the bound state and pushes
	 * the number into UserInfo and out to listeners.
	 */
	public void bindPhone(String uid){
		if(uid != null){
			isPhoneBind = true;
			mPhone.setText("修改密码");
			mPhoneNum.setText(uid);
			phoneNum = uid;
			if (userInfo != null){
				userInfo.setPhone(uid);
				notifyUserChanged();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results count; the new number is read from the "bind_phone" extra.
		if(requestCode == BIND_REQUEST && resultCode == RESULT_OK){
			bindPhone(data.getStringExtra("bind_phone"));
		}
	}

	/**
	 * The event carries the same UserInfo instance that was just changed here.
	 */
	private void notifyUserChanged(){
		if (userInfo != null)
			EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
	}
}
