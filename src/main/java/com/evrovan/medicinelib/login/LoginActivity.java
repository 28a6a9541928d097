/*
 * Runs a phone login screen in two modes: in code mode the user asks for an SMS code and submits
 * it, in password mode a salted hash of the password is submitted instead. Every edit to the three
 * fields recomputes the submit button's selected state, and that state is what lets a tap on the
 * button send anything. Requests go through two AsyncNetWorkTask slots, one for code requests and
 * one for submits. Their JSON answers meet in onSuccess, which tells them apart by request code.
 * Subclasses such as RegisterActivity replace init, isFormFilled, submit and the goto hooks while
 * reusing the form and the answer handling.
 */
package com.evrovan.medicinelib.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicinelib.R;
import com.evrovan.medicinelib.anims.AnimationExecutor;
import com.evrovan.medicinelib.anims.LoginCountDownAnimation;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.manager.AppManager;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

/**
 * 手机号登录：短信验证码（AUTHOP 发送，AUTHLOGINOP 校验）或密码（PASSWDLOGINOP）。
 * The app names the ops and itself in a static block and fills the hooks.
 */
public class LoginActivity extends CommonActivity implements View.OnClickListener, AsyncNetWorkTask.Callback {

    /**
     * These op names and APPNAME start unset here and are concatenated into every url as they
     * stand, so they must be assigned before any request is sent.
     */
    protected static String AUTHOP;
    protected static String AUTHLOGINOP;
    protected static String PASSWDLOGINOP;
    protected static String APPNAME;

    /**
     * Appended to the password before hashing in passWdParam, which both login and register use,
     * so changing it changes every hash sent.
     */
    protected static final String PASSWDSALT = "sfghfyllmx_rand";
    /**
     * The two request codes are the only way onSuccess can tell a code request's answer from a
     * submit's answer.
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int LOGINREQUESTCODE = 1;
    private static final int COUNTDOWNSTEP = 1000;

    protected EditText mEditPhoneNumber;
    protected EditText mEditCheckCode;
    protected EditText mEditPassWd;
    protected View mLoginBtn;
    private View mBack;
    private View mCodeTab;
    private View mPassWdTab;
    private View mCheckCodeRow;
    private View mForget;
    private View mRegister;
    private Button mNewCheckCode;
    private AnimationExecutor countDownExecutor;
    /**
     * Read by isFormFilled and submit; in this class it changes only through setPassWdMode.
     */
    protected boolean passWdMode = false;

    /**
     * Each slot keeps only the newest task of its kind: a new request flags the previous one
     * stopped first, and onDestroy flags both.
     */
    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so anything a subclass sets in this hook is already in
        // place while the activity is being created.
        initTheme();
        super.onCreate(savedInstanceState);
        // RegisterActivity overrides init with its own layout, so the tab, forget and register
        // views found there stay null; onClick only compares against them, so null does no harm.
        init();
    }

    protected void initTheme() {
    }

    protected void init() {
        setContentView(R.layout.activity_login);
        // Must follow setContentView, because initForm looks its views up in the layout that was
        // just set.
        initForm();
        mCodeTab = findViewById(R.id.code_login_tab);
        mPassWdTab = findViewById(R.id.passwd_login_tab);
        mCheckCodeRow = findViewById(R.id.check_code_row);
        mForget = findViewById(R.id.forget);
        mRegister = findViewById(R.id.register);
        mCodeTab.setOnClickListener(this);
        mPassWdTab.setOnClickListener(this);
        mForget.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        // Starts in code mode, which also gives the submit button its first selected state.
        setPassWdMode(false);
    }

    /**
     * The phone, code and password fields, the code button and the submit button, as every form of
     * this screen has them.
     */
    protected void initForm() {
        mBack = findViewById(R.id.back);
        mEditPhoneNumber = (EditText) findViewById(R.id.phonenumber);
        mEditCheckCode = (EditText) findViewById(R.id.checkpassWd);
        mEditPassWd = (EditText) findViewById(R.id.loginpassWd);
        mNewCheckCode = (Button) findViewById(R.id.newcheckcode);
        mLoginBtn = findViewById(R.id.passWdLoginBtn);
        countDownExecutor = new AnimationExecutor(new LoginCountDownAnimation(
                findViewById(R.id.checkBtnContainer), COUNTDOWNSTEP));
        // One watcher is shared by all three fields, so any edit, including one in a hidden field,
        // re-runs notifyLoginBtn.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mEditPhoneNumber.addTextChangedListener(watcher);
        mEditCheckCode.addTextChangedListener(watcher);
        mEditPassWd.addTextChangedListener(watcher);
        mBack.setOnClickListener(this);
        mNewCheckCode.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);
    }

    /**
     * Shows the check-code row in code mode and the password field in password mode, and marks the
     * matching tab selected.
     */
    private void setPassWdMode(boolean passWd) {
        passWdMode = passWd;
        mCodeTab.setSelected(!passWd);
        mPassWdTab.setSelected(passWd);
        mCheckCodeRow.setVisibility(passWd ? View.GONE : View.VISIBLE);
        mEditPassWd.setVisibility(passWd ? View.VISIBLE : View.GONE);
        // Needed because the required field has just changed: a filled code with an empty password
        // leaves the button unselected after switching to password mode.
        notifyLoginBtn();
    }

    /** The submit button is selected once the fields it needs are filled. */
    protected boolean isFormFilled() {
        return text(mEditPhoneNumber).length() > 0
                && text(passWdMode ? mEditPassWd : mEditCheckCode).length() > 0;
    }

    private void notifyLoginBtn() {
        mLoginBtn.setSelected(isFormFilled());
    }

    protected static String text(EditText editText) {
        // Trimmed, so a field holding only spaces counts as empty in isFormFilled and in the phone
        // check in onClick.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /** The service url of an op for the phone number, e.g. ...&uid=138...&op=get_authcode&app=ya */
    protected String getOpUrl(String op, String params) {
        // params is appended as given, so callers start it with "&"; in code mode submit builds
        // ...&uid=<phone>&op=<AUTHLOGINOP>&auth_code=<code>&app=<APPNAME>.
        return AppUtil.getServicePath(this) + "&uid=" + text(mEditPhoneNumber) + "&op=" + op + params
                + "&app=" + APPNAME;
    }

    protected String passWdParam(String password) {
        // The plain password does not go into the url; only the MD5 of the password followed by
        // PASSWDSALT is sent, as auth_sec.
        return "&auth_sec=" + AppUtil.getMD5(password + PASSWDSALT);
    }

    /** Sends the login (or, in a subclass, the register) request of the filled form. */
    protected void submit() {
        if (passWdMode) {
            send(getOpUrl(PASSWDLOGINOP, passWdParam(text(mEditPassWd))));
        } else {
            send(getOpUrl(AUTHLOGINOP, "&auth_code=" + text(mEditCheckCode)));
        }
    }

    protected void send(String url) {
        // The earlier submit task is flagged stopped before its reference is replaced, so only the
        // newest submit is tracked.
        if (submitTask != null) {
            submitTask.setStopped(true);
        }
        // RegisterActivity sends through here too, so a register answer arrives with
        // LOGINREQUESTCODE and is handled like a login answer.
        submitTask = new AsyncNetWorkTask(this, url, false, AsyncNetWorkTask.GET, LOGINREQUESTCODE);
        submitTask.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        } else if (v == mNewCheckCode) {
            // A code is not requested without a phone number, because the trimmed phone is the uid
            // in the url.
            if (text(mEditPhoneNumber).length() == 0) {
                Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (checkcodeTask != null) {
                checkcodeTask.setStopped(true);
            }
            // AUTHOP carries no extra params: the url holds only the uid, the op and the app.
            checkcodeTask = new AsyncNetWorkTask(this, getOpUrl(AUTHOP, ""), false, AsyncNetWorkTask.GET, AUTHREQUESTCODE);
            checkcodeTask.execute();
        } else if (v == mLoginBtn) {
            // The button's selected state acts as the gate, so submit runs only when isFormFilled
            // held at the last edit or mode change.
            if (mLoginBtn.isSelected()) {
                submit();
            }
        } else if (v == mCodeTab) {
            setPassWdMode(false);
        } else if (v == mPassWdTab) {
            setPassWdMode(true);
        } else if (v == mForget) {
            gotoForget();
        } else if (v == mRegister) {
            gotoRegister();
        }
    }

    @Override
    public void onSuccess(byte[] result, String url, int requestcode) {
        JsonObject job;
        try {
            // Any failure to decode or parse the body, including JSON that is not an object, goes
            // to onFailure and shows the same toast as a network failure.
            job = new JsonParser().parse(new String(result, "utf-8")).getAsJsonObject();
        } catch (Throwable tr) {
            tr.printStackTrace();
            onFailure(tr, url, requestcode);
            return;
        }
        // A missing code yields null, which fails the "ok" test and falls to the errno branch.
        String code = DefaultGsonUtil.getAsString(job, "code", null);
        if ("ok".equals(code)) {
            if (requestcode == AUTHREQUESTCODE) {
                // The countdown starts only after the server confirms the code was sent, not when
                // the button is tapped.
                countDownExecutor.execute();
                Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
            } else if (requestcode == LOGINREQUESTCODE) {
                // The account is stored before gotoLogin, which by default closes the screen.
                login(job);
                gotoLogin();
            }
        } else {
            // errno defaults to -1 when absent; the request code is passed along so the message
            // can depend on which request failed.
            AppUtil.ToastErrorMsg(getApplicationContext(), DefaultGsonUtil.getAsInt(job, "errno", -1), requestcode);
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestcode) {
        Toast.makeText(getApplicationContext(), "请检查网络设置", Toast.LENGTH_SHORT).show();
    }

    /** Keeps the account the server answered with (uid, person_id, iuid, verify_status). */
    protected void login(JsonObject job) {
        // person_id and iuid fall back to uid, and verify_status to "0"; for example
        // {"code":"ok","uid":"42"} stores 42, 42, 42 and "0".
        String uid = DefaultGsonUtil.getAsString(job, "uid", "");
        String personUid = DefaultGsonUtil.getAsString(job, "person_id", uid);
        String iuid = DefaultGsonUtil.getAsString(job, "iuid", uid);
        String verifyStatus = DefaultGsonUtil.getAsString(job, "verify_status", "0");
        AppManager.LoginSubmit(getApplicationContext(), uid, personUid, iuid, verifyStatus);
    }

    protected void gotoLogin() {
        finish();
    }

    /**
     * Empty hooks for subclasses; RegisterActivity's agreement link also calls gotoRegister.
     */
    protected void gotoRegister() {
    }

    protected void gotoForget() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both pending tasks are flagged stopped once the screen is destroyed.
        if (checkcodeTask != null) {
            checkcodeTask.setStopped(true);
        }
        if (submitTask != null) {
            submitTask.setStopped(true);
        }
    }
}
