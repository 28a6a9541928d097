package com.evrovan.medicinelib.datepicker.material;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats the title with a {@link DateFormat}.
 * The default pattern is "LLLL", the month.
 */
public class DateFormatTitleFormatter implements TitleFormatter {

    private final DateFormat dateFormat;

    /**
     * Create a new instance that uses the default {@link SimpleDateFormat} with "LLLL"
     */
    public DateFormatTitleFormatter() {
        // "LLLL" gives the standalone full month name, for example "January" in English. The
        // default locale is captured once, at construction.
        dateFormat = new SimpleDateFormat("LLLL", Locale.getDefault());
    }

    /**
     * @param format custom format to use for dates
     */
    public DateFormatTitleFormatter(DateFormat format) {
        // The instance is kept as given. DateFormat is not thread-safe.
        dateFormat = format;
    }

    /**
     * @return formatted date
     */
    @Override
    public CharSequence format(CalendarDay day) {
        return dateFormat.format(day.getDate());
    }

}
