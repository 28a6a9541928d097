package com.evrovan.medicalrecord.push;

import android.app.Application;
import android.content.Intent;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.udp.push.PushService;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PushOps;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void atStartTheAppGetsAClientIdAndTheServerHoldsItAsThePushToken() throws Exception {
        final StubServer s = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(EntryActivity.class).setup();
        TestUtil.runServices();
        TestUtil.waitFor(() -> !PushOps.token(s, AppConfig.MID).isEmpty());
        String clientId = PreferencesUtil.getClientId(app);
        assertFalse(clientId.isEmpty());
        assertEquals(clientId, PushOps.token(s, AppConfig.MID));
    }

    @Test
    public void aClickedMessageOpensEntryActivityOnItsPage() throws Exception {
        StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://tcm.example/yian/news.html";
        PushService.click(app, "新文章", "点击查看", "{\"url\":\"" + url + "\"}");
        TestUtil.runServices();
        Intent entry = shadowOf(app).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class, entry).setup().get();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolbarWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("webview_open_url"));
    }
}
