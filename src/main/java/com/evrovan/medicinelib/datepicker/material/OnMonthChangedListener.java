package com.evrovan.medicinelib.datepicker.material;

/**
 * Notified whenever the calendar's displayed month changes.
 */
public interface OnMonthChangedListener {

    /**
     * Called when the shown month changes
     *
     * @param widget  Calendar
     * @param date the new month
     */
    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
