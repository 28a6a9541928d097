package com.evrovan.medicinelib.datepicker.material.format;

import android.support.annotation.NonNull;

import com.evrovan.medicinelib.datepicker.material.CalendarDay;

/**
 * 日名称のカスタマイズインターフェース
 * 
 */
public interface DayFormatter {

	/**
	 * デフォルトのメソッド：SimpleDateFormatを使用
	 */
	DayFormatter DEFAULT = new DateFormatDayFormatter();

	/**
	 * デフォルトの書式を使用してアイテムの日を表示
	 *
	 * 　　　　戻り値のstringがnullの場合、クラッシュする可能性があるため、確認が必要
	 * 
	 * @param day
	 *            演算子
	 * @return 表示される日
	 */
	@NonNull
	String format(@NonNull CalendarDay day);
}
