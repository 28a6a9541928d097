/*
 * Robolectric tests of the dictation demo screen, driven by the scripted microphone in Mic and the
 * stub speech server.
 */
package com.evrovan.dictation.app;

import android.os.Looper;
import android.widget.EditText;

import com.evrovan.dictation.Mic;
import com.evrovan.dictation.mock.DictationProcessManager;
import com.evrovan.speech.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;
import stubs.server.VoiceOps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    @Test
    public void theDemoShowsEachDictatedSentenceWithItsTimes() throws Exception {
        VoiceOps.say(StubServer.get(), "今天天气很好", "我们去公园");
        // Tone from 0 to 1.2 s, silence to 2.2 s, tone to 3.4 s, so two sentences are found; the
        // pattern below leaves the tenths of each time open.
        Mic.speak(1.2, 1.0, 1.2);
        NewMainActivity a = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        a.findViewById(R.id.asr_action_button).performClick();
        final EditText result = a.findViewById(R.id.asr_result_edittext);
        Mic.until(() -> result.getText().toString().contains("句子2"));
        String shown = result.getText().toString();
        assertTrue(shown, shown.matches("\\[句子1: \\(0\\.0 ~ 1\\.\\d\\) \\| 今天天气很好\\], \\[句子2: \\(2\\.\\d ~ 3\\.\\d\\) \\| 我们去公园\\]"));
        // A second click on the same button must return the status label to its starting text.
        a.findViewById(R.id.asr_action_button).performClick();
        assertEquals("开始", a.<android.widget.TextView>findViewById(R.id.asr_status).getText().toString());
    }

    @Test
    public void aFirstFrameThatComesAtOnceDoesNotEndTheDictation() throws Exception {
        // Five recordings whose audio arrives at once; none may end with an error before its first
        // three raw audio frames.
        assertNull(Mic.endedAtOnce(() -> new DictationProcessManager(RuntimeEnvironment.getApplication(), 29000L)));
    }

    @Test
    public void backRightAfterTheRecordingEndsClosesTheDemo() {
        NewMainActivity a = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // Reports the end of recording directly; back must then finish the activity once the main
        // looper has run its queued work.
        a.onEnd(0, null, 0);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
