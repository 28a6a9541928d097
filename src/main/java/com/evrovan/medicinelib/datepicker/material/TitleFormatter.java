package com.evrovan.medicinelib.datepicker.material;

/**
 * Formatter date format
 */
public interface TitleFormatter {
    /**
     * Generate title
     *
     * @param day the day to format
     * @return title
     */
    CharSequence format(CalendarDay day);
}
