/*
 * Lets a user set a new password through a phone code: one click asks the server to send a code,
 * another sends that code with a hash of the new password, and both replies come back to
 * onSuccess, told apart by request code. The confirm button's selected state works as its enabled
 * flag, kept up to date by one text watcher shared by all three fields. Each request kind keeps at
 * most one live task. A repeat click stops the earlier task, and leaving the screen stops both. In
 * change mode the phone field is filled from the uid extra.
 */
package com.evrovan.medicalrecord.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicinelib.anims.AnimationExecutor;
import com.evrovan.medicinelib.anims.LoginCountDownAnimation;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

/**
 * 找回/修改密码：手机号收短信验证码，再设新密码（验证码登录的 op 带上新密码）。
 * Extras: none (forgotten password), or from=1 with uid=the bound phone (change password).
 */
public class ForgetPassWdActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {

    /**
     * Request codes travel with each task and come back in onSuccess, where any code other than
     * AUTHREQUESTCODE is handled as the reset reply.
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int RESETREQUESTCODE = 1;
    /**
     * Handed to the countdown animation as its step.
     */
    private static final int COUNTDOWNSTEP = 1000;

    private EditText mEditPassWd;
    private EditText mEditCheckPassWd;
    private EditText mEditPhoneNumber;
    private View mPassWdLoginBtn;
    private View mNewCheckCode;
    private View mDelete;
    private View mBack;
    /**
     * Runs the countdown on the code button's container, and starts only after the server accepts
     * a code request.
     */
    private AnimationExecutor countDownExecutor;

    /**
     * One reference per request kind, so a repeat click or onDestroy can stop the task it
     * replaces.
     */
    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask resetTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme);
        setContentView(R.layout.activity_forget_pass_wd);
        init();
    }

    private void init() {
        // Change mode needs from equal to 1. A missing extra gives 0, which is the
        // forgotten-password mode.
        boolean change = getIntent().getIntExtra("from", 0) == 1;
        ((TextView) findViewById(R.id.topTitle)).setText(change ? "修改密码" : "找回密码");
        ((TextView) findViewById(R.id.LoginAndSetting)).setText("确定");
        mPassWdLoginBtn = findViewById(R.id.passWdLoginBtn);
        mEditPassWd = (EditText) findViewById(R.id.loginpassWd);
        mEditCheckPassWd = (EditText) findViewById(R.id.checkpassWd);
        mEditPhoneNumber = (EditText) findViewById(R.id.phonenumber);
        mDelete = findViewById(R.id.delete);
        mNewCheckCode = findViewById(R.id.newcheckcode);
        mBack = findViewById(R.id.back);
        countDownExecutor = new AnimationExecutor(new LoginCountDownAnimation(
                findViewById(R.id.checkBtnContainer), COUNTDOWNSTEP));
        // One watcher serves all three fields, so any edit recomputes both the clear button's
        // visibility and whether the confirm button is selected.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mDelete.setVisibility(text(mEditPhoneNumber).length() > 0 ? View.VISIBLE : View.GONE);
                // Selected only while phone, code and password are all non-empty after trimming,
                // and onClick ignores the confirm button otherwise.
                mPassWdLoginBtn.setSelected(text(mEditPhoneNumber).length() > 0
                        && text(mEditCheckPassWd).length() > 0 && text(mEditPassWd).length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mEditPhoneNumber.addTextChangedListener(watcher);
        mEditCheckPassWd.addTextChangedListener(watcher);
        mEditPassWd.addTextChangedListener(watcher);
        // The watchers are already attached, so filling the phone here also shows the clear
        // button. Outside change mode, or with no uid, the field stays empty.
        String uid = getIntent().getStringExtra("uid");
        if (change && uid != null) {
            mEditPhoneNumber.setText(uid);
        }
        mPassWdLoginBtn.setOnClickListener(this);
        mNewCheckCode.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    private static String text(EditText editText) {
        // Trims surrounding spaces, so "  123456 " counts as six characters and a field of only
        // spaces counts as empty.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    private String getOpUrl(String op, String params) {
        // The phone number goes in as uid without encoding, and params must already start with
        // "&". Example: op get_authcode with empty params gives servicePath +
        // "&uid=<phone>&op=get_authcode&app=ya".
        return AppUtil.getServicePath(this) + "&uid=" + text(mEditPhoneNumber) + "&op=" + op + params + "&app=ya";
    }

    @Override
    public void onClick(View v) {
        if (v == mPassWdLoginBtn) {
            if (!mPassWdLoginBtn.isSelected()) {
                return;
            }
            String password = text(mEditPassWd);
            // Length is checked on the trimmed text, so a password of fewer than six characters
            // never leaves the device.
            if (password.length() < 6) {
                Toast.makeText(getApplicationContext(), "密码长度不足6位", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stops the previous reset task, so only the latest reset request is still running.
            if (resetTask != null) {
                resetTask.setStopped(true);
            }
            // The password is not sent as typed: a fixed suffix is appended and the MD5 of the
            // result goes in auth_sec, next to the second field's text as auth_code.
            resetTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), getOpUrl("sf_login_code",
                    "&auth_code=" + text(mEditCheckPassWd) + "&auth_sec=" + AppUtil.getMD5(password + "sfghfyllmx_rand")),
                    false, AsyncNetWorkTask.GET, RESETREQUESTCODE);
            resetTask.execute();
        } else if (v == mNewCheckCode) {
            if (checkcodeTask != null) {
                checkcodeTask.setStopped(true);
            }
            checkcodeTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), getOpUrl("get_authcode", ""),
                    false, AsyncNetWorkTask.GET, AUTHREQUESTCODE);
            checkcodeTask.execute();
        } else if (v == mDelete) {
            mEditPhoneNumber.setText("");
        } else {
            // Reached only by the back view, the last of the four views given this listener.
            finish();
        }
    }

    @Override
    public void onSuccess(Object result, String url, int requestcode) {
        // A null result ends silently, with no toast.
        if (result == null) {
            return;
        }
        JsonObject job = (JsonObject) result;
        // A missing code reads as null and falls to the error branch, where a missing errno
        // becomes -1.
        if ("ok".equals(DefaultGsonUtil.getAsString(job, "code", null))) {
            if (requestcode == AUTHREQUESTCODE) {
                // The countdown starts only after a code request is accepted, not on the click
                // itself.
                countDownExecutor.execute();
            } else {
                Toast.makeText(getApplicationContext(), "密码设置成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // The errno and the request code together pick the message shown.
            AppUtil.ToastErrorMsg(getApplicationContext(), DefaultGsonUtil.getAsInt(job, "errno", -1), requestcode);
        }
    }

    @Override
    public void onFailure(Throwable err, String url, int requestcode) {
        // The same toast serves both requests. Neither the countdown nor finish happens.
        Toast.makeText(getApplicationContext(), "请检查网络设置", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks any in-flight task stopped when the screen goes away.
        if (checkcodeTask != null) {
            checkcodeTask.setStopped(true);
        }
        if (resetTask != null) {
            resetTask.setStopped(true);
        }
    }
}
