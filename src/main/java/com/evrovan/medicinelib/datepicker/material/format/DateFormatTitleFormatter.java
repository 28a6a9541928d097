/*
 * Formats a calendar day as a title by passing its date to the held DateFormat, which by default
 * gives the month name and year in the device locale.
 */
package com.evrovan.medicinelib.datepicker.material.format;

import com.evrovan.medicinelib.datepicker.material.CalendarDay;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * デフォルトの {@link TitleFormatter} 実装
 * 
 */
public class DateFormatTitleFormatter implements TitleFormatter {

	private final DateFormat dateFormat;

	public DateFormatTitleFormatter() {
		// LLLL is the standalone full month name, so the title is the month's name followed by the
		// four-digit year.
		dateFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
	}

	public DateFormatTitleFormatter(DateFormat format) {
		dateFormat = format;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CharSequence format(CalendarDay day) {
		return dateFormat.format(day.getDate());
	}
}
