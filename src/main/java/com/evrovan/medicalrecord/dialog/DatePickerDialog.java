/*
 * Shows a calendar limited to 1970-01-01 through 2029-12-31, with a year list that opens under a
 * top bar showing the year. A date given through setCurrentCalendar is stored and applied in
 * onCreate if that has not run yet, or applied at once to the calendar if it has. Picking a year
 * from the list moves the calendar to that year, keeping its month and day. Tapping a day sends it
 * with the request code through the callback and closes the dialog.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicinelib.adapter.DatePickerAdapter;
import com.evrovan.medicinelib.datepicker.material.CalendarDay;
import com.evrovan.medicinelib.datepicker.material.MaterialCalendarView;
import com.evrovan.medicinelib.datepicker.material.OnDateSelectedListener;
import com.evrovan.medicinelib.model.DateItem;

import java.util.ArrayList;
import java.util.Calendar;

public class DatePickerDialog extends Dialog implements OnDateSelectedListener {

    /**
     * The request code is passed back with the chosen date so that one callback can tell its
     * dialogs apart.
     */
    protected DialogCallback callback;
    protected int requestCode;

    private MaterialCalendarView view;
    private LinearLayout mTopBar;
    private TextView mTopYear;
    /**
     * Holds the date asked for before onCreate has built the calendar view; onCreate applies it.
     */
    private Calendar currentCalendar;

    private ListView mListView;
    private ArrayList<DateItem> mDateItems;
    private DatePickerAdapter mAdapter;
    private DateItem mSelectedDateItem;

    public DatePickerDialog(@NonNull Context context) {
        super(context);
    }

    public DatePickerDialog(@NonNull Context context, int requestCode, DialogCallback callback) {
        super(context, R.style.dialog);
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * Works in either order relative to onCreate, because view is only set there; before that, the
     * date is only stored.
     */
    public void setCurrentCalendar(Calendar calendar) {
        currentCalendar = calendar;
        if (view != null) {
            view.setCurrentDate(calendar);
            view.notifyDataSelectedChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_picker_dialog);
        mTopBar = (LinearLayout) findViewById(R.id.top_bar);
        mTopYear = (TextView) findViewById(R.id.top_bar_title);
        view = (MaterialCalendarView) findViewById(R.id.calendarView);

        // The bounds match the year list built below, which runs from 1970 up to but not including
        // 2030.
        view.state().edit()
                .setMinimumDate(CalendarDay.from(1970, 0, 1))
                .setMaximumDate(CalendarDay.from(2029, 11, 31))
                .commit();

        mTopYear.setText(String.valueOf(view.getCurrentDate().getYear()));
        view.setOnDateChangedListener(this);
        view.setOnTopText(mTopYear);
        // This runs before the year list is filled, so the year highlighted below is the one from
        // currentCalendar, not the default.
        if (currentCalendar != null) {
            view.setCurrentDate(currentCalendar);
            view.notifyDataSelectedChanged();
        }


        mListView = (ListView) findViewById(R.id.dateYears);
        // Each list index is a year minus 1970, so there are 60 items, and 1995, for example, sits
        // at index 25.
        mDateItems = new ArrayList<>();
        for (int i = 1970; i < 2030; i++) {
            mDateItems.add(new DateItem(i));
        }
        mAdapter = new DatePickerAdapter(mDateItems);
        mListView.setAdapter(mAdapter);

        // The top bar's selected state follows the list: selected means the list is shown. A tap
        // flips both.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTopBar.isSelected()) {
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
                mTopBar.setSelected(!mTopBar.isSelected());
            }
        });

        // Highlights and scrolls to the year the calendar shows, and remembers that item so a
        // later pick can clear its highlight. A year past 2029 is skipped.
        if (view.getCurrentDate().getYear() - 1970 < mDateItems.size()) {
            mDateItems.get(view.getCurrentDate().getYear() - 1970).setSelected(true);
            mSelectedDateItem = mDateItems.get(view.getCurrentDate().getYear() - 1970);
            mAdapter.notifyDataSetChanged();
            mListView.setSelection(view.getCurrentDate().getYear() - 1970);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // For example, if the calendar shows month 2 of 2020 and position 30 is tapped, it
                // moves to month 2 of 2000. The old highlight is cleared, the list is hidden, and
                // the top bar is deselected so the next tap opens the list again.
                if (position < mDateItems.size()) {
                    // Tapping the year the calendar already shows does nothing, and the list stays
                    // open.
                    if (position + 1970 != DatePickerDialog.this.view.getCurrentDate().getYear()) {
                        if (null != mSelectedDateItem) {
                            mSelectedDateItem.setSelected(false);
                        }
                        mDateItems.get(position).setSelected(true);
                        mSelectedDateItem = mDateItems.get(position);
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        int year = position + 1970;
                        int month = DatePickerDialog.this.view.getCurrentDate().getMonth();
                        int day = DatePickerDialog.this.view.getCurrentDate().getDay();
                        DatePickerDialog.this.view.setCurrentDate(CalendarDay.from(year, month, day));
                        mTopBar.setSelected(false);
                    }
                }
            }
        });
    }


    /**
     * Only a selection is reported, not a deselection. The callback is not null-checked here, so
     * the dialog needs the three-argument constructor; the one-argument constructor leaves the
     * callback null.
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        if (selected) {
            callback.dialogCallback(requestCode, date);
            dismiss();
        }
    }
}
