package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the pickerview library (not served): a popup with year, month and day wheels and
 * the buttons btnCancel and btnSubmit. Submit hands the picked day to the listener and closes.
 */
public class TimePopupWindow extends PopupWindow implements View.OnClickListener,
        NumberPicker.OnValueChangeListener {

    /**
     * Only YEAR_MONTH_DAY exists in this stub, while the library's Type also offers other wheel
     * sets such as ALL and HOURS_MINS.
     */
    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final NumberPicker mYear;
    private final NumberPicker mMonth;
    private final NumberPicker mDay;
    private final View mSubmit;
    private final Calendar mCalendar = Calendar.getInstance();
    private OnTimeSelectListener mListener;

    /**
     * The type argument is ignored here, so year, month and day wheels are always shown; the
     * library's TimePopupWindow uses the type to choose which wheels it builds.
     */
    public TimePopupWindow(Context context, Type type) {
        super(PickerRes.inflate(context, "pickerview_time"), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = getContentView();
        mYear = (NumberPicker) PickerRes.find(root, "year");
        mMonth = (NumberPicker) PickerRes.find(root, "month");
        mDay = (NumberPicker) PickerRes.find(root, "day");
        mMonth.setMinValue(1);
        mMonth.setMaxValue(12);
        mDay.setMinValue(1);
        mYear.setOnValueChangedListener(this);
        mMonth.setOnValueChangedListener(this);
        setRange(1900, 2100);
        PickerRes.find(root, "btnCancel").setOnClickListener(this);
        mSubmit = PickerRes.find(root, "btnSubmit");
        mSubmit.setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        mListener = listener;
    }

    public void setRange(int startYear, int endYear) {
        mYear.setMinValue(startYear);
        mYear.setMaxValue(endYear);
    }

    public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
        mCalendar.setTime(date == null ? new Date() : date);
        mYear.setValue(mCalendar.get(Calendar.YEAR));
        mMonth.setValue(mCalendar.get(Calendar.MONTH) + 1);
        updateDays();
        mDay.setValue(mCalendar.get(Calendar.DAY_OF_MONTH));
        showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateDays();
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear.getValue(), mMonth.getValue() - 1, 1);
        mDay.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit && mListener != null) {
            mCalendar.set(mYear.getValue(), mMonth.getValue() - 1, 1);
            mCalendar.set(Calendar.DAY_OF_MONTH,
                    Math.min(mDay.getValue(), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            mListener.onTimeSelect(mCalendar.getTime());
        }
        dismiss();
    }
}
