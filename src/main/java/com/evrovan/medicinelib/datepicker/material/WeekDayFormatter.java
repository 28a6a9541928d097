package com.evrovan.medicinelib.datepicker.material;

/**
 * Take charge of the formatting of the day of the week
 */
public interface WeekDayFormatter {
    /**
     * 根据当前一周天数的仓位，获得应该格式化的相应工作日文本。
     *
     * @param dayOfWeek Calendar int representation of day of the week
     * @return never null CharSequence
     */
    CharSequence format(int dayOfWeek);

    /**
     * The default formatter
     */
    WeekDayFormatter DEFAULT = new CalendarWeekDayFormatter(CalendarUtils.getInstance());
}
