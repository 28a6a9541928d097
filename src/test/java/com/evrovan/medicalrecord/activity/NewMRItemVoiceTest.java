/*
 * Checks that dictation in the new-record editor inserts the recognized text into the focused text
 * box at its cursor. VoiceSteps.open opens the editor from the new-record button with the dictated
 * phrase. Mic.speak feeds the voice, and two clicks on the dialog's record button start and then
 * stop recording. Mic.until waits for the merged text, and after the stop the dialog must be
 * closed and the text unchanged.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrovan.dictation.Mic;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.RecordScreens;
import com.evrovan.medicalrecord.TestUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NewMRItemVoiceTest {

    @After
    public void close() {
        RecordScreens.closeAll();
    }

    @Test
    public void inTheEditorDictationGoesIntoTheFocusedTextBoxAtItsCursor() throws Exception {
        NewMRItemActivity a = VoiceSteps.open(R.id.new_mr_btn, NewMRItemActivity.class, "发热两天");
        final EditText box = (EditText) ((ViewGroup) a.findViewById(R.id.showing_container)).getChildAt(0);
        box.requestFocus();
        box.setText("头痛，。");
        // Offset 3 sits between the comma and the full stop of "头痛，。", so inserting "发热两天" there
        // yields "头痛，发热两天。".
        box.setSelection(3);
        // The pause lets the focus and selection changes settle before the voice button is
        // pressed.
        TestUtil.settle(100);
        Mic.speak(1.2);
        a.findViewById(R.id.showing_voice).performClick();
        final Dialog voice = ShadowDialog.getLatestDialog();
        voice.findViewById(R.id.record_btn).performClick();
        Mic.until(() -> box.getText().toString().equals("头痛，发热两天。"));
        voice.findViewById(R.id.record_btn).performClick();
        TestUtil.settle(300);
        assertFalse(voice.isShowing());
        assertEquals("头痛，发热两天。", box.getText().toString());
    }
}
