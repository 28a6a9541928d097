/*
 * Runs the login, registration and password-reset screens as a user would, typing into fields,
 * tapping labels and reading toasts and AppConfig. requestCode asks for a verification code
 * through the screen and reads the issued code back from UserOps, so each flow can use a real
 * code. A successful login is checked by waiting for AppConfig.LOGIN and comparing AppConfig.UID
 * with the account the server holds for that phone, and a failed attempt is checked by its toast
 * text. Flows that change server data, such as a new account or a new password, are confirmed by
 * logging in again with the password.
 */
package com.evrovan.medicalrecord.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.fragments.SettingFragmentTest;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.manager.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;
import stubs.server.UserOps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login by SMS code and by password, registration and password reset, each as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Each test first makes sure StubServer is up.
        StubServer.get();
    }

    /**
     * Replaces the text of the view with the given id. That view must be an EditText, or the cast
     * fails.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps 获取验证码 for the phone typed and returns the code the stand-in "sent". */
    static String requestCode(Activity a, String phone) throws Exception {
        type(a, R.id.phonenumber, phone);
        TestUtil.tap(a, "获取验证码");
        TestUtil.waitFor(() -> !a.findViewById(R.id.newcheckcode).isEnabled());   // the resend countdown runs
        // Reads the latest code issued for this phone, so the phone typed must match the one the
        // code was requested for.
        return UserOps.lastCode(phone);
    }

    @Test
    public void smsCodeLogsInAndWrongCodeIsRefused() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String code = requestCode(a, "13800000001");

        // Picks a code that cannot match: if the real code is 000000 it types 111111, and
        // otherwise it types 000000.
        type(a, R.id.checkpassWd, code.equals("000000") ? "111111" : "000000");
        TestUtil.tap(a, "登录");
        TestUtil.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave the user logged out before the right code is tried on the same
        // screen.
        assertFalse(AppConfig.LOGIN);

        type(a, R.id.checkpassWd, code);
        TestUtil.tap(a, "登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        assertEquals("u1001", AppConfig.UID);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        // The Intent from the login screen is reused to open the home screen, which must then load
        // the account's profile.
        EntryActivity home = SettingFragmentTest.openMe(next);
        TestUtil.waitFor(() -> TestUtil.texts(home).contains("张医生"));
    }

    @Test
    public void passwordLogsIn() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches the screen to password mode, where 登录 checks the password instead of a code.
        TestUtil.tap(a, "密码登录");
        type(a, R.id.phonenumber, "13800000001");
        type(a, R.id.loginpassWd, "wrong-pass");
        TestUtil.tap(a, "登录");
        TestUtil.waitFor(() -> "用户密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(a, R.id.loginpassWd, "zhongyi123");
        TestUtil.tap(a, "登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        assertEquals("u1001", AppConfig.UID);
    }

    @Test
    public void registerLogsInAndKeepsThePassword() throws Exception {
        // The controller is kept, not just the activity, so newIntent can later be delivered to
        // this same login screen.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        TestUtil.tap(login.get(), "注册");
        Activity reg = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login.get()).getNextStartedActivity()).setup().get();
        String code = requestCode(reg, "13700000003");
        type(reg, R.id.checkpassWd, code);
        type(reg, R.id.loginpassWd, "abc12");
        TestUtil.tap(reg, "注册");
        // This is read right after the tap, with no waiting, so the five-character password is
        // refused on the spot, while abc123, with six characters, goes through.
        assertEquals("密码长度不足6位", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.loginpassWd, "abc123");
        TestUtil.tap(reg, "注册");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        String uid = AppConfig.UID;
        // back to the login screen under it, which goes home
        login.newIntent(shadowOf(reg).getNextStartedActivity());
        assertEquals(EntryActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.get().isFinishing());

        AppManager.LogoutSubmit(reg);
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.tap(again, "密码登录");
        type(again, R.id.phonenumber, "13700000003");
        type(again, R.id.loginpassWd, "abc123");
        TestUtil.tap(again, "登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        // Getting the same uid from a password login shows that registration stored the password.
        assertEquals(uid, AppConfig.UID);
    }

    @Test
    public void forgottenPasswordIsResetByCode() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestUtil.tap(login, "忘记密码");
        Activity forget = Robolectric.buildActivity(ForgetPassWdActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertTrue(TestUtil.texts(forget).contains("找回密码"));
        String code = requestCode(forget, "13900000002");
        type(forget, R.id.checkpassWd, code);
        type(forget, R.id.loginpassWd, "newpass1");
        TestUtil.tap(forget, "确定");
        TestUtil.waitFor(forget::isFinishing);
        // Resetting a password must not log the user in.
        assertFalse(AppConfig.LOGIN);

        // The login screen stays open under the reset page, so it is reused directly.
        TestUtil.tap(login, "密码登录");
        type(login, R.id.phonenumber, "13900000002");
        type(login, R.id.loginpassWd, "newpass1");
        TestUtil.tap(login, "登录");
        TestUtil.waitFor(() -> AppConfig.LOGIN);
        assertEquals("u1002", AppConfig.UID);
    }
}
