package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.widget.ListPopupWindow;

/**
 * Suggestion list shown under an input field (a ListPopupWindow).
 */
public class CustomListPopUpWindow extends ListPopupWindow {

    public CustomListPopUpWindow(Context context) {
        super(context);
    }
}
