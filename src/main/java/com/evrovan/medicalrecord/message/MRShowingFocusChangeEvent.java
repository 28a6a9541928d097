/*
 * Reports a focus change in the MR view: whether focus was gained and, optionally, the EditText
 * involved.
 */
package com.evrovan.medicalrecord.message;

import android.widget.EditText;

public class MRShowingFocusChangeEvent {

    private boolean hasFocus;// 是否获得焦点
    private EditText focusedEditText;// 获得焦点的EditText

    /**
     * Without an EditText, getFocusedEditText returns null.
     */
    public MRShowingFocusChangeEvent(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public MRShowingFocusChangeEvent(boolean hasFocus, EditText focusedEditText) {
        this.hasFocus = hasFocus;
        this.focusedEditText = focusedEditText;
    }

    public boolean isHasFocus() {
        return hasFocus;
    }

    public EditText getFocusedEditText() {
        return focusedEditText;
    }
}
