package com.evrovan.medicinelib.datepicker.material;

import android.support.annotation.NonNull;

/**
 * This also fires on deselection; check selected to tell the two apart.
 */
public interface OnDateSelectedListener {

    /**
     * Called when a date is selected or deselected
     *
     * @param widget Calendar
     * @param date selected date
     * @param selected true if the date is selected.
     */
    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);

}
