/*
 * Displays the book module home by inflating its layout; it adds no state or logic of its own.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicinelib.common.CommonActivity;

/*
 * 工具 —— 中医典籍模块首页
 */
public class ToolBookActivity extends CommonActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_book);
	}
}
