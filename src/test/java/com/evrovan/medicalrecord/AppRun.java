package com.evrovan.medicalrecord;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

import com.evrovan.dictation.Mic;
import com.evrovan.medicalrecord.service.MediaPlayService;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The run command (README): starts the stand-ins, then the app as Android does (the Application from the manifest, then the
 * LAUNCHER activity), taps the texts given in -Dtaps (comma-separated; "id:name" taps a view by id, "back" presses back,
 * "launcher" starts the launcher again), prints the texts on screen after each step and saves a screenshot to -Dshot.
 * -Dactivity=<class> starts that activity with an explicit intent in place of the launcher, as "am start -n" does.
 * The pages that a screen's web views are told to load are fetched and given to them, as a browser would.
 * -Dmic gives the microphone's script (seconds of tone and silence, see Mic) and -Dspeech the texts that the speech
 * stand-in answers for the sentences (separated by |).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MedicalRecordApplication.class)   // the manifest's application, as the app starts
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    private Activity current;
    private final java.util.ArrayDeque<Activity> below = new java.util.ArrayDeque<>();

    @Test
    public void run() throws Exception {
        StubServer.get();
        // the microphone: -Dmic="1.5,1,2" speaks (a tone) 1.5 s, is silent 1 s, speaks 2 s, then stays silent
        String[] mic = System.getProperty("mic", "").split(",");
        double[] script = new double[mic[0].isEmpty() ? 0 : mic.length];
        for (int i = 0; i < script.length; i++) script[i] = Double.parseDouble(mic[i]);
        Mic.speak(script);
        // the rest of the device: a player that plays any source, free storage, and the player service that screens bind
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Application app = RuntimeEnvironment.getApplication();
        Intent player = new Intent(app, MediaPlayService.class);
        app.startService(player);
        TestUtil.runServices();
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), TestUtil.service(MediaPlayService.class).onBind(player));
        launch(System.getProperty("activity"));
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            tap = tap.trim();
            if (tap.isEmpty()) continue;
            System.out.println("== tap " + tap);
            if (tap.equals("launcher")) {
                launch(null);
                continue;
            }
            Dialog dialog = dialog();
            if (tap.equals("back")) {
                if (dialog != null) dialog.onBackPressed();
                else current.onBackPressed();
            } else if (tap.startsWith("id:")) {
                int id = current.getResources().getIdentifier(tap.substring(3), "id", current.getPackageName());
                View v = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
                (v != null ? v : current.findViewById(id)).performClick();
            } else {
                View v = dialog == null ? null : TestUtil.findText(dialog.getWindow().getDecorView(), tap);
                if (v == null) {
                    TestUtil.tap(current, tap);
                } else {
                    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                }
            }
            TestUtil.settle(Long.getLong("settle", 1500));
            TestUtil.runServices();
            follow();
            while (current.isFinishing() && !below.isEmpty()) current = below.pop();   // back to the screen under it
            show();
        }
        shot(System.getProperty("shot", "target/run.png"));
    }

    /** Starts the activity named, or else the launcher. */
    private void launch(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean launcher = name == null;
        Intent intent = launcher ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent();
        if (launcher) name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        System.out.println("== application " + app.getClass().getName() + (launcher ? ", launcher " : ", activity ") + cls.getName());
        current = Robolectric.buildActivity(cls, intent.setClassName(app, cls.getName())).setup().get();
        TestUtil.settle(Long.getLong("settle", 1500));
        TestUtil.runServices();
        follow();
        show();
    }

    /** Moves on to the screens the current one started, as Android would show them. */
    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (!current.isFinishing()) below.push(current);
            current = Robolectric.buildActivity(cls, next).setup().get();
            TestUtil.settle(Long.getLong("settle", 1500));
        }
    }

    /** The dialog showing over the current screen, if any. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c == current ? dialog : null;
    }

    private void show() throws Exception {
        browse(current.getWindow().getDecorView());
        System.out.println("== screen " + current.getClass().getSimpleName() + ": " + TestUtil.texts(current));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog: " + TestUtil.texts(dialog.getWindow().getDecorView()));
        }
    }

    private final java.util.Map<WebView, String> browsed = new java.util.WeakHashMap<>();

    /** Loads the page that each web view on the screen was last told to load, once. */
    private void browse(View v) throws Exception {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && url.startsWith("http") && !url.equals(browsed.get(v))) {
                browsed.put((WebView) v, url);
                TestUtil.browse((WebView) v, url);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) browse(((ViewGroup) v).getChildAt(i));
        }
    }

    private void shot(String file) throws Exception {
        View v = current.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("== screenshot " + file);
    }
}
