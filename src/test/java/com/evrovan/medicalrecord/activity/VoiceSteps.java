package com.evrovan.medicalrecord.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.RecordScreens;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicinelib.config.AppConfig;

import de.greenrobot.event.EventBus;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.server.StubServer;
import stubs.server.VoiceOps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the voice tests share: a fresh signed-in user who allowed the microphone opens a button of the 医案 toolbar. */
public class VoiceSteps {

    /** Queues what the speech stand-in will hear, then opens the screen the toolbar button starts. */
    public static <T extends Activity> T open(int button, Class<T> screen, String... sentences) throws Exception {
        // a bus of its own: an earlier test's main-thread delivery, cut off by the looper's reset, would block this one's
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        VoiceOps.say(StubServer.get(), sentences);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final EntryActivity entry = RecordScreens.records("voice-user-" + System.nanoTime());
        // the voice button works once the server's invitation (zyb_get_invite type=speech) came back
        TestUtil.waitFor(() -> entry.getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE).getBoolean("speech", false));
        entry.findViewById(R.id.bottom_entry_mr).performClick();
        TestUtil.settle(100);
        entry.findViewById(button).performClick();
        Activity a = RecordScreens.next(entry);
        assertEquals(screen, a.getClass());
        return screen.cast(a);
    }
}
