/*
 * Adapts the library registration screen to this app. The static block sets the operation names,
 * and registration uses the same operation as code login. gotoLogin hands control back to
 * LoginActivity with from=2, gotoRegister opens the user agreement page in the web view, and login
 * adds the same credit toast that LoginActivity shows.
 */
package com.evrovan.medicalrecord.login;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

public class RegisterActivity extends com.evrovan.medicinelib.login.RegisterActivity {

    static {
        AUTHOP = "get_authcode";
        AUTHLOGINOP = "sf_login_code";
        PASSWDLOGINOP = "sf_login_sec";
        APPNAME = "ya";
        REGISTEROP = "sf_login_code";
    }

    @Override
    protected void initTheme() {
        this.setTheme(R.style.theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void gotoLogin() {
        Intent intent = new Intent(this,LoginActivity.class);
        // LoginActivity's onNewIntent treats from=2 as its cue to finish the login flow. CLEAR_TOP
        // removes activities above an existing LoginActivity.
        intent.putExtra("from", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void gotoRegister() {
        // This override opens the agreement page instead of leading to another registration step.
        String uri = AppUtil.getHtmlUrl("/zhongyibang/yian/agreement.html", "");
        Intent intent = new Intent(this,
                ToolbarWebViewActivity.class);
        intent.putExtra("webview_open_url", uri);
        startActivity(intent);
    }

    @Override
    protected void login(JsonObject job) {
        // After the base login, a "credit" object in the reply produces a grade toast built from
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
