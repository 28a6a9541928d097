package com.evrovan.medicinelib.datepicker.material.format;

import com.evrovan.medicinelib.datepicker.material.CalendarUtils;

/**
 * カレンダーの上に表示するテキスト
 * （例：月、火、水）
 */
public interface WeekDayFormatter {
	/**
	 * デフォルト
	 */
	WeekDayFormatter DEFAULT = new CalendarWeekDayFormatter(CalendarUtils.getInstance());

	/**
	 * dateFormat 番目（カレンダーで始まる）を取得　
	 * （例）：指定の書式：Calendar.TUESDAY -> カレンダーのdateformatで再設定するとTUESDAY
	 * 
	 * @param dayOfWeek
	 *            の日付
	 * @return 日付によって付属するテキスト
	 */
	CharSequence format(int dayOfWeek);

}
