/*
 * Drives the home screen's 我 tab end to end against StubServer, with Robolectric building each
 * activity and the test passing on the Intent each one starts. Two openMe helpers are shared: one
 * logs in through AppManager before launching EntryActivity, the other launches it from a given
 * Intent, and LoginActivityTest reuses the second. Tests change global state such as
 * AppConfig.LOGIN, AppConfig.UID and ShareSDK.OUTCOME, and check account bindings by logging out
 * and back in, so tearDown has to restore the ShareSDK outcome.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.AccountSettingActivity;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.login.BindPhoneActivity;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.manager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ShareSDK;
import stubs.server.StubServer;
import stubs.server.UserOps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's page (the 我 tab): log out, bind WeChat and log in with it, bind a phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Before
    public void setUp() {
        // Runs before each test, so the server exists before any activity sends requests.
        StubServer.get();
    }

    @After
    public void tearDown() {
        // Puts the ShareSDK outcome back to NO_CLIENT, undoing the COMPLETE that the WeChat test
        // sets, so later tests run with no client.
        ShareSDK.OUTCOME = ShareSDK.NO_CLIENT;
    }

    /** Logs the account in as the login screen does, then opens the 我 tab of the home screen. */
    public static EntryActivity openMe(String iuid) throws Exception {
        // A null id skips login, so the tab opens logged out. Otherwise the password is built from
        // the id, e.g. "u1001" gives "pu1001".
        if (iuid != null) {
            AppManager.LoginSubmit(RuntimeEnvironment.getApplication(), iuid, "p" + iuid, iuid, "0");
        }
        return openMe(new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class));
    }

    public static EntryActivity openMe(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the tab is clicked.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        entry.findViewById(R.id.bottom_entry_me).performClick();
        // Lets the tab switch and its first loads finish before callers read the screen.
        TestUtil.settle(300);
        return entry;
    }

    @Test
    public void logOutShowsTheLoggedOutPage() throws Exception {
        EntryActivity entry = openMe("u1001");
        // The profile arrives asynchronously, so the test waits for the name before it checks the
        // second line.
        TestUtil.waitFor(() -> TestUtil.texts(entry).contains("张医生"));
        assertTrue(TestUtil.texts(entry).contains("广州 医生"));

        TestUtil.tap(entry, "退出登录");
        assertFalse(AppConfig.LOGIN);
        // Logging out starts a new activity, and relaunching the home screen from that Intent
        // shows what a user sees next.
        EntryActivity home = openMe(shadowOf(entry).getNextStartedActivity());
        assertTrue(TestUtil.texts(home).contains("未登录"));
        assertFalse(TestUtil.texts(home).contains("张医生"));
        TestUtil.tap(home, "我的收藏");
        // While logged out, a 我的收藏 tap must lead to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatBindsThenLogsIn() throws Exception {
        // Makes the ShareSDK authorization succeed, so tapping 微信 binds the account and 微信登录 logs
        // in.
        ShareSDK.OUTCOME = ShareSDK.COMPLETE;
        EntryActivity entry = openMe("u1001");
        TestUtil.waitFor(() -> TestUtil.texts(entry).contains("张医生"));
        TestUtil.tap(entry, "账号设置");
        Activity account = Robolectric.buildActivity(AccountSettingActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        assertTrue(TestUtil.texts(account).contains("未绑定"));
        TestUtil.tap(account, "微信");
        TestUtil.waitFor(() -> TestUtil.texts(account).contains("已绑定"));

        // Logging out first shows that the server holds the binding: the WeChat login must return
        // the same uid.
        AppManager.LogoutSubmit(account);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.tap(login, "微信登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        assertEquals("u1001", AppConfig.UID);
    }

    @Test
    public void bindPhoneMarksItBound() throws Exception {
        EntryActivity entry = openMe("u1003");
        TestUtil.waitFor(() -> TestUtil.texts(entry).contains("王大夫"));
        TestUtil.tap(entry, "绑定手机");
        Intent toBind = shadowOf(entry).getNextStartedActivity();
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, toBind).setup().get();
        ((EditText) bind.findViewById(R.id.phonenumber)).setText("13600000004");
        TestUtil.tap(bind, "获取验证码");
        // The code button turning disabled marks the resend countdown, meaning a code was issued
        // for that number.
        TestUtil.waitFor(() -> !bind.findViewById(R.id.newcheckcode).isEnabled());
        ((EditText) bind.findViewById(R.id.checkpassWd)).setText(UserOps.lastCode("13600000004"));
        ((EditText) bind.findViewById(R.id.loginpassWd)).setText("secret66");
        bind.findViewById(R.id.passWdLoginBtn).performClick();
        TestUtil.waitFor(bind::isFinishing);
        // The bind page reports back through its result, and delivering that result to the home
        // screen is what makes it show 已绑定.
        shadowOf(entry).receiveResult(toBind, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertTrue(TestUtil.texts(entry).contains("已绑定"));

        // the bound phone now logs in to the same account
        AppManager.LogoutSubmit(entry);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.tap(login, "密码登录");
        ((EditText) login.findViewById(R.id.phonenumber)).setText("13600000004");
        ((EditText) login.findViewById(R.id.loginpassWd)).setText("secret66");
        TestUtil.tap(login, "登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        assertEquals("u1003", AppConfig.UID);
    }
}
