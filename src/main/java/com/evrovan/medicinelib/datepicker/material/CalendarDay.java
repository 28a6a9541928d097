/*
 * An immutable value for one calendar day. Order, equality and hash all come from one key, (year ×
 * 12 + month) × 32 + day. from is the only way to make one and pulls the day into the month;
 * getDate turns it back into a Date.
 */
package com.evrovan.medicinelib.datepicker.material;

import java.util.Calendar;
import java.util.Date;

/**
 * One day: year, month (0-based, as in {@link Calendar}) and day of month.
 */
public final class CalendarDay {

    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * @param month 0-based month; an out-of-range day is moved into the month's last day
     */
    public static CalendarDay from(int year, int month, int day) {
        // Clamps the day to [1, last day of the month]: in a 30-day month day 31 becomes 30, and
        // day 0 becomes 1.
        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return new CalendarDay(year, month, Math.max(1, Math.min(day, max)));
    }

    static CalendarDay from(Calendar calendar) {
        return from(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * @return this day at midnight, local time
     */
    public Date getDate() {
        Calendar calendar = CalendarUtils.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    boolean isBefore(CalendarDay other) {
        return compare(other) < 0;
    }

    boolean isAfter(CalendarDay other) {
        return compare(other) > 0;
    }

    private int compare(CalendarDay other) {
        // A day is at most 31, so the key keeps days in order: the last day of month 0 gives 31
        // and the first day of month 1 gives 33.
        return (year * 12 + month) * 32 + day - ((other.year * 12 + other.month) * 32 + other.day);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && compare((CalendarDay) o) == 0;
    }

    @Override
    public int hashCode() {
        // The same key as compare, so equal days always get equal hashes.
        return (year * 12 + month) * 32 + day;
    }

    @Override
    public String toString() {
        return "CalendarDay{" + year + "-" + (month + 1) + "-" + day + "}";
    }
}
