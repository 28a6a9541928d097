/*
 * Exercises the toolbar web screen under Robolectric against the in-process StubServer, checking
 * the toolbar's title, close, fav and share controls and what reaches the server. open() launches
 * the activity and then drives its WebView to the same URL. js() reaches page script through the
 * JSInvoker object registered on that WebView. setUp signs a user in through the static AppConfig
 * fields, and tearDown puts them and ShareSDK.OUTCOME back so the next test starts from the
 * defaults.
 */
package com.evrovan.medicalrecord.webview;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.ToolPrescListActivity;
import com.evrovan.medicalrecord.javascript.JSInvoker;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.sharesdk.framework.ShareSDK;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolbarWebViewActivityTest {

    /**
     * Kept so the share test can read the log of requests the server has seen.
     */
    private StubServer s;

    @Before
    public void setUp() {
        s = StubServer.get();
        // Logged in as web-user, because the favourite and share calls in these tests are made on
        // behalf of a signed-in user.
        AppConfig.LOGIN = true;
        AppConfig.UID = "web-user";
    }

    @After
    public void tearDown() {
        AppConfig.LOGIN = false;
        AppConfig.UID = "Guest";
        // The share test sets COMPLETE; resetting here means no client counts as installed again
        // for later tests.
        ShareSDK.OUTCOME = ShareSDK.NO_CLIENT;
    }

    private ToolbarWebViewActivity open(String url) throws Exception {
        // setup() drives the activity through create, start and resume with the URL in the
        // webview_open_url extra; the same URL is then loaded through TestUtil.browse so the
        // assertions see the page as loaded.
        ToolbarWebViewActivity a = Robolectric.buildActivity(ToolbarWebViewActivity.class,
                new Intent().putExtra("webview_open_url", url)).setup().get();
        browse(a, url);
        return a;
    }

    private static void browse(ToolbarWebViewActivity a, String url) throws Exception {
        TestUtil.browse((WebView) a.findViewById(R.id.webview), url);
    }

    /**
     * Calls action() on the object the activity registered as JSInvoker, the way page script
     * would; settle(0) then lets posted work run before the caller asserts.
     */
    private static void js(ToolbarWebViewActivity a, String action, String data) throws Exception {
        ((JSInvoker) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("JSInvoker")).action(action, data);
        TestUtil.settle(0);
    }

    private static String title(ToolbarWebViewActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Opens level and then recommend, so the history holds two pages. The first back click returns
     * to level and shows close. The second has no history left and finishes the screen.
     */
    @Test
    public void pageOpensWithItsTitleAndBackWalksHistoryThenCloses() throws Exception {
        ToolbarWebViewActivity a = open(AppUtil.getHtmlUrl("/zhongyibang/yian/level", ""));
        assertEquals("我的等级", title(a));
        String second = AppUtil.getHtmlUrl("/zhongyibang/yian/recommend", "");
        browse(a, second);
        assertEquals("推荐给好友", title(a));
        // Close is still hidden right after moving forward to the second page; it shows only after
        // the back step below.
        assertEquals(View.GONE, a.findViewById(R.id.close).getVisibility());

        a.findViewById(R.id.back).performClick();
        assertTrue(((WebView) a.findViewById(R.id.webview)).getUrl().contains("/zhongyibang/yian/level"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.close).getVisibility());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * A click on fav adds h01 on the server and a second click removes it; each time the server's
     * list is read back directly.
     */
    @Test
    public void favouriteIsAddedAndRemovedThroughTheServer() throws Exception {
        ToolbarWebViewActivity a = open(AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id=h01"));
        final View fav = a.findViewById(R.id.fav);
        assertEquals(View.VISIBLE, fav.getVisibility());
        assertFalse(fav.isSelected());

        fav.performClick();
        // The add is asynchronous, so the test polls until the button turns selected.
        TestUtil.waitFor(() -> fav.isSelected());
        String list = new String(AsyncNetWorkTask.request(AppUtil.getTcmUrl("zyb_favorite_list", ""), 0, null), "utf-8");
        assertTrue(list, list.contains("\"fid\":\"h01\"") && list.contains("中药详情 h01"));
        // Reloading the page checks that the favourite state is read back when the page loads, not
        // only kept from the click.
        browse(a, AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id=h01"));
        assertTrue("the page knows it is a favourite", fav.isSelected());

        fav.performClick();
        TestUtil.waitFor(() -> !fav.isSelected());
        list = new String(AsyncNetWorkTask.request(AppUtil.getTcmUrl("zyb_favorite_list", ""), 0, null), "utf-8");
        // After the removal, no trace of h01 may remain anywhere in the list text.
        assertFalse(list, list.contains("h01"));
    }

    /**
     * A showPrescriptionByHerb call from the page starts ToolPrescListActivity with the herb name
     * as data and from set to 1.
     */
    @Test
    public void pageScriptOpensPrescriptionList() throws Exception {
        ToolbarWebViewActivity a = open(AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id=h01"));
        js(a, "showPrescriptionByHerb", "麻黄");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ToolPrescListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("麻黄", next.getStringExtra("data"));
        assertEquals(1, next.getIntExtra("from", 0));
    }

    @Test
    public void sharedPageReachesTheCallbackAndEarnsCredit() throws Exception {
        ToolbarWebViewActivity a = open(AppUtil.getHtmlUrl("/zhongyibang/yian/level", ""));
        // The share call from script supplies title, content and image; only after this is the
        // share button expected to show.
        js(a, "share", "{\"title\":\"我的等级\",\"content\":\"来看看\",\"imgUrl\":\"\"}");
        assertEquals(View.VISIBLE, a.findViewById(R.id.share).getVisibility());
        a.findViewById(R.id.share).performClick();
        TestUtil.settle(0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());

        ShareSDK.OUTCOME = ShareSDK.COMPLETE;
        // Only log entries added after this index are searched, so requests made while opening the
        // page cannot satisfy the check.
        int before = s.log.size();
        // With OUTCOME COMPLETE, picking the moments target makes the stub platform report success
        // at once; the dialog must close and the credit request reach the server.
        TestUtil.findText(d.getWindow().getDecorView(), "朋友圈").performClick();
        TestUtil.waitFor(() -> !d.isShowing());
        TestUtil.waitFor(() -> s.log.subList(before, s.log.size()).toString().contains("op=zyb_share_content"));
    }
}
