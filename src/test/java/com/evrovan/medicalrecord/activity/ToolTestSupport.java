package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.util.AppUtil;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the knowledge-tool tests share: open a tool as its home-feed cell does, follow to the screen a tap started,
 * touch and type into a search box, drag a list at its end, and read a page from the stand-in.
 */
public class ToolTestSupport {

    /** Opens the screen of a home-feed tool cell (its elephant:// url), as the cell's tap does. */
    public static Activity open(String url) throws Exception {
        StubServer.get();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.gotoUrl(url, home);
        return next(home);
    }

    /** Builds the screen the given one started last, and waits for its first replies. */
    public static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing started from " + from.getClass().getSimpleName());
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        TestUtil.settle(300);
        return a;
    }

    /** The web address the screen opened last (a ToolbarWebView screen), or null. */
    public static String openedUrl(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i == null ? null : i.getStringExtra("webview_open_url");
    }

    /** Taps the search box and types text into it, then waits for the suggestions. */
    public static void type(Activity a, EditText box, String text) throws Exception {
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        box.setText(text);
        TestUtil.settle(300);
    }

    /** Scrolls a list to its last row and drags it there, as a user pulling for more does. */
    public static void dragAtEnd(AbsListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        TestUtil.settle(100);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 8, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y - 80, 0));
        TestUtil.settle(300);
    }

    /** The body of a page the stand-in serves. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets ms of the app's clock pass (delayed work, animations). */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Taps the row or button showing text inside root (a list, a dialog). */
    public static void tapIn(View root, String text) {
        View v = TestUtil.findText(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in " + TestUtil.texts(root));
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View view(Activity a, String idName) {
        return a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName()));
    }
}
