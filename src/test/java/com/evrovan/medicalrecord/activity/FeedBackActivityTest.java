/*
 * Drives the feedback screen under Robolectric against StubServer. openFeedBack reaches the screen
 * the way a user does: it taps the feedback entry on the screen that openMe returns, then builds
 * the activity from the intent that tap started. received reads what the server stored for this
 * device. One test fills both fields and sends, then expects a success toast, the screen
 * finishing, and exactly one new stored record carrying both values. The other sends with empty
 * fields and expects nothing stored and the screen to stay open until its back control is tapped.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicinelib.config.AppConfig;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static com.evrovan.medicalrecord.fragments.SettingFragmentTest.openMe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private Activity openFeedBack() throws Exception {
        StubServer.get();
        EntryActivity me = openMe((String) null);
        TestUtil.tap(me, "意见反馈");
        // Building from getNextStartedActivity and calling setup() runs the activity through
        // create, start and resume with exactly the extras the tap put in its intent.
        return Robolectric.buildActivity(FeedBackActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
    }

    /** What the stand-in got from this device (logged out, so kept by its mid), oldest first. */
    private static List<JsonObject> received() {
        // Records are looked up under AppConfig.MID and the "feedback" key, with ArrayList::new
        // passed as the list factory.
        return StubServer.get().state(AppConfig.MID, "feedback", ArrayList::new);
    }

    @Test
    public void feedbackIsSent() throws Exception {
        Activity a = openFeedBack();
        ((EditText) a.findViewById(R.id.content)).setText("希望增加夜间模式");
        ((EditText) a.findViewById(R.id.contact)).setText("qq 12345");
        // Counting first lets the checks hold even if earlier tests left records behind; the new
        // record is then read at index before, the first one appended after the send.
        int before = received().size();
        TestUtil.tap(a, "发送");
        TestUtil.waitFor(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
        // A further second of main-looper time lets any close posted after the toast run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertEquals(before + 1, received().size());
        JsonObject got = received().get(before);
        assertEquals("希望增加夜间模式", got.get("content").getAsString());
        assertEquals("qq 12345", got.get("contact").getAsString());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        Activity a = openFeedBack();
        int before = received().size();
        TestUtil.tap(a, "发送");
        // With both fields empty, the send tap still gets 300 ms to settle, so a request would
        // have had time to reach the server before the count is compared.
        TestUtil.settle(300);
        assertEquals(before, received().size());
        assertFalse(a.isFinishing());
        TestUtil.tap(a, "返回");
        assertTrue(a.isFinishing());
    }
}
