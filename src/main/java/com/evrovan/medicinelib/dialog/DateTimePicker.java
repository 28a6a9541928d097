package com.evrovan.medicinelib.dialog;

import android.app.Activity;

import com.bigkoo.pickerview.TimePopupWindow;

/**
 * Bottom date popup: the picked day goes to the listener when the user confirms.
 */
public class DateTimePicker extends TimePopupWindow {

    public DateTimePicker(Activity activity, Type type, OnTimeSelectListener listener) {
        super(activity, type);
        setOnTimeSelectListener(listener);
    }
}
