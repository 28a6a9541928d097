package com.evrovan.medicalrecord;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicinelib.config.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the case-record tests: the signed-in tab host on its 医案 tab, the screens it starts
 * (also for a result), popups, dialogs and the rows of the local database.
 */
public class RecordScreens {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private static <T extends ActivityController<?>> T keep(T c) {
        OPEN.add(c);
        return c;
    }

    /** Destroys the screens the helpers started, so none of them hears the next test's events. */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
        OPEN.clear();
    }

    /** The tab host of a signed-in user, showing the 医案 tab. */
    public static EntryActivity records(String uid) throws Exception {
        AppConfig.LOGIN = true;
        AppConfig.UID = uid;
        // the editors bind the player service, which Robolectric connects only to a binder it was given
        Intent play = new Intent(RuntimeEnvironment.getApplication(), MediaPlayService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(play.getComponent(),
                Robolectric.buildService(MediaPlayService.class, play).create().get().onBind(play));
        EntryActivity entry = keep(Robolectric.buildActivity(EntryActivity.class)).setup().get();
        TestUtil.settle(300);
        entry.findViewById(R.id.bottom_entry_mr).performClick();
        TestUtil.settle(500);
        return entry;
    }

    /** Adds a record through the list's 新建医案 row and the editor, and leaves the editor. */
    public static void addRecord(EntryActivity entry, String patient, String disease) throws Exception {
        TestUtil.tap(entry, "新建医案");
        Activity editor = next(entry);
        type(editor, R.id.patient_name, patient);
        type(editor, R.id.disease, disease);
        TestUtil.tap(editor, "保存");
        TestUtil.settle(300);
        TestUtil.tap(editor, "返回");
        TestUtil.settle(300);
    }

    /** Picks a photo from the album in the image picker that from started, and waits until it closes. */
    public static void pickPhoto(Activity from) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        final Activity picker = next(from);
        ShadowActivity.IntentForResult album = shadowOf(picker).getNextStartedActivityForResult();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(picker).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestUtil.waitFor(picker::isFinishing);
        TestUtil.settle(200);
    }

    /** The screen that from started (not for a result). */
    public static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        return start(i);
    }

    public static Activity start(Intent i) throws Exception {
        Activity a = keep(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)).setup().get();
        TestUtil.settle(300);
        return a;
    }

    /** The screen that from started for a result. */
    public static ShadowActivity.IntentForResult forResult(Activity from) {
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result from " + from.getClass().getSimpleName(), r);
        shadowOf(from).getNextStartedActivity();
        return r;
    }

    /** Hands the finished child's result back to the screen that started it. */
    public static void result(Activity from, ShadowActivity.IntentForResult r, Activity child) throws Exception {
        shadowOf(from).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestUtil.settle(200);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", p);
        return p.getContentView();
    }

    public static View dialog() {
        Dialog d = TestUtil.dialog();
        assertNotNull("no dialog", d);
        return d.getWindow().getDecorView();
    }

    /** Taps the view showing text under root (or its nearest clickable parent). */
    public static void click(View root, String text) {
        View v = TestUtil.findText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in " + TestUtil.texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a query on the local database, each as its columns' text. */
    public static List<List<String>> rows(String sql, String... args) {
        List<List<String>> out = new ArrayList<>();
        Cursor c = DataBaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
            out.add(row);
        }
        c.close();
        return out;
    }
}
