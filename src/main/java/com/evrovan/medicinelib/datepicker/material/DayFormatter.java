package com.evrovan.medicinelib.datepicker.material;

import android.support.annotation.NonNull;

/**
 * Formats the label of a single day.
 */
public interface DayFormatter {
    /**
     * The default formatter
     */
    DayFormatter DEFAULT = new DateFormatDayFormatter();

    /**
     * @param day the day to format
     * @return day string
     */
    @NonNull
    String format(@NonNull CalendarDay day);
}
