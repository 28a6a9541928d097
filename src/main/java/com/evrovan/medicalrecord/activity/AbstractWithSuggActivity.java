/*
 * Base screen pairing a search field with a suggestion list that temporarily replaces the main
 * content. init() finds the views, then lets subclasses set parameters and build the list, in that
 * order, so both hooks can use the fields it has assigned. SuggModule drives the SuggCallBack
 * methods: onShow hides the top bar and main view, and onQuit restores them, stops any running
 * suggestion task, hides the list and closes the keyboard. The subclass must assign mSugg before
 * onQuit can run.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.SuggCallBack;
import com.evrovan.medicalrecord.module.SuggModule;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.common.CommonActivity;

import java.util.ArrayList;

public abstract class AbstractWithSuggActivity extends CommonActivity implements SuggCallBack {
	protected EditText mSearchQuery;
	protected ListView mSugg;
	protected Button mQuitBtn;
	private View mDelete;
	protected ArrayList<Object> items;
	protected InputMethodManager imm;
	protected boolean isSuggShow;
	protected BaseAdapter adapter;
	protected View mTop;
	protected AsyncNetWorkTask toolSuggTask;
	protected View mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void init() {
		initSuggSearch();
		initParams();
		initSuggList();
	}

	protected abstract void initParams();

	protected abstract void initSuggList();

	private void initSuggSearch() {
		mSearchQuery = ((EditText) findViewById(R.id.searchquery));
		mSearchQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only a BACK press while suggestions are shown is consumed, clearing the text and
				// quitting; otherwise false lets BACK behave normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (isSuggShow) {
						mSearchQuery.setText("");
						onQuit();
						handled = true;
					}
				}
				return handled;
			}
		});
		mQuitBtn = ((Button) findViewById(R.id.search));
		mDelete = findViewById(R.id.delete);
		mTop = findViewById(R.id.top);
		mMainView = findViewById(R.id.main_container);

		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		imm = ((InputMethodManager) getSystemService("input_method"));
		SuggModule suggModule = new SuggModule(this, mQuitBtn, mSearchQuery, mDelete);
		suggModule.init();

	}

	@Override
	public boolean onCheckNeedView() {
		// Reports whether the layout contains the main container that onShow and onQuit toggle.
		return mMainView != null;
	}

	protected void hideSoftInput() {
		if (this.imm != null) {
			this.imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onShow() {
		isSuggShow = true;
		// The top bar is optional, but the main view and quit button are used without null checks,
		// so the layout must supply both.
		if (mTop != null)
			mTop.setVisibility(View.GONE);
		mMainView.setVisibility(View.GONE);
		mQuitBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onQuit() {
		isSuggShow = false;
		if (mTop != null) {
			mTop.setVisibility(View.VISIBLE);
		}
		if (toolSuggTask != null) {
			// Marks any running suggestion task as stopped, as onDestroy also does.
			toolSuggTask.setStopped(true);
		}
		mMainView.setVisibility(View.VISIBLE);
		mQuitBtn.setVisibility(View.GONE);
		mSugg.setVisibility(View.GONE);
		hideSoftInput();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (toolSuggTask != null) {
			toolSuggTask.setStopped(true);
		}
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the keyboard whenever the screen stops being visible.
		hideSoftInput();
	}
}
