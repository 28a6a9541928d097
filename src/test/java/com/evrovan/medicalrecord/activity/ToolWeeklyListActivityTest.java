/*
 * Drives the weekly issues grid and the weekly recommendation dialog against the stub server. The
 * first test waits for a first page of 20 issues, drags the grid past its end to load the rest,
 * scrolls back, taps issue "24", and then checks the opened page and the media service start that
 * came with it. The second test shows the dialog on a bare Activity and checks that its read
 * button closes it, opens a URL carrying the item's id and stores that id in preferences.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.WeeklyRecommDialog;
import com.evrovan.medicalrecord.model.WeeklyItem;
import com.evrovan.medicalrecord.service.MediaPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.activity.ToolTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolWeeklyListActivityTest {

    @Test
    public void issuesPageAndOpenWithTheirAudio() throws Exception {
        // Called before the activity is built, so the stub server is up when the screen starts
        // loading.
        StubServer.get();
        Activity a = Robolectric.buildActivity(ToolWeeklyListActivity.class).setup().get();
        GridView grid = (GridView) view(a, "weekly_list");
        TestUtil.waitFor(() -> grid.getCount() == 20);
        // The label "24" is already among the shown texts before paging, so issue 24 is on the
        // first page.
        assertTrue(TestUtil.texts(a).contains("24"));
        dragAtEnd(grid);
        // The drag at the end asks for the next page: 20 loaded plus 4 more gives 24.
        TestUtil.waitFor(() -> grid.getCount() == 24);
        // Scrolls back to the top and settles, so the row labelled "24" is laid out again before
        // it is tapped.
        grid.setSelection(0);
        TestUtil.settle(100);
        TestUtil.tap(a, "24");
        String url = openedUrl(a);
        assertTrue(fetch(url).contains("中医周刊 第24期"));
        // Reads the service intents recorded by the shadow application, not a running service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayService.class.getName(), service.getComponent().getClassName());
        // The default of 0 keeps a missing extra apart from the expected type 2.
        assertEquals(2, service.getIntExtra("type", 0));
    }

    @Test
    public void recommendationDialogRemembersTheIssue() throws Exception {
        StubServer.get();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        WeeklyRecommDialog dialog = new WeeklyRecommDialog(home, new WeeklyItem("124", 0L, "", 24, 124));
        dialog.show();
        TestUtil.settle(100);
        tapIn(dialog.getWindow().getDecorView(), "立即阅读");
        assertFalse(dialog.isShowing());
        assertTrue(openedUrl(home).contains("id=124"));
        // The preference file is the one named by AppConfig.MID.
        assertEquals("124", RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE)
                .getString("weekly_recommend_id", null));
    }
}
