package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicinelib.config.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the book and reader tests share: sign in as a fresh user, open the book tool as the home feed does, follow to
 * the screen a tap started, and put a book on the shelf through its detail page.
 */
public class BookSteps {

    private static int users;

    /** A fresh signed-in user, so the stand-in's shelf starts empty. */
    public static String signIn() {
        StubServer.get();
        AppConfig.LOGIN = true;
        AppConfig.UID = AppConfig.EUID = "book-user-" + (++users) + "-" + System.nanoTime();
        return AppConfig.UID;
    }

    /** The book tool as the home feed's 典籍 cell opens it (tag "1": the recommend page). */
    public static MedicalBookActivity openBooks(String tag) throws Exception {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MedicalBookActivity.class);
        if (tag != null) i.putExtra("tag", tag);
        ActivityController<MedicalBookActivity> c = Robolectric.buildActivity(MedicalBookActivity.class, i).setup();
        SCREENS.put(c.get(), c);
        TestUtil.settle(200);
        return c.get();
    }

    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

    /** Builds a screen that needs no extras. */
    public static Activity open(Class<? extends Activity> cls) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
        SCREENS.put(c.get(), c);
        return c.get();
    }

    /** Builds the screen the given one started last. */
    public static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        SCREENS.put(c.get(), c);
        TestUtil.settle(200);
        return c.get();
    }

    /** Destroys every screen a test opened, so none of them stays subscribed to the next test's events. */
    public static void closeAll() {
        for (Activity a : new java.util.ArrayList<>(SCREENS.keySet())) close(a);
    }

    /** Leaves a screen as Android does once it finished: it is destroyed. */
    public static void close(Activity a) {
        if (!a.isFinishing()) a.finish();
        ActivityController<? extends Activity> c = SCREENS.remove(a);
        if (c != null) c.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens a book's detail from the recommend page, adds it to the shelf and waits for its text and directory. */
    public static void shelve(MedicalBookActivity books, String name, final String id) throws Exception {
        TestUtil.waitFor(() -> TestUtil.findText(books.getWindow().getDecorView(), name) != null);
        TestUtil.tap(books, name);
        final Activity detail = next(books);
        TestUtil.waitFor(() -> TestUtil.texts(detail).contains("加入书架"));
        TestUtil.tap(detail, "加入书架");
        final BookDownloadDao dao = new BookDownloadDao();
        TestUtil.waitFor(() -> {
            TestUtil.runServices();
            return dao.queryFile(id, 0) != null && dao.queryFile(id, 1) != null;
        });
        close(detail);
    }

    /** A backend op as the app would call it, for setting up the stand-in's state. */
    public static String call(String opAndParams) throws Exception {
        try (InputStream in = new URL("http://tcm.example/sgtcm/?app=ya&os=android&uid=" + AppConfig.UID + "&op=" + opAndParams).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
