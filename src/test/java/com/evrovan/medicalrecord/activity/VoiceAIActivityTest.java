/*
 * Tests voice dictation of a medical record in VoiceAIActivity against Mic and the stub server.
 * open() goes through VoiceSteps, which queues the sentences the speech side will return and opens
 * this screen from the records toolbar. Mic.speak queues the microphone input, the record button
 * starts and stops dictation, and Mic.until waits for the outcome. After stopping, the saved
 * record is checked on the stub server when the upload worked, or in the local mritem table when
 * it failed. RecordScreens.closeAll runs after each test.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Dialog;
import android.widget.TextView;

import com.evrovan.dictation.Mic;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.RecordScreens;
import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.voice.DefaultDictationProcessManager;
import com.evrovan.medicinelib.config.AppConfig;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import stubs.server.MrOps;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VoiceAIActivityTest {

    @After
    public void close() {
        RecordScreens.closeAll();
    }

    private static VoiceAIActivity open(String... sentences) throws Exception {
        // Opens from the voice button of the new record toolbar, queuing the given sentences.
        return VoiceSteps.open(R.id.new_mr_voice_btn, VoiceAIActivity.class, sentences);
    }

    private static String text(VoiceAIActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dictatingARecordFillsItsFieldsAndStoppingSavesItWithTheUploadedMp3() throws Exception {
        // The first sentence fills the patient; the second fills diagnosis, symptoms, syndrome and
        // prescription.
        final VoiceAIActivity a = open("患者张三，男，45岁，", "诊断感冒，症状发热恶寒，辨证风寒束表，处方麻黄10克，桂枝6克");
        Mic.speak(1.2, 1.0, 2.0);
        a.findViewById(R.id.record_btn).performClick();
        // Herbs and syndrome come from the second sentence, so their being filled means both
        // sentences were handled.
        Mic.until(() -> text(a, R.id.herbs).length() > 0 && text(a, R.id.judge_info).length() > 0);
        assertEquals("张三，男，45岁", text(a, R.id.patient_info));
        assertEquals("感冒", text(a, R.id.disease_info));
        assertEquals("发热恶寒", text(a, R.id.show_info));
        assertEquals("风寒束表", text(a, R.id.judge_info));
        // Weights are shown with one decimal: 10 becomes "10.0克", 6 becomes "6.0克".
        assertEquals("麻黄10.0克，桂枝6.0克", text(a, R.id.herbs));
        // The second click stops dictation and saves.
        a.findViewById(R.id.record_btn).performClick();
        final Map<String, JsonObject> records = MrOps.items(StubServer.get(), AppConfig.UID, "records");
        Mic.until(() -> a.isFinishing() && records.size() == 1);
        JsonObject saved = records.values().iterator().next();
        assertEquals("张三", saved.get("patient_name").getAsString());
        String audio = saved.get("audio_url").getAsString();
        assertTrue(audio, audio.startsWith("http://") && audio.endsWith(".mp3"));
        try (InputStream in = new URL(audio).openStream()) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            // An MP3 frame begins with 11 set sync bits: the first byte is 0xFF and the top 3 bits
            // of the second, masked by 0xE0, are all set.
            assertTrue((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
        }
    }

    @Test
    public void whenTheUploadFailsTheRecordIsKeptWithItsLocalMp3() throws Exception {
        final VoiceAIActivity a = open("患者王五，女");
        Mic.speak(1.2, 1.0);
        a.findViewById(R.id.record_btn).performClick();
        Mic.until(() -> text(a, R.id.patient_info).equals("王五，女"));
        StubServer s = StubServer.get();
        // The real upload handler is kept, so it can be put back.
        StubServer.Op upload = s.ops.get("yun_file_upload");
        // Every upload now answers 500, so the stop below cannot put the audio on the server.
        s.ops.put("yun_file_upload", r -> StubServer.error(500, "storage full"));
        try {
            a.findViewById(R.id.record_btn).performClick();
            Mic.until(a::isFinishing);
        } finally {
            // Restored in finally, so later tests sharing the server upload normally even when
            // this one fails.
            s.ops.put("yun_file_upload", upload);
        }
        // With the upload failed, the record is read from the local table instead of the server.
        List<List<String>> rows = RecordScreens.rows("SELECT name, audio_url FROM mritem WHERE uid = ?", AppConfig.UID);
        assertEquals(1, rows.size());
        assertEquals("王五", rows.get(0).get(0));
        String audio = rows.get(0).get(1);
        assertTrue(audio, audio.startsWith("file://") && audio.endsWith(".mp3") && new File(URI.create(audio)).length() > 0);
        // Nothing reached the server's records.
        assertTrue(MrOps.items(s, AppConfig.UID, "records").isEmpty());
    }

    @Test
    public void aFirstBufferThatComesAtOnceDoesNotEndTheDictation() throws Exception {
        // The manager gets 29 * 1000 = 29000 as its second argument; null from endedAtOnce means
        // dictation did not end on the first buffer.
        assertNull(Mic.endedAtOnce(() -> new DefaultDictationProcessManager(RuntimeEnvironment.getApplication(), 29 * 1000)));
    }

    @Test
    public void closingWhileDictatingAsksFirstAndLeavingSavesNothing() throws Exception {
        final VoiceAIActivity a = open("患者李四");
        Mic.speak(1.2, 1.0);
        a.findViewById(R.id.record_btn).performClick();
        // The partial text is awaited, so closing happens mid-dictation.
        Mic.until(() -> text(a, R.id.voice_text).equals("患者李四"));
        a.findViewById(R.id.close).performClick();
        Dialog ask = TestUtil.dialog();
        assertTrue(ask.isShowing());
        assertTrue(TestUtil.texts(ask.getWindow().getDecorView()).contains("是否退出语音医案录入？"));
        // While the question is shown, recording is paused and the button is not selected.
        assertFalse(a.findViewById(R.id.record_btn).isSelected());
        ask.findViewById(R.id.cancel).performClick();
        // Cancel resumes recording and keeps the screen open.
        assertTrue(a.findViewById(R.id.record_btn).isSelected());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.close).performClick();
        // The second close is confirmed with submit, which finishes the screen.
        TestUtil.dialog().findViewById(R.id.submit).performClick();
        assertTrue(a.isFinishing());
        RecordScreens.closeAll();
        // Closes the record screens and settles, so any save still pending would have run before
        // the checks.
        TestUtil.settle(500);
        assertTrue(MrOps.items(StubServer.get(), AppConfig.UID, "records").isEmpty());
        for (File f : FileUtil.getExternalDirFileList("medical_record/voice")) {
            // No raw .pcm or encoded .mp3 is left in the voice directory.
            assertFalse(f.getName(), f.getName().matches(".*\\.(pcm|mp3)"));
        }
    }
}
