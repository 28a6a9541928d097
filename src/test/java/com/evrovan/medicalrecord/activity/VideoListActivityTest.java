/*
 * Covers the video home screen and the screens it opens, against the stub server on a 360 x 720 dp
 * screen. home() builds VideoListActivity and waits until the album count and a known album show.
 * next() takes the activity intent the application recorded last, checks its class and builds it,
 * so each tap that starts a screen is followed by next() in the same order. The episode page is
 * never rendered: script() fetches its HTML and replays the JSInvoker calls found there. The
 * request log of the stub server proves paging.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.webkit.WebView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.javascript.JSInvoker;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.manager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.activity.ToolAudioEntryActivityTest.shows;
import static com.evrovan.medicalrecord.activity.ToolAudioEntryActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The videos (视频): the recommended and category pages, the filter panel, an album, the watch history, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class VideoListActivityTest {

    /**
     * Held so the paging test can read the request log.
     */
    private StubServer s;
    private Application app;

    @Before
    public void setUp() {
        s = StubServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Logs out after every test, including those that never signed in, so a sign-in does not
        // reach the next test.
        AppManager.LogoutSubmit(app);
    }

    private VideoListActivity home() throws Exception {
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        until(() -> shows(a, "共42个专辑") && shows(a, "刘渡舟谈经方"));
        return a;
    }

    private <T extends Activity> T next(Class<T> c) {
        Intent i = shadowOf(app).getNextStartedActivity();
        // The class is checked first, so a wrong screen fails with both class names rather than in
        // the build.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The category page the pager shows, or null. */
    private static GridView shownGrid(Activity a) {
        // The pager keeps neighbouring pages as children, so the one shown is found by position,
        // not by index.
        ViewPager pager = (ViewPager) a.findViewById(R.id.video_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page starts at width times the current item: with a 1080 px pager on item
            // 2, the page whose left edge is 2160.
            if (page instanceof GridView && page.getLeft() == pager.getWidth() * pager.getCurrentItem()) return (GridView) page;
        }
        // Null while the page is not laid out yet, which until() treats as not ready and retries.
        return null;
    }

    @Test
    public void theRecommendedPageAndACategoryPageShowAndPage() throws Exception {
        VideoListActivity a = home();
        assertTrue(TestUtil.texts(a).containsAll(java.util.Arrays.asList("经典导读", "《黄帝内经》导读", "《温病条辨》导读", "名家讲座", "共5个专辑")));

        TestUtil.tap(a, "经典导读");
        // Waits for the tab's first page of 40 albums.
        until(() -> shownGrid(a) != null && shownGrid(a).getAdapter().getCount() == 40);
        GridView grid = shownGrid(a);
        AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
        // Reports a scroll with first visible 32 and 8 visible of 40, so 32 + 8 = 40 puts the last
        // row on screen; going idle then asks for more.
        scroll.onScroll(grid, 32, 8, 40);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> grid.getAdapter().getCount() == 42);
        // The second request starts at 40 and asks for 40, of which 2 come back, giving 40 + 2 =
        // 42.
        assertTrue(s.log.toString().contains("start=40&num=40&tag="));
    }

    @Test
    public void theFilterPanelPicksACategory() throws Exception {
        VideoListActivity a = home();
        TestUtil.tap(a, "筛选");
        View panel = a.findViewById(R.id.banner_attrs_container);
        assertTrue(panel.isShown());
        View pick = TestUtil.findText(panel, "养生保健");
        while (!pick.isClickable()) pick = (View) pick.getParent();
        pick.performClick();
        // The category 养生保健 is page 4 of the pager and holds 2 albums.
        until(() -> ((ViewPager) a.findViewById(R.id.video_pager)).getCurrentItem() == 4 && shownGrid(a) != null && shownGrid(a).getAdapter().getCount() == 2);
        assertTrue(TestUtil.findText(shownGrid(a), "八段锦教学") != null);
        // Picking a category also hides the panel and its mask.
        assertTrue(!panel.isShown() && !a.findViewById(R.id.mask).isShown());
    }

    private ToolVideoAlbumDetailActivity album(VideoListActivity a, String name, String lastEpisode) throws Exception {
        TestUtil.tap(a, name);
        ToolVideoAlbumDetailActivity d = next(ToolVideoAlbumDetailActivity.class);
        // The last episode is awaited, so the whole episode list has loaded.
        until(() -> shows(d, lastEpisode));
        return d;
    }

    @Test
    public void anAlbumListsItsEpisodes() throws Exception {
        ToolVideoAlbumDetailActivity d = album(home(), "刘渡舟谈经方", "刘渡舟谈经方 下");
        assertTrue(TestUtil.texts(d).containsAll(java.util.Arrays.asList("刘渡舟谈经方", "刘渡舟谈经方，讲座录像。", "共有2集视频", "刘渡舟谈经方 上", "45:00")));
    }

    /** Loads the page the web screen was opened on and makes the JSInvoker call its script makes for action. */
    private static void script(ToolbarWebViewActivity w, String action) throws Exception {
        // The page is read from the URL the web screen was opened with, by plain HTTP outside the
        // WebView.
        String url = w.getIntent().getStringExtra("webview_open_url");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Matches JSInvoker.action('<action>', '<arg>') where the argument may hold backslash
        // escapes; the action is put into the pattern unquoted, so it must hold no regex
        // characters. For the page text JSInvoker.action('videoPlay', '{\'id\':1}'), group 1 is
        // {\'id\':1} and the unescaping below turns it into {'id':1}.
        Matcher m = Pattern.compile("JSInvoker\\.action\\('" + action + "', '((?:[^'\\\\]|\\\\.)*)'\\)").matcher(page);
        // The page is the failure message, so a missing call shows the HTML that was searched.
        assertTrue(page, m.find());
        WebView web = (WebView) w.findViewById(R.id.webview);
        ((JSInvoker) shadowOf(web).getJavascriptInterface("JSInvoker")).action(action, m.group(1).replaceAll("\\\\(.)", "$1"));
        // Runs whatever the interface call posted to the main thread before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void anEpisodeOpensAndLandsInTheWatchHistory() throws Exception {
        VideoListActivity a = home();
        ToolVideoAlbumDetailActivity d = album(a, "刘渡舟谈经方", "刘渡舟谈经方 下");
        TestUtil.tap(d, "刘渡舟谈经方 上");
        ToolbarWebViewActivity w = next(ToolbarWebViewActivity.class);
        script(w, "videoInfo");
        // Both calls are replayed in this order before the history is opened, and the test expects
        // the episode to appear there.
        script(w, "videoPlay");

        // The home screen is still alive, so the history opens from it.
        TestUtil.tap(a, "观看记录");
        ToolVideoRecordActivity r = next(ToolVideoRecordActivity.class);
        until(() -> shows(r, "刘渡舟谈经方 上"));
        TestUtil.tap(r, "刘渡舟谈经方 上");
        // An entry in the history opens the episode again in a web screen with a video_detail/?
        // URL.
        assertTrue(next(ToolbarWebViewActivity.class).getIntent().getStringExtra("webview_open_url").contains("video_detail/?"));
    }

    @Test
    public void aFavouriteAlbumReopensFromTheFavouritesList() throws Exception {
        // Favourites are tested as a signed-in user; tearDown signs out again.
        AppManager.LoginSubmit(app, AppConfig.MID, "p1", "u1", "1");
        ToolVideoAlbumDetailActivity d = album(home(), "四季养生", "四季养生 一");
        View fav = d.findViewById(R.id.fav);
        // The favourite button is waited for because it only shows once the album has loaded.
        until(fav::isShown);
        fav.performClick();
        // The selected state is awaited, since it follows the reply to the click.
        until(fav::isSelected);

        // The favourites list is built directly, not from a recorded intent.
        CollectActivity c = Robolectric.buildActivity(CollectActivity.class).setup().get();
        until(() -> shows(c, "四季养生"));
        TestUtil.tap(c, "四季养生");
        ToolVideoAlbumDetailActivity again = next(ToolVideoAlbumDetailActivity.class);
        // The reopened album must show its episodes and the favourite already selected.
        until(() -> shows(again, "四季养生 一") && again.findViewById(R.id.fav).isSelected());
    }

    @Test
    public void theVideoAlbumRouteOpensTheAlbum() throws Exception {
        VideoListActivity a = home();
        AppUtil.gotoUrl("elephant://video/album/%E5%9B%9B%E5%AD%A3%E5%85%BB%E7%94%9F", a);
        ToolVideoAlbumDetailActivity d = next(ToolVideoAlbumDetailActivity.class);
        until(() -> shows(d, "四季养生 一"));
    }
}
