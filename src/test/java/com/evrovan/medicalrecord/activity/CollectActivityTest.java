/*
 * Drives the favourites screen end to end against StubServer. Two favourites are posted straight
 * to the backend op a detail page uses, then the user page's 我的收藏 entry starts CollectActivity,
 * whose list must show both with their type labels. Tapping a row must open the favourite's URL in
 * ToolbarWebViewActivity. A long press followed by the confirm dialog's submit must drop the row
 * from the screen and from the server, checked by building a fresh CollectActivity that loads the
 * list again.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.fragments.SettingFragmentTest.openMe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectActivityTest {

    /** A favourite as a detail page adds it. */
    private static void favour(String type, String id, String title, String url) throws Exception {
        String content = "{\"title\":\"" + title + "\",\"url\":\"" + url + "\"}";
        // Posts a form body whose content field is the JSON, URL-encoded in UTF-8 so the Chinese
        // title and the URL's own query characters survive the form encoding.
        AsyncNetWorkTask.request(AppUtil.getTcmUrl("zyb_add_favorite", "&id=" + id + "&type=" + type), AsyncNetWorkTask.POST,
                ("content=" + URLEncoder.encode(content, "utf-8")).getBytes("utf-8"));
    }

    @Test
    public void listOpenAndDelete() throws Exception {
        StubServer.get();
        EntryActivity me = openMe("u1001");
        // The two favourites use different types, herb and presc, which is what lets the list show
        // both the 中药 and 方剂 labels checked below.
        favour("herb", "12", "黄芪", AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id=12"));
        favour("presc", "7", "四君子汤", AppUtil.getHtmlUrl("/shifang/prescriptionDetail.php", "&presc_id=7"));
        TestUtil.tap(me, "我的收藏");
        // The tap only records the started intent; the test builds CollectActivity from that
        // intent so it receives the same extras.
        Activity collect = Robolectric.buildActivity(CollectActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        TestUtil.waitFor(() -> TestUtil.texts(collect).contains("黄芪"));
        assertTrue(TestUtil.texts(collect).containsAll(java.util.Arrays.asList("四君子汤", "方剂", "中药")));

        TestUtil.tap(collect, "黄芪");
        Intent open = shadowOf(collect).getNextStartedActivity();
        assertEquals(ToolbarWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("webview_open_url").contains("herb_id=12"));

        ListView list = (ListView) collect.findViewById(R.id.collect_list);
        // Calls the long-click listener directly for position 0 instead of dispatching touches;
        // the checks after the delete show that 四君子汤 was the row at position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Dialog ask = TestUtil.dialog();
        ask.findViewById(R.id.submit).performClick();
        // Gives the delete request time to reach the server and its reply time to update the list
        // on the main looper.
        TestUtil.settle(500);
        assertFalse(TestUtil.texts(collect).contains("四君子汤"));
        // gone on the server too: a fresh list has only the other one
        Activity again = Robolectric.buildActivity(CollectActivity.class).setup().get();
        TestUtil.waitFor(() -> TestUtil.texts(again).contains("黄芪"));
        assertFalse(TestUtil.texts(again).contains("四君子汤"));
    }
}
