package com.evrovan.medicalrecord;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evrovan.medicalrecord.dialog.WeeklyRecommDialog;
import com.evrovan.medicalrecord.javascript.JSInvoker;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the tests: run the main looper until a condition holds, and find and tap views by
 * their text as a user would.
 */
public class TestUtil {

    /** Idles the main looper (network replies and database work come back on it) until cond holds. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for a while, so background work started by a tap can come back. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /**
     * Runs the services that were started (Robolectric only records startService), as Android would:
     * one live instance per service, created on its first start.
     */
    public static void runServices() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = SERVICES.get(name);
            if (c == null || c.get().getApplication() != RuntimeEnvironment.getApplication()) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                SERVICES.put(name, c);
            }
            c.withIntent(i).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The live instance of a service that runServices started. */
    public static <T extends Service> T service(Class<T> c) {
        return c.cast(SERVICES.get(c.getName()).get());
    }

    /** The newest dialog showing, other than the home feed's weekly recommendation (it pops up whenever the feed arrives). */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof WeeklyRecommDialog)) return d;
        }
        return null;
    }

    /** The texts of the shown TextViews under a view, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first shown view whose text is exactly text, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the view showing text (or its nearest clickable parent) and idles. */
    public static void tap(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in " + texts(a));
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {   // a list or grid row: the list handles the tap
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            v = parent;
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a browser does with a page (Robolectric's WebView loads none): fetches it, tells the clients, shows its
     * title, runs its JSInvoker calls.
     */
    public static void browse(WebView w, String url) throws Exception {
        ShadowWebView sw = shadowOf(w);
        String html = new String(AsyncNetWorkTask.request(url, AsyncNetWorkTask.GET, null), "utf-8");
        sw.pushEntryToHistory(url);
        sw.getWebViewClient().onPageStarted(w, url, null);
        sw.getWebViewClient().onPageFinished(w, url);
        Matcher t = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (t.find()) sw.getWebChromeClient().onReceivedTitle(w, t.group(1));
        Matcher js = Pattern.compile("JSInvoker\\.action\\(\"(\\w+)\", '(.*?)'\\)").matcher(html);
        JSInvoker invoker = (JSInvoker) sw.getJavascriptInterface("JSInvoker");
        while (invoker != null && js.find()) {
            invoker.action(js.group(1), js.group(2));
            settle(0);
        }
        settle(0);
    }
}
