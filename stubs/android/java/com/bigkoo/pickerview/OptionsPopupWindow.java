/*
 * Shows the options on a platform NumberPicker built from PickerRes lookups, rather than the
 * library's own wheel view.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the pickerview library (not served): a popup with a title, one wheel of options
 * and the buttons btnCancel and btnSubmit. Submit hands the picked index to the listener and closes.
 */
public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int option);
    }

    private final NumberPicker mOptions;
    private final TextView mTitle;
    private final View mSubmit;
    private OnOptionsSelectListener mListener;

    public OptionsPopupWindow(Context context) {
        super(PickerRes.inflate(context, "pickerview_options"), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = getContentView();
        mOptions = (NumberPicker) PickerRes.find(root, "options");
        mTitle = (TextView) PickerRes.find(root, "tvTitle");
        mSubmit = PickerRes.find(root, "btnSubmit");
        mSubmit.setOnClickListener(this);
        PickerRes.find(root, "btnCancel").setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setPicker(ArrayList<String> items) {
        mOptions.setDisplayedValues(null);
        mOptions.setMinValue(0);
        mOptions.setMaxValue(Math.max(0, items.size() - 1));
        mOptions.setDisplayedValues(items.toArray(new String[items.size()]));
        mOptions.setWrapSelectorWheel(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSelectOptions(int option) {
        mOptions.setValue(option);
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit && mListener != null) {
            mListener.onOptionsSelect(mOptions.getValue());
        }
        dismiss();
    }
}
