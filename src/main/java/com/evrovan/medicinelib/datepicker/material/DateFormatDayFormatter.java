/*
 * Turns a CalendarDay into its day-of-month label, with one SimpleDateFormat kept per formatter.
 */
package com.evrovan.medicinelib.datepicker.material;

import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Labels a day with its day of month ("d").
 */
public class DateFormatDayFormatter implements DayFormatter {

    private final DateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());

    @Override
    @NonNull
    public String format(@NonNull CalendarDay day) {
        // The pattern d has no leading zero, so the ninth prints as 9.
        return dateFormat.format(day.getDate());
    }
}
