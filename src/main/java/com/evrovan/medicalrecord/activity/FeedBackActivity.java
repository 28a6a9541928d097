/*
 * Collects a feedback text and a contact string and sends both as a URL-encoded JSON query through
 * an AsyncNetWorkTask. The send view's selected state serves as the flag for unsent content: the
 * text watcher sets it, a send tap is ignored while it is clear, and both the back view and the
 * hardware back key check it to choose between finishing and showing the discard dialog.
 * Confirming that dialog comes back through dialogCallback and finishes. A response with code "ok"
 * shows a toast and finishes one second later. Any running task is stopped before a new send and
 * on destroy.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;

public class FeedBackActivity extends CommonActivity implements DialogCallback, View.OnClickListener,
		ResponseCallBack {

	private static final String TAG = "FeedBackActivity";
	private static final String TAGNAME = "反馈功能";
	/**
	 * Passed to DefaultDialog and checked in dialogCallback, so only this dialog's callback closes
	 * the screen.
	 */
	private static final int REQUESTCODE = 0;

	private View mBack;
	private View mSend;
	private EditText mContent;
	private EditText mContact;
	private DefaultDialog mDialog;
	protected InputMethodManager imm;
	/**
	 * Kept so the previous request can be stopped when a new one starts or when the activity is
	 * destroyed.
	 */
	private AsyncNetWorkTask task;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		init();
	}

	private void init() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The dialog gets this activity as its callback and REQUESTCODE, so confirming it routes
		// to dialogCallback below.
		mDialog = new DefaultDialog(this, REQUESTCODE, this, null, "是否放弃本次编辑");
		mBack = findViewById(R.id.back);
		mSend = findViewById(R.id.send);
		mContent = (EditText) findViewById(R.id.content);
		mContact = (EditText) findViewById(R.id.contact);
		mBack.setOnClickListener(this);
		mSend.setOnClickListener(this);

		mContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text clears the selection, which makes later send taps no-ops. Non-empty
				// text only sets it when it is not already set.
				if (s == null || "".equals(s.toString())) {
					mSend.setSelected(false);
				} else if (!mSend.isSelected()) {
					mSend.setSelected(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, "", null);
	}

	@Override
	public void dialogCallback(int requestCode, Object object) {
		if (requestCode == REQUESTCODE) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			// A selected send view means there is typed, unsent text, so the user must confirm
			// before the edit is discarded.
			if (mSend != null && mSend.isSelected()) {
				if(!mDialog.isShowing()){
					mDialog.show();
				}
			} else {
				finish();
			}
			UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "back", "返回", "", "", null);
		} else if (v == mSend) {
			// Unselected means the content field is empty, so nothing is sent.
			if (!v.isSelected()) {
				return;
			}
			String content = mContent.getText().toString();
			String qq = mContact.getText().toString();
			// The earlier request is marked stopped before the field is replaced, so at most one
			// task is tracked.
			if (task != null) {
				task.setStopped(true);
			}
			// For example, content "a" and contact "1" give {"content":"a","contact":"1"}, which
			// is then URL-encoded for the query string. If encoding throws, the raw JSON string is
			// sent.
			JsonObject object = new JsonObject();
			object.add("content", new JsonPrimitive(content));
			object.add("contact", new JsonPrimitive(qq));
			String query = object.toString();
			try {
				query = URLEncoder.encode(query, "utf-8");
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The encoded JSON travels as the content= parameter of the zyb_feedback URL. Results
			// arrive in onSuccess or onFailure.
			task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),AppUtil.getTcmUrl("zyb_feedback",
					"&content=" + query));
			task.execute();
			UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "sendFeedBack", "发送","", "", null);
		}
	}
	
	protected void onResume() {
		super.onResume();
		MobClickAgentUtil.onResume(this);

    }

    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

	@Override
	public void onSuccess(Object data, String url, int requestCode) {
		// Null data or any code other than "ok" leaves the screen open with no message.
		if (data != null) {
			JsonObject response = (JsonObject) data;
			String code = DefaultGsonUtil.getAsString(response, "code",	null);
			if ("ok".equals(code)) {
				Toast.makeText(getApplicationContext(), "反馈成功", Toast.LENGTH_SHORT).show();
				// The delay leaves the toast visible for a moment before the activity closes.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						finish();
					}
				}, 1000);
			}
		}
	}

	@Override
	public void onFailure(Throwable exception, String url, int requestCode) {

	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While unsent text exists, the key shows the discard dialog and returns without calling
		// super.onKeyDown, so the default back handling does not close the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && mSend != null && mSend.isSelected()){
			if(!mDialog.isShowing()){
				mDialog.show();
			}
			return false;			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task != null){
			task.setStopped(true);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish path, including the dialog and success paths, hides the soft keyboard.
		if(imm != null){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

}
