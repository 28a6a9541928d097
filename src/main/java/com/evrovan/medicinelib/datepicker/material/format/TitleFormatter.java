package com.evrovan.medicinelib.datepicker.material.format;

import com.evrovan.medicinelib.datepicker.material.CalendarDay;

/**
 * メイン画面の日付を表示するカスタマイズインターフェース
 * 
 */
public interface TitleFormatter {

	/**
	 * アイテムのためにタイトル文字を表示
	 *
	 * 　　　戻り値 Stringの為、NULLの可能性があります。
	 * 
	 * @param day
	 *            演算子
	 * @return 表示するタイトル文字
	 */
	CharSequence format(CalendarDay day);
}
