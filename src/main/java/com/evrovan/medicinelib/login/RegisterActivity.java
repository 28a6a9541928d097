/*
 * Reuses LoginActivity's form, request slots and answer handling with a register layout. All three
 * fields are required, and a password shorter than six characters is refused before anything is
 * sent. The inherited onSuccess handles the answer, so a successful register stores the account
 * and calls gotoLogin.
 */
package com.evrovan.medicinelib.login;

import android.view.View;
import android.widget.Toast;

import com.evrovan.medicinelib.R;

/**
 * 注册：手机号、短信验证码和密码，由 REGISTEROP 一次提交；成功后与登录一样保存账号。
 */
public class RegisterActivity extends LoginActivity {

    /**
     * Assigned by the app like the inherited op names, and it must be set before submit runs.
     */
    protected static String REGISTEROP;

    private View mAgreement;

    @Override
    protected void init() {
        // Replaces the login init entirely, so no tabs are wired and passWdMode stays false.
        setContentView(R.layout.activity_register);
        initForm();
        mAgreement = findViewById(R.id.user_protocol);
        mAgreement.setOnClickListener(this);
    }

    @Override
    protected boolean isFormFilled() {
        // Ignores passWdMode, because registering always needs both the code and the password.
        return text(mEditPhoneNumber).length() > 0 && text(mEditCheckCode).length() > 0
                && text(mEditPassWd).length() > 0;
    }

    @Override
    protected void submit() {
        String password = text(mEditPassWd);
        // Counted after trimming, so "12345 " has length 5 and is refused.
        if (password.length() < 6) {
            Toast.makeText(getApplicationContext(), "密码长度不足6位", Toast.LENGTH_SHORT).show();
            return;
        }
        // One request carries both the code and the hashed password.
        send(getOpUrl(REGISTEROP, "&auth_code=" + text(mEditCheckCode) + passWdParam(password)));
    }

    @Override
    public void onClick(View v) {
        // The agreement link goes to the gotoRegister hook; every other view goes to the login
        // handling.
        if (v == mAgreement) {
            gotoRegister();
        } else {
            super.onClick(v);
        }
    }
}
