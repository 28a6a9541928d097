/*
 * A month calendar whose views are all built in code: a title row, a weekday row and a 6 × 7 grid
 * of day cells, made once and refilled by update. mCurrentDate picks the month shown and
 * mSelectedDate the highlighted day; update redraws after every change. mMinDate and mMaxDate
 * clamp the current date and turn off days outside them. Each day cell carries its CalendarDay as
 * a tag, which onClick reads back. The bounds are changed through state().edit() and then
 * commit().
 */
package com.evrovan.medicinelib.datepicker.material;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Month calendar: a title row with the previous/next month buttons, the weekday names and a grid
 * of the month's days. The current date is the day whose month is shown; the selected date is
 * highlighted. Days outside the minimum/maximum dates can't be tapped. Tapping a day selects it
 * and tells the OnDateSelectedListener.
 */
public class MaterialCalendarView extends LinearLayout implements View.OnClickListener {

    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_DISABLED = Color.parseColor("#CCCCCC");
    private static final int COLOR_ACCENT = Color.parseColor("#4CAF50");

    private final TextView mTitle;
    private final TextView mPrevious;
    private final TextView mNext;
    /**
     * 42 cells fit any month: day 1 lands at most six cells in, and 6 + 31 = 37.
     */
    private final TextView[] mDays = new TextView[42];
    private final TitleFormatter mTitleFormatter = new DateFormatTitleFormatter();

    private CalendarDay mMinDate;
    private CalendarDay mMaxDate;
    private CalendarDay mCurrentDate;
    private CalendarDay mSelectedDate;
    private OnDateSelectedListener mListener;
    private TextView mTopText;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout titleRow = row();
        mPrevious = cell(titleRow, "上月", 1);
        mTitle = cell(titleRow, "", 2);
        mNext = cell(titleRow, "下月", 1);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mTitle.setTextColor(COLOR_ACCENT);

        LinearLayout weekRow = row();
        // Starts the weekday row at the locale's first day. With Monday (2) first, i 0 gives (1 +
        // 0) % 7 + 1 = 2, and i 6 gives 1, Sunday.
        int first = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            cell(weekRow, WeekDayFormatter.DEFAULT.format((first - 1 + i) % 7 + 1), 1)
                    .setTextColor(COLOR_DISABLED);
        }
        for (int r = 0; r < 6; r++) {
            LinearLayout dayRow = row();
            for (int c = 0; c < 7; c++) {
                TextView day = cell(dayRow, "", 1);
                day.setOnClickListener(this);
                mDays[r * 7 + c] = day;
            }
        }
        // Set before the first update, which reads the current date.
        mCurrentDate = CalendarDay.from(CalendarUtils.getInstance());
        update();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView cell(LinearLayout row, CharSequence text, int weight) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(COLOR_TEXT);
        // Every cell is 40 dp tall and shares its row's width by weight.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        row.addView(cell, new LayoutParams(0, height, weight));
        return cell;
    }

    public State state() {
        return new State();
    }

    public CalendarDay getCurrentDate() {
        return mCurrentDate;
    }

    public void setCurrentDate(Calendar calendar) {
        setCurrentDate(CalendarDay.from(calendar));
    }

    public void setCurrentDate(CalendarDay day) {
        // A day outside the bounds is replaced by the nearest bound.
        mCurrentDate = clamp(day);
        update();
    }

    /**
     * Makes the current date the selected (highlighted) one.
     */
    public void notifyDataSelectedChanged() {
        mSelectedDate = mCurrentDate;
        update();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    /**
     * The view that shows the current date's year; it follows every change of the current date.
     */
    public void setOnTopText(TextView topText) {
        mTopText = topText;
        update();
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevious || v == mNext) {
            Calendar calendar = CalendarUtils.getInstance();
            calendar.clear();
            // The Calendar rolls an out-of-range month into the next or previous year: month 0
            // minus 1 becomes month 11 of the year before.
            calendar.set(mCurrentDate.getYear(), mCurrentDate.getMonth() + (v == mPrevious ? -1 : 1), 1);
            // Keeps the day of month, which CalendarDay.from pulls into the new month, then clamps
            // to the bounds: day 31 moving into a 30-day month becomes 30.
            setCurrentDate(CalendarDay.from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    mCurrentDate.getDay()));
            return;
        }
        // Blank cells have a null tag and days outside the bounds are skipped, so neither changes
        // the selection.
        CalendarDay day = (CalendarDay) v.getTag();
        if (day != null && isEnabled(day)) {
            mCurrentDate = day;
            mSelectedDate = day;
            update();
            if (mListener != null) {
                mListener.onDateSelected(this, day, true);
            }
        }
    }

    private boolean isEnabled(CalendarDay day) {
        // Both bounds are inclusive, and a null bound sets no limit.
        return (mMinDate == null || !day.isBefore(mMinDate)) && (mMaxDate == null || !day.isAfter(mMaxDate));
    }

    private CalendarDay clamp(CalendarDay day) {
        if (mMinDate != null && day.isBefore(mMinDate)) {
            return mMinDate;
        }
        if (mMaxDate != null && day.isAfter(mMaxDate)) {
            return mMaxDate;
        }
        return day;
    }

    private void update() {
        int year = mCurrentDate.getYear();
        int month = mCurrentDate.getMonth();
        mTitle.setText(mTitleFormatter.format(CalendarDay.from(year, month, 1)));
        if (mTopText != null) {
            mTopText.setText(String.valueOf(year));
        }
        // Previous is turned off once the month's first day is not after the minimum. Next is
        // turned off once the month's last day (day 31, clamped) is not before the maximum.
        mPrevious.setEnabled(mMinDate == null || CalendarDay.from(year, month, 1).isAfter(mMinDate));
        mNext.setEnabled(mMaxDate == null || CalendarDay.from(year, month, 31).isBefore(mMaxDate));
        mPrevious.setTextColor(mPrevious.isEnabled() ? COLOR_ACCENT : COLOR_DISABLED);
        mNext.setTextColor(mNext.isEnabled() ? COLOR_ACCENT : COLOR_DISABLED);

        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        // Counts the blank cells before day 1. A month starting on Wednesday (4) with Sunday (1)
        // first gives (4 - 1 + 7) % 7 = 3, so day 1 sits in cell 3.
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.getInstance().getFirstDayOfWeek() + 7) % 7;
        int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Read on every update, so the colour for today follows the clock.
        CalendarDay today = CalendarDay.from(CalendarUtils.getInstance());
        for (int i = 0; i < mDays.length; i++) {
            TextView cell = mDays[i];
            int d = i - offset + 1;
            if (d < 1 || d > count) {
                cell.setTag(null);
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            CalendarDay day = CalendarDay.from(year, month, d);
            cell.setTag(day);
            cell.setText(DayFormatter.DEFAULT.format(day));
            boolean selected = day.equals(mSelectedDate);
            cell.setBackgroundColor(selected ? COLOR_ACCENT : Color.TRANSPARENT);
            // Selected wins, then disabled, then today, then plain text.
            cell.setTextColor(selected ? Color.WHITE : !isEnabled(day) ? COLOR_DISABLED
                    : day.equals(today) ? COLOR_ACCENT : COLOR_TEXT);
        }
    }

    /**
     * The calendar's settings; edit() starts a change that commit() applies.
     */
    public class State {

        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {
        /**
         * A builder starts from the bounds in force when it is made.
         */
        private CalendarDay minDate = mMinDate;
        private CalendarDay maxDate = mMaxDate;

        public StateBuilder setMinimumDate(CalendarDay day) {
            minDate = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            maxDate = day;
            return this;
        }

        public void commit() {
            mMinDate = minDate;
            mMaxDate = maxDate;
            // Clamps the current date to the new bounds and redraws.
            setCurrentDate(mCurrentDate);
        }
    }
}
