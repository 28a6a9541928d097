/*
 * Binds a phone number to an account. The user enters a phone number, asks for a verification
 * code, types the code and a password, then submits. Text watchers on the three fields keep the
 * submit button's selected state in step with whether all of them are filled, and onClick uses
 * that state as its gate. Both requests run through AsyncNetWorkTask with a
 * MedicalRecordResponseCallback wrapping this activity, and replies come back to onSuccess keyed
 * by request code. A confirmed code request starts a countdown on the code button's container. A
 * confirmed bind returns RESULT_OK with the phone number and closes the screen.
 */
package com.evrovan.medicalrecord.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * 绑定手机号码Activity
 */
public class BindPhoneActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {

    protected InputMethodManager imm;

    /**
     * Values for the BIND_TYPE extra. BIND_NEW only changes the title text; the request is the
     * same.
     */
    public static final int BIND_NORMAL = 0;
    public static final int BIND_NEW = 1;
    /**
     * Intent extra keys. BIND_TYPE and BIND_UID are read on entry, and BIND_PHONE is written into
     * the result.
     */
    public static final String BIND_TYPE = "bind_type";
    public static final String BIND_UID = "bind_uid";
    public static final String BIND_PHONE = "bind_phone";

    /**
     * Tags each request so onSuccess can tell the two replies apart, which means the two values
     * must differ.
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int BINDPHONEREQUESTCODE = 1;

    private static final int COUNTDOWNSTEP = 1000;

    private EditText mEditPassWd;
    private EditText mEditCheckPassWd;
    private EditText mEditPhoneNumber;

    private TextView mLoginAndSetting;
    private TextView mTopTitle;

    private View mBack;

    private ImageButton mDelete;
    private LinearLayout mPassWdLoginBtn;
    private RelativeLayout mCheckBtnContainer;


    private Button mNewCheckCode;
    private AnimationExecutor countDownExecutor;

    /**
     * Read from the BIND_UID extra. Only its presence matters: init stops wiring the screen when
     * it is absent.
     */
    private String bindUid;
    /**
     * Copy of the phone field, kept current by its watcher. It stays null until the first edit,
     * which is why onClick checks it for null.
     */
    private String phoneNumber;

    private int type;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.theme);
        setContentView(R.layout.activity_forget_pass_wd);
        init();
    }

    private void init() {
        mTopTitle = (TextView) findViewById(R.id.topTitle);
        mTopTitle.setText("绑定手机");
        // The title starts as the normal text and is replaced only for BIND_NEW.
        type = getIntent().getIntExtra(BIND_TYPE, BIND_NORMAL);
        if (type == BIND_NEW) {
            mTopTitle.setText("重新绑定手机");
        }

        mLoginAndSetting = (TextView) findViewById(R.id.LoginAndSetting);
        mLoginAndSetting.setText("绑定手机");
        mPassWdLoginBtn = (LinearLayout) findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            bindUid = intent.getStringExtra(BIND_UID);
            // Without a bind uid the method returns here. Only the submit button has a listener
            // then, and it never becomes selected, so the screen does nothing except show.
            if (bindUid == null) {
                return;
            }

            mEditPassWd = (EditText) findViewById(R.id.loginpassWd);
            // Every keystroke in any of the three fields re-evaluates the submit button through
            // notifyLoginBtn.
            mEditPassWd.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notifyLoginBtn();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mEditCheckPassWd = (EditText) findViewById(R.id.checkpassWd);
            mEditCheckPassWd.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notifyLoginBtn();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mEditPhoneNumber = (EditText) findViewById(R.id.phonenumber);
            mEditPhoneNumber.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A null CharSequence becomes "", so clearing the field sets phoneNumber to ""
                    // rather than null.
                    String strInput = s != null ? s.toString() : "";
                    phoneNumber = strInput;
                    // The clear button is visible only while the phone field holds text.
                    if ("".equals(strInput)) {
                        mDelete.setVisibility(View.GONE);
                    } else {
                        mDelete.setVisibility(View.VISIBLE);
                    }
                    notifyLoginBtn();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mDelete = (ImageButton) findViewById(R.id.delete);
            mDelete.setOnClickListener(this);

            mCheckBtnContainer = (RelativeLayout) findViewById(R.id.checkBtnContainer);
            // The countdown runs on the container of the code button. It starts only from
            // onSuccess, once the server answers "ok" to a code request.
            countDownExecutor = new AnimationExecutor(new LoginCountDownAnimation(
                    mCheckBtnContainer, COUNTDOWNSTEP));
            mNewCheckCode = (Button) findViewById(R.id.newcheckcode);
            mNewCheckCode.setOnClickListener(this);

            mBack = findViewById(R.id.back);
            mBack.setOnClickListener(this);
        }
    }

    /**
     * Sets the button's selected state, which stands in for "enabled" in onClick. Example: phone
     * "123", code "", password "abc" leaves it unselected, while any non-empty code turns it on.
     */
    private void notifyLoginBtn() {
        String phone = phoneNumber;
        String checkpassWd = "";
        if (mEditCheckPassWd.getText() != null) {
            checkpassWd = mEditCheckPassWd.getText().toString();
        }

        String password = "";
        if (mEditPassWd.getText() != null) {
            password = mEditPassWd.getText().toString();
        }

        if (!"".equals(phone) && !"".equals(checkpassWd) && !"".equals(password)) {
            mPassWdLoginBtn.setSelected(true);
        } else {
            mPassWdLoginBtn.setSelected(false);
        }
    }


    @Override
    public void onClick(View v) {

        if (v == mPassWdLoginBtn) {
            if (mPassWdLoginBtn.isSelected() && phoneNumber != null) {
                // Marks any earlier bind task stopped before the reference is replaced, so at most
                // one bind task is tracked.
                if (loginTask != null) {
                    loginTask.setStopped(true);
                }

                String checkpassWd = "";
                if (mEditCheckPassWd.getText() != null) {
                    checkpassWd = mEditCheckPassWd.getText().toString();
                }

                String password = "";
                if (mEditPassWd.getText() != null) {
                    password = mEditPassWd.getText().toString();
                }

                if (password != null) {
                    // Passwords shorter than 6 characters are rejected locally with a toast and no
                    // request is sent. For example, "12345" is blocked and "123456" goes through.
                    if (password.length() < 6) {
                        Toast.makeText(getApplicationContext(), "密码长度不足6位",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The bind goes out as a GET query. bind_uid carries the phone number and
                        // auth_code the verification code. auth_sec is an MD5 of the password with
                        // a fixed suffix appended, so the plain password is not placed in the URL.
                        loginTask = new AsyncNetWorkTask(
                                new MedicalRecordResponseCallback(this), com.evrovan.medicalrecord.util.AppUtil.getTcmUrl("sf_bind_phone",
                                "&bind_uid=" + phoneNumber + "&auth_code=" + checkpassWd + "&auth_sec="
                                        + AppUtil.getMD5(password + "sfghfyllmx_rand")), false, AsyncNetWorkTask.GET, BINDPHONEREQUESTCODE);
                        loginTask.execute();
                    }
                }
            }
        } else if (v == mNewCheckCode) {
            // The code request sends the phone number as uid, with op get_authcode and the app
            // name. A repeated tap stops the earlier task first.
            if (checkcodeTask != null) {
                checkcodeTask.setStopped(true);
            }
            checkcodeTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getServicePath(this)
                    + "&uid=" + phoneNumber + "&op="
                    + "get_authcode" + "&app=" + "ya", false, AsyncNetWorkTask.GET, AUTHREQUESTCODE);
            checkcodeTask.execute();
        } else if (v == mDelete) {
            // Clearing the text fires the phone watcher, which hides this button and deselects
            // submit.
            mEditPhoneNumber.setText("");
        } else { // mBack
            // This branch also catches any other view that uses this listener, not only mBack.
            finish();
        }
    }




    private AsyncNetWorkTask checkcodeTask;

    private AsyncNetWorkTask loginTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        // Marks both pending tasks stopped when the screen goes away.
        if (checkcodeTask != null) {
            checkcodeTask.setStopped(true);
        }

        if (loginTask != null) {
            loginTask.setStopped(true);
        }
    }

    @Override
    public void onSuccess(Object result, String method, int requestcode) {
        // A null result is ignored. The casts below assume a JsonObject, and any
        // ClassCastException lands in the Throwable catch.
        if (result != null) {
            JsonObject job = null;
            try {
                switch (requestcode) {
                    case AUTHREQUESTCODE:
                        job = (JsonObject) result;
                        String obj = DefaultGsonUtil.getAsString(job, "code", null);
                        // "ok" starts the countdown. "error" shows a toast for errno, but returns
                        // without a message when errno is missing (read as -1). Any other code
                        // does nothing.
                        if ("ok".equals(obj)) {
                            countDownExecutor.execute();
                        } else if ("error".equals(obj)) {
                            int errno = DefaultGsonUtil.getAsInt(job, "errno", -1);
                            if (errno == -1) {
                                return;
                            }
                            AppUtil.ToastErrorMsg(this, errno, requestcode);
                        }
                        break;

                    case BINDPHONEREQUESTCODE:
                        job = (JsonObject) result;
                        obj = DefaultGsonUtil.getAsString(job, "code", null);
                        if ("ok".equals(obj)) {
                            Toast.makeText(getApplicationContext(), "绑定成功",
                                    Toast.LENGTH_SHORT).show();
                            // On success the result carries the bound phone number under
                            // BIND_PHONE for the caller.
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            intent.putExtra(BIND_PHONE, phoneNumber);
                            finish();
                        } else if ("error".equals(obj)) {
                            int errno = DefaultGsonUtil.getAsInt(job, "errno", -1);
                            if (errno == -1) {
                                return;
                            }
                            // The error toast here uses the app's own AppUtil with request code 0,
                            // while the code-request branch uses the library AppUtil.
                            com.evrovan.medicalrecord.util.AppUtil.ToastErrorMsg(getApplicationContext(), errno, 0);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * Network failures are ignored here, so the user gets no message for them.
     */
    @Override
    public void onFailure(Throwable err, String method, int requestcode) {

    }
}
