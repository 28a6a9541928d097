package com.evrovan.medicinelib.datepicker.material;

import java.util.Calendar;

/**
 * Calendar helpers for the date picker.
 */
public class CalendarUtils {

    /**
     * @return a calendar set to today, with the time of day cleared
     */
    public static Calendar getInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }
}
