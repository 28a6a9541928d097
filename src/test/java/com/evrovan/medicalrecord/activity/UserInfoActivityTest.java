/*
 * Exercises the profile editor that opens from the user's page of EntryActivity, against the stub
 * server. Before each test, user u1002 signs in through SettingFragmentTest.openMe and the profile
 * opens from the head icon. Each test changes rows through EditUserInfoActivity screens or popup
 * pickers, then checks the new values on the profile and on the user's page. Screens are never
 * started for real: each helper takes the intent the previous activity recorded with
 * getNextStartedActivity() and builds the next activity from it, so every tap must come before the
 * build that consumes its intent.
 */
package com.evrovan.medicalrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.common.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.fragments.SettingFragmentTest.openMe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile from the user's page: each change is saved and shows there. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    /**
     * Kept for the whole test because the assertions also read the user's page after the edits.
     */
    private EntryActivity me;
    private UserInfoActivity info;

    @Before
    public void openProfile() throws Exception {
        StubServer.get();
        me = openMe("u1002");
        TestUtil.waitFor(() -> TestUtil.texts(me).contains("已登录"));
        // The extra settle lets the work that follows sign-in finish before the head icon is
        // tapped.
        TestUtil.settle(300);
        info = openInfo();
    }

    private UserInfoActivity openInfo() {
        // Each call taps the head icon again and builds a fresh profile from that intent, so a
        // later call shows what was saved and not what was typed.
        me.findViewById(R.id.head_icon).performClick();
        return Robolectric.buildActivity(UserInfoActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of the profile and returns the editing screen it opens. */
    private Activity edit(Activity from, String row) {
        // Calling edit twice on the same screen consumes the two recorded intents in the order of
        // the taps.
        TestUtil.tap(from, row);
        return Robolectric.buildActivity(EditUserInfoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void save(Activity edit) throws Exception {
        TestUtil.tap(edit, "保存");
        // The edit screen finishing is the only sign the test waits for that the save has ended.
        TestUtil.waitFor(edit::isFinishing);
    }

    @Test
    public void nicknameAndHospital() throws Exception {
        Activity nick = edit(info, "昵称");
        ((EditText) nick.findViewById(R.id.nickname)).setText("李医生");
        save(nick);
        Activity hospital = edit(info, "医院");
        ((EditText) hospital.findViewById(R.id.hospital)).setText("武汉中医院");
        save(hospital);

        // Both values are checked on the same profile instance, which must refresh without being
        // reopened.
        assertTrue(TestUtil.texts(info).containsAll(java.util.Arrays.asList("李医生", "武汉中医院")));
        assertTrue(TestUtil.texts(me).contains("李医生"));
    }

    @Test
    public void identitySpecialityAndArea() throws Exception {
        Activity status = edit(info, "身份");
        // The options load asynchronously, so the label is awaited before it is tapped.
        TestUtil.waitFor(() -> TestUtil.findText(status.getWindow().getDecorView(), "医学生") != null);
        TestUtil.tap(status, "医学生");
        save(status);

        Activity major = edit(info, "专攻");
        TestUtil.waitFor(() -> TestUtil.findText(major.getWindow().getDecorView(), "骨伤") != null);
        TestUtil.tap(major, "骨伤");
        // Two specialities are tapped and the profile shows them joined by a space, as "骨伤 儿科".
        TestUtil.tap(major, "儿科");
        save(major);

        Activity province = edit(info, "地区");
        TestUtil.waitFor(() -> TestUtil.findText(province.getWindow().getDecorView(), "广东") != null);
        TestUtil.tap(province, "广东");
        // Picking a province starts a second edit screen for its cities, built from the province
        // screen's own recorded intent.
        Activity city = Robolectric.buildActivity(EditUserInfoActivity.class,
                shadowOf(province).getNextStartedActivity()).setup().get();
        TestUtil.waitFor(() -> TestUtil.findText(city.getWindow().getDecorView(), "深圳") != null);
        TestUtil.tap(city, "深圳");
        // Tapping a city closes both screens without a save tap.
        TestUtil.waitFor(() -> city.isFinishing() && province.isFinishing());

        assertTrue(TestUtil.texts(info).containsAll(java.util.Arrays.asList("医学生", "骨伤 儿科", "深圳")));
        // The user's page joins area and identity, as "深圳 医学生".
        assertTrue(TestUtil.texts(me).contains("深圳 医学生"));
    }

    @Test
    public void headImageStaysThroughGenderAndBirthday() throws Exception {
        // the head image: from the album, uploaded, then saved
        TestUtil.tap(info, "头像");
        // The choice list of the head image dialog holds this label; its parent is clicked as item
        // 1 with id 1.
        View pick = TestUtil.findText(TestUtil.dialog().getWindow().getDecorView(), "从手机相册选择");
        ((android.widget.AdapterView<?>) pick.getParent()).performItemClick(pick, 1, 1);
        // Permissions are granted before the picker is built, so it can go on to ask the album for
        // a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The album request the picker sent is captured so its result can be answered below.
        Intent album = shadowOf(picker).getNextStartedActivityForResult().intent;
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A real 40 x 40 JPEG is written, so the picker receives a file it can decode and
            // upload.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        NetWorkImageView head = (NetWorkImageView) info.findViewById(R.id.head_icon);
        // Waits until the upload has put a URL on the stub's file host into the head icon.
        TestUtil.waitFor(() -> head.getUrl() != null && head.getUrl().startsWith("http://file.cdn.example/"));
        String url = head.getUrl();
        TestUtil.settle(300);
        // After a settle, the user's page shows the same head URL.
        assertEquals(url, ((NetWorkImageView) me.findViewById(R.id.head_icon)).getUrl());

        // gender and birthday from their pickers, on the profile opened again
        UserInfoActivity second = openInfo();
        TestUtil.tap(second, "性别");
        // The gender choice opens as a popup window, the latest one the application recorded.
        PopupWindow gender = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((NumberPicker) gender.getContentView().findViewById(R.id.options)).setValue(1);
        gender.getContentView().findViewById(R.id.btnSubmit).performClick();
        TestUtil.tap(second, "生日");
        PopupWindow birthday = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((NumberPicker) birthday.getContentView().findViewById(R.id.year)).setValue(1990);
        ((NumberPicker) birthday.getContentView().findViewById(R.id.month)).setValue(6);
        ((NumberPicker) birthday.getContentView().findViewById(R.id.day)).setValue(15);
        // Values 1990, 6 and 15 come back as "1990年06月15日", with the month padded to two digits.
        birthday.getContentView().findViewById(R.id.btnSubmit).performClick();
        // Lets both saves finish before the profile is opened a third time.
        TestUtil.settle(500);

        // and once more from the user's page: all three kept
        UserInfoActivity again = openInfo();
        // The fresh profile shows "女" from option 1 and the birthday, so both were saved; the head
        // URL must also survive the two later saves.
        assertTrue(TestUtil.texts(again).containsAll(java.util.Arrays.asList("女", "1990年06月15日")));
        assertEquals(url, ((NetWorkImageView) again.findViewById(R.id.head_icon)).getUrl());
    }
}
