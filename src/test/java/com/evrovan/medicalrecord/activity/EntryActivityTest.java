/*
 * Exercises EntryActivity through the real start path: launch() marks the guide as seen, builds
 * GuiderActivity, and builds EntryActivity from the intent it started. Both controllers are kept
 * so close() can destroy them after each test, and close() also resets StubServer's offline flag.
 * The server's request log is the state most checks read: asked counts logged requests containing
 * an op name, letting tests wait for a call or prove one was not repeated. Feed tests wait on the
 * text 伤寒论精讲, which the server's feed supplies and the built-in tools do not. Dialogs are looked
 * up by type among Robolectric's shown dialogs, and tapIn clicks rows inside them.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dialog.SuggDialog;
import com.evrovan.medicalrecord.dialog.ToolDialog;
import com.evrovan.medicalrecord.dialog.UpdateDialog;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubs.server.StubServer;

import static com.evrovan.medicalrecord.TestUtil.tap;
import static com.evrovan.medicalrecord.TestUtil.texts;
import static com.evrovan.medicalrecord.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from the start: the home feed, the combined search, the tools, the tabs and the start work. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * The tests below change this server's offline flag, routes and request log; the offline flag
     * is reset in close() and the replaced route in a finally block.
     */
    private final StubServer s = StubServer.get();

    /**
     * Every controller launch() built, in order; turningTheScreenKeepsOneFeed takes the last one
     * as the EntryActivity it just launched.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        s.offline = false;
        // Destroys every screen launched during the test, the GuiderActivity of each launch
        // included, so none outlives it.
        for (ActivityController<?> c : opened) c.destroy();
    }

    /** From the launcher (the guide already seen) to the main screen. */
    private EntryActivity launch() {
        // commit() writes the flag synchronously, so GuiderActivity forwards to EntryActivity
        // instead of showing the guide pages, the path StartTest.laterStartsSkipTheGuide checks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("guider", true).commit();
        ActivityController<GuiderActivity> guider = Robolectric.buildActivity(GuiderActivity.class).setup();
        opened.add(guider);
        Intent next = shadowOf(guider.get()).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        // Building EntryActivity from the forwarded intent, not a bare one, gives it whatever
        // extras the guide put in.
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class, next).setup();
        opened.add(entry);
        return entry.get();
    }

    private void feedLoaded(final Activity a) throws Exception {
        waitFor(() -> texts(a).contains("伤寒论精讲"));
    }

    private int asked(String what) {
        int n = 0;
        // Scans under a lock on s.log so the count does not interleave with other code
        // synchronizing on the same list.
        synchronized (s.log) {
            for (String l : s.log) if (l.contains(what)) n++;
        }
        return n;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        // Returns the first dialog in the shown list's order that has the given type and is still
        // showing, or null when none is.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        return null;
    }

    /** Taps a row or view showing text in a dialog. */
    private static void tapIn(Dialog d, String text) {
        View root = d.getWindow().getDecorView();
        View v = TestUtil.findText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        // Climbs to the nearest clickable ancestor, but a row inside an AdapterView is reported to
        // the list with performItemClick, its position and its id, because list rows deliver taps
        // through the item-click listener.
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when nothing was started, so assertEquals against an expected class name fails with
        // a message instead of a NullPointerException.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void feedShowsSectionsReloadsOnPullAndShowsCacheOrDefaultOffline() throws Exception {
        EntryActivity a = launch();
        feedLoaded(a);
        // Passing texts(a) as the message prints every visible text when a section is missing.
        assertTrue(texts(a).toString(), texts(a).containsAll(Arrays.asList("中药", "方剂", "更多", "每日一答", "本草纲目", "伤寒论精讲",
                "《黄帝内经》导读", "经典导读", "24期", "夏季养生重在养心")));

        // pull the page down past the header: the spinning drawable shows and the feed is asked again and rebuilt
        PtrFrameLayout frame = (PtrFrameLayout) a.findViewById(R.id.content);
        // Keeps the first section view so the rebuild can be detected: a different view at
        // position 0 means the sections were recreated.
        LinearLayout list = (LinearLayout) a.findViewById(R.id.discovery_list);
        View firstSection = list.getChildAt(0);
        // The number of home-feed requests so far; the wait below expects exactly one more after
        // the pull.
        int before = asked("op=zyb_homepage");
        // the first refresh ends after its shortest showing time; the test clock stands still, so the
        // header moves and closes at once instead of scrolling
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zero durations let the header close within the looper idles of waitFor instead of
        // depending on elapsed time.
        frame.setDurationToClose(0);
        frame.setDurationToCloseHeader(0);
        frame.setLoadingMinTime(0);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; the 19 moves of 20 pixels drag the content from y 20
        // down to y 400.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        // While dragged past the header, the refresh image holds an AnimationDrawable, the
        // spinning drawable the pull shows.
        assertTrue(((ImageView) a.findViewById(R.id.refreshImg)).getDrawable() instanceof AnimationDrawable);
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        // All three must hold: one new feed request, a new first section view and the frame no
        // longer refreshing.
        waitFor(() -> asked("op=zyb_homepage") == before + 1 && list.getChildAt(0) != firstSection && !frame.isRefreshing());
        assertTrue(texts(a).contains("伤寒论精讲"));

        // offline the next start shows the cached feed, and a toast tells the network failed
        s.offline = true;
        // Offline, the feed request fails, so this screen must be built from the cached feed and
        // must show the network_useless toast.
        EntryActivity cached = launch();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.network_useless), ShadowToast.getTextOfLatestToast());
        assertTrue(texts(cached).contains("伤寒论精讲"));

        // with no cache the built-in tools show; the more-tools dialog names the patent medicines
        assertTrue(new File(FileUtil.createExternalFilePath("medical_record/homepage", "homepage.json")).delete());
        EntryActivity fresh = launch();
        // The server stays offline and the feed never arrives, so there is no text to wait for and
        // a fixed settle lets the start work finish instead.
        TestUtil.settle(300);
        List<String> shown = texts(fresh);
        assertFalse(shown.contains("伤寒论精讲"));
        assertTrue(shown.containsAll(Arrays.asList("中药", "方剂", "典籍", "医案", "视频", "讲堂", "资讯", "更多")));
        tap(fresh, "更多");
        List<String> tools = texts(shown(ToolDialog.class).getWindow().getDecorView());
        assertTrue(tools.contains("中成药"));
        // 方剂 must appear exactly once among the dialog's texts, so the prescriptions tool is not
        // listed twice.
        assertEquals(1, tools.stream().filter("方剂"::equals).count());
    }

    @Test
    public void searchFindsTwoKindsOpensOneAndKeepsHistoryUntilCleared() throws Exception {
        EntryActivity a = launch();
        feedLoaded(a);
        // The search bar's text opens SuggDialog over the screen instead of starting an activity.
        tap(a, "搜索中药、方剂、典籍、医案");
        SuggDialog d = shown(SuggDialog.class);
        View root = d.getWindow().getDecorView();
        EditText q = (EditText) d.findViewById(R.id.searchquery);
        // Setting the text starts the suggestion lookup; waitFor idles the looper until the
        // results arrive in the dialog.
        q.setText("麻黄");
        waitFor(() -> texts(root).contains("麻黄汤"));
        assertTrue(texts(root).containsAll(Arrays.asList("中药", "麻黄", "方剂", "麻黄汤")));

        tapIn(d, "麻黄汤");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(ToolbarWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The trailing & after presc_id=p01 leaves room for the parameters appended to the page
        // URL.
        assertTrue(page.getStringExtra("webview_open_url").startsWith("http://tcm.example/shifang/prescriptionDetail.php?presc_id=p01&"));

        // the empty box shows the history; cleaning empties it, also for the next dialog
        q.setText("");
        // Idles so any work posted by clearing the box runs before the history is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 麻黄汤 is in the history because it was just opened from the suggestions.
        assertTrue(texts(root).contains("麻黄汤"));
        tapIn(d, "清空搜索历史");
        assertEquals(View.GONE, d.findViewById(R.id.history_container).getVisibility());
        // A new SuggDialog loads the history again, so a missing 麻黄汤 shows the clearing reached
        // the stored history and not only this dialog's view.
        SuggDialog again = new SuggDialog(a);
        again.show();
        assertFalse(texts(again.getWindow().getDecorView()).contains("麻黄汤"));
    }

    @Test
    public void toolCellAndMoreToolsOpenTheirScreens() throws Exception {
        EntryActivity a = launch();
        feedLoaded(a);
        tap(a, "中药");
        assertEquals(ToolHerbEntryActivity.class.getName(), next(a));
        tap(a, "更多");
        ToolDialog tools = shown(ToolDialog.class);
        tapIn(tools, "中成药");
        assertEquals(ToolPatentPrescEntryActivity.class.getName(), next(a));
        // 典籍 must pass tag "1", the same extra BookSteps.openBooks sets for the recommend page.
        tapIn(tools, "典籍");
        Intent books = shadowOf(a).getNextStartedActivity();
        assertEquals(MedicalBookActivity.class.getName(), books.getComponent().getClassName());
        assertEquals("1", books.getStringExtra("tag"));
    }

    @Test
    public void tabsSwitchBetweenFeedRecordsAndUserPage() throws Exception {
        EntryActivity a = launch();
        feedLoaded(a);
        tap(a, "医案");
        // 医案夹 shows only on the records tab and 伤寒论精讲 only on the feed, so these two texts tell
        // which tab is showing.
        assertTrue(texts(a).contains("医案夹"));
        assertFalse(texts(a).contains("伤寒论精讲"));
        // a second tap on the records tab opens its tool bar
        tap(a, "医案");
        assertTrue(texts(a).contains("新建医案夹"));
        tap(a, "我");
        assertFalse(texts(a).contains("医案夹"));
        // The user page is recognised by its tab's selected state, as no text of it is asserted
        // here.
        assertTrue(a.findViewById(R.id.bottom_entry_me).isSelected());
        tap(a, "发现");
        assertTrue(texts(a).contains("伤寒论精讲"));
    }

    @Test
    public void turningTheScreenKeepsOneFeed() throws Exception {
        feedLoaded(launch());
        // recreate() destroys and rebuilds the last launched EntryActivity as a configuration
        // change does; a single child in fragment_container means the feed was not added a second
        // time.
        EntryActivity turned = (EntryActivity) opened.get(opened.size() - 1).recreate().get();
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void newerVersionShowsUpdateDialogButTheSameVersionDoesNot() throws Exception {
        // the update server answers with the version released last, whatever the app sends
        final String check = "updates.example/update_platform/update.php";
        // An array so the route's lambda reads a value the test changes between the two launches.
        final int[] released = {1};
        StubServer.Route real = s.routes.get(check);
        // Replaces the update-check route with one whose ver_num and ver_name come from
        // released[0]; the test treats version 1 as the app's own, so the first launch must show
        // no dialog.
        s.routes.put(check, r -> StubServer.Resp.text("application/json", "{\"code\":\"ok\",\"content\":{\"url\":"
                + "\"http://updates.example/download/zhongyian.apk\",\"ver_num\":" + released[0] + ",\"ver_name\":\"" + released[0] + ".0\"}}"));
        try {
            launch();
            waitFor(() -> asked("update.php") > 0);
            TestUtil.settle(300);
            // Settling after the request lets the reply be handled, so a missing dialog is not
            // merely a late one.
            assertNull(shown(UpdateDialog.class));

            released[0] = 2;
            // The "day" preference is cleared before the second launch, which must ask the update
            // server again and now receive version 2.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("day").commit();
            launch();
            waitFor(() -> shown(UpdateDialog.class) != null);
            assertTrue(texts(shown(UpdateDialog.class).getWindow().getDecorView()).contains("发现新版本 2.0"));
        } finally {
            // Puts the original route back even when an assertion fails, so later tests get the
            // normal update reply.
            s.routes.put(check, real);
        }
    }

    @Test
    public void startSyncsPendingFoldersPullsOncePerUserAndStartsServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network before launching, so the start work runs with a
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long now = System.currentTimeMillis();
        // A local folder for the current user; the launch must send it to the server, seen as an
        // ya_directory_update request.
        new EntryMRSItemDao().saveEntryMRSItem(new EntryMRSItem("f1", AppConfig.UID, "待同步", now, now, 1, 0, 0));
        launch();
        // On a timeout the rethrown error carries the whole request log, showing which of the
        // three ops never arrived.
        try { waitFor(() -> asked("op=ya_directory_update") > 0 && asked("op=ya_consilia_list") > 0 && asked("op=zyb_get_invite") > 0); } catch (AssertionError e) { throw new AssertionError(s.log.toString()); }
        List<String> services = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) services.add(i.getComponent().getClassName());
        assertTrue(services.toString(), services.containsAll(Arrays.asList("com.evrovan.medicalrecord.service.MediaPlayService",
                "com.evrovan.udp.push.PushService",
                "com.evrovan.medicalrecord.imageuploader.BackGroundImageUploaderService")));

        // the remote records are pulled only on the user's first start
        int pulls = asked("op=ya_consilia_list");
        // A second launch for the same user must not pull the remote records again; a fixed settle
        // stands in for a wait, since the expected outcome is that no request arrives.
        launch();
        TestUtil.settle(500);
        assertEquals(pulls, asked("op=ya_consilia_list"));
    }
}
