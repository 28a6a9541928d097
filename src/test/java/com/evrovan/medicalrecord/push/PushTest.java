/*
 * Covers push and audio with Robolectric: getting a push client id at start, opening a page from a
 * clicked message, and pausing a track when a call comes in. Each test calls TestUtil.runServices
 * after the step that starts a service, before checking results. The activities built here are
 * destroyed at the end so they do not outlive the test.
 */
package com.evrovan.medicalrecord.push;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.activity.EntryActivity;
import com.evrovan.medicalrecord.model.PlayAudioItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.udp.push.PushService;
import com.evrovan.udp.push.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.PushOps;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void atStartTheAppGetsAClientIdAndTheServerHoldsItAsThePushToken() throws Exception {
        final StubServer s = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<EntryActivity> entry = Robolectric.buildActivity(EntryActivity.class).setup();
        TestUtil.runServices();
        // The server's token for this device's AppConfig.MID must be set before the stored client
        // id is compared with it.
        TestUtil.waitFor(() -> !PushOps.token(s, AppConfig.MID).isEmpty());
        String clientId = PreferencesUtil.getClientId(app);
        assertFalse(clientId.isEmpty());
        // The id stored through PreferencesUtil and the server's token must be the same value.
        assertEquals(clientId, PushOps.token(s, AppConfig.MID));
        entry.pause().stop().destroy();
    }

    @Test
    public void aClickedMessageOpensEntryActivityOnItsPage() throws Exception {
        StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://tcm.example/yian/news.html";
        // Simulates a tap on a message whose JSON payload carries the page URL.
        PushService.click(app, "新文章", "点击查看", "{\"url\":\"" + url + "\"}");
        TestUtil.runServices();
        Intent entry = shadowOf(app).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        ActivityController<EntryActivity> activity = Robolectric.buildActivity(EntryActivity.class, entry).setup();
        // EntryActivity, started from the click's Intent, must itself start the web page with that
        // URL in webview_open_url.
        Intent page = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(ToolbarWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("webview_open_url"));
        activity.pause().stop().destroy();
    }

    @Test
    public void anIncomingCallPausesAPlayingTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives every data source a 300000 ms (five minute) duration and no preparation delay, so
        // playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        app.startService(new Intent(app, MediaPlayService.class));
        TestUtil.runServices();
        PlayAudioItem track = new PlayAudioItem("1011", "http://audio.example/media/1011.wav", 0, 300, 1);
        TestUtil.service(MediaPlayService.class).play(track);
        TestUtil.waitFor(track::isPlay);

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the main looper so the broadcast reaches its receivers before the services run.
        shadowOf(Looper.getMainLooper()).idle();
        TestUtil.runServices();
        // The ringing call must put the track into the pausing state.
        assertTrue(track.isPausing());
    }
}
