/*
 * Adapts the library login screen to this app. The static block sets the operation names and app
 * name the base class uses, init adds a WeChat button and two policy links, and gotoLogin decides
 * where a finished login leads. WeChat login takes two steps. ShareUtil returns a ThirdPartyLogin
 * to loginCallback, which sends the open id and token to the server. The reply arrives in
 * onSuccess under THIRDPARTY_CHECK_REQUEST, is stored through AppManager, and ends in gotoLogin.
 * Other replies are handed to the base class.
 */
package com.evrovan.medicalrecord.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.callback.LoginCallback;
import com.evrovan.medicalrecord.manager.AppManager;
import com.evrovan.medicalrecord.model.ThirdPartyLogin;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.ShareUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

public class LoginActivity extends com.evrovan.medicinelib.login.LoginActivity implements LoginCallback {

    static {
        AUTHOP = "get_authcode";
        AUTHLOGINOP = "sf_login_code";
        PASSWDLOGINOP = "sf_login_sec";
        APPNAME = "ya";
    }

    /**
     * Extra key. When true, gotoLogin returns RESULT_OK to the caller instead of opening
     * EntryActivity.
     */
    public static final String FORRESULT = "forResult";
    private boolean forResult;
    private View mWeChatLogin;

    private AsyncNetWorkTask loginTask;

    private View mPrivate;
    private View mUserProtocol;

    /**
     * onSuccess uses this code to pick out the reply to the third-party check. Every other code
     * goes to the base class.
     */
    private static final int THIRDPARTY_CHECK_REQUEST = 11;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // RegisterActivity sends from=2. A value of 1 or 2 makes this screen finish the login flow
        // and close, while 0, the default, leaves it open.
        int from = intent.getIntExtra("from", 0);
        if (from == 1 || from == 2) {
            gotoLogin();
            finish();
        }
    }


    @Override
    protected void initTheme() {
        this.setTheme(R.style.theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // Read after super.onCreate. It is used only later, in gotoLogin.
            forResult = getIntent().getBooleanExtra(FORRESULT, false);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Inflating replaces the stub in the layout, so this must run only once for each layout.
        ViewStub thirdPartyStub = (ViewStub) findViewById(R.id.third_party_container);
        thirdPartyStub.setLayoutResource(R.layout.third_party_container);
        View root = thirdPartyStub.inflate();
        mWeChatLogin = root.findViewById(R.id.wechat_login);
        mWeChatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 3: WeChat login
                ShareUtil.login(LoginActivity.this, ShareUtil.WECHATTYPE, LoginActivity.this);
            }
        });

        mPrivate = findViewById(R.id.private_protocol);
        // Both policy links open a page in ToolbarWebViewActivity through the webview_open_url
        // extra.
        mPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ToolbarWebViewActivity.class);
                String url = "http://corp.example/private.html";
                intent.putExtra("webview_open_url", url);
                LoginActivity.this.startActivity(intent);
            }
        });

        mUserProtocol = findViewById(R.id.user_protocol);
        mUserProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ToolbarWebViewActivity.class);
                String url = "http://app.example/zhongyibang/yian/agreement.html";
                intent.putExtra("webview_open_url", url);
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loginTask != null) {
            loginTask.setStopped(true);
        }
    }

    @Override
    public void onSuccess(byte[] result, String url, int requestcode) {
        if (result != null) {
            if (requestcode == THIRDPARTY_CHECK_REQUEST) {
                try {
                    // The bytes are decoded as UTF-8 and parsed. Bad JSON, or JSON that is not an
                    // object, is caught and printed, so the login simply does not go on.
                    String json = new String(result, "utf-8");
                    JsonParser jp = new JsonParser();
                    JsonElement je = jp.parse(json);

                    JsonObject job = je.getAsJsonObject();
                    String obj = DefaultGsonUtil.getAsString(job, "code", null);
                    if ("ok".equals(obj)) {

                        // person_id and iuid fall back to uid, and verify_status falls back to
                        // "0". For example, a reply of code "ok" with uid "42" stores "42", "42",
                        // "42" and "0".
                        String uid = DefaultGsonUtil.getAsString(job, "uid", "");
                        String personUid = DefaultGsonUtil.getAsString(job, "person_id", uid != null ? uid : "");
                        String iuid = DefaultGsonUtil.getAsString(job, "iuid", uid != null ? uid : "");
                        String verifyStatus = DefaultGsonUtil.getAsString(job, "verify_status", "0");
                        AppManager.LoginSubmit(getApplicationContext(), uid, personUid, iuid, verifyStatus);
                        gotoLogin();
                    }

                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            } else {
                // Replies to the base class's own requests take the normal login path.
                super.onSuccess(result, url, requestcode);
            }
        }

    }

    @Override
    protected void gotoForget() {
        Intent intent = new Intent(this, ForgetPassWdActivity.class);
        startActivity(intent);
    }

    @Override
    protected void gotoRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void gotoLogin() {
        // With forResult the screen returns RESULT_OK and closes. Otherwise EntryActivity starts
        // with CLEAR_TOP, which removes activities above an existing EntryActivity in the task.
        if (forResult) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, EntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void loginCallback(boolean isSuccess, ThirdPartyLogin thirdPartyLogin) {
        // Only a successful WeChat result carrying both an open id and a token starts the server
        // check. Any earlier check is marked stopped first.
        if (isSuccess && thirdPartyLogin != null) {
            if (loginTask != null) {
                loginTask.setStopped(true);
            }
            if (thirdPartyLogin.getOpenId() != null && thirdPartyLogin.getToken() != null &&
                    thirdPartyLogin.getType() == ShareUtil.WECHATTYPE) {
                // This activity is passed directly as the task callback, so the reply comes in as
                // raw bytes to onSuccess(byte[], ...).
                loginTask = new AsyncNetWorkTask(this, AppUtil.getTcmUrlWithoutUid("sf_login_wechat",
                        "&uid=" + thirdPartyLogin.getOpenId() +
                        "&uid_from=1&access_token=" + thirdPartyLogin.getToken())
                        , false, AsyncNetWorkTask.GET, THIRDPARTY_CHECK_REQUEST);
                loginTask.execute();
            }
        }
    }

    @Override
    protected void login(JsonObject job) {
        // After the base handling, a "credit" object in the reply shows a grade toast built from
        // msg, points (default 0) and level_name.
        super.login(job);
        if (job != null) {
            JsonObject job2 = DefaultGsonUtil.getAsJsonObject(job, "credit", null);
            if (job2 != null) {
                String creditTip = DefaultGsonUtil.getAsString(job2,"msg", "");
                int cradit = DefaultGsonUtil.getAsInt(job2,"points", 0);
                String creditLevel = DefaultGsonUtil.getAsString(job2,"level_name", "");

                AppUtil.showGradeToast(creditTip, cradit, creditLevel);
            }
        }
    }
}
