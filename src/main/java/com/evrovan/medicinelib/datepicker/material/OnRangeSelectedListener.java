package com.evrovan.medicinelib.datepicker.material;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Receives every selected day of a range as one list.
 */
public interface OnRangeSelectedListener {

    /**
     * Called when a range of dates is selected
     *
     * @param widget Calendar
     * @param dates Selected date set
     */
    void onRangeSelected(@NonNull MaterialCalendarView widget, @NonNull List<CalendarDay> dates);

}
