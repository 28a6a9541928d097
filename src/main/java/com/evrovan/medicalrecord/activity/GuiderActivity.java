/*
 * Shows a three-page image guide on first run and sends the user on to EntryActivity. A "guider"
 * preference flag, set only by the guide button, makes later launches skip straight to
 * EntryActivity. Three index views mirror the current page through a page-change listener. On the
 * "gongxinbu" channel, a GongXinBuDialog appears when AppConfig.VERSIONCODE is greater than the
 * stored "gongxinversion". finish is overridden so the activity closes one second after it is
 * called.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.GuiderAdapter;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.GongXinBuDialog;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.common.CommonActivity;

import java.util.ArrayList;

public class GuiderActivity extends CommonActivity{

	public static final String TAG = "GuiderActivity";
	public static final String TAGNAME = "引导页";
	private ViewPager mGuiderContainer;
	private ArrayList<View> mIndexes;
	private View mBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The flag is written only by the guide button's click handler, so the guide shows until
		// that button is tapped once.
		if (prefs.getBoolean("guider", false)) {
			gotoEntry();
			finish();
		} else {
			setContentView(R.layout.activity_guider);
			init();
			startGongXinBuCheck();
			UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, "", null);
		}
	}
	
	private void startGongXinBuCheck() {
		if ("gongxinbu".equals(AppUtil.getChannel(getApplicationContext()))) {
			SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int lastVersionCode = prefrences.getInt("gongxinversion",0);
			// With no stored value the default is 0, so any positive version code shows the
			// dialog. This method never writes "gongxinversion" itself.
			if (AppConfig.VERSIONCODE > lastVersionCode) {
				new GongXinBuDialog(this).show();
			}
		}
	}

	private void init() {
		mGuiderContainer = (ViewPager) findViewById(R.id.guider_container);
		mGuiderContainer.setAdapter(new GuiderAdapter(new int[] {
				R.drawable.guider1, R.drawable.guider2, R.drawable.guider3 }));
		// The support ViewPager raises limits below 1 to 1, so neighbouring pages are still kept
		// alive.
		mGuiderContainer.setOffscreenPageLimit(0);
		mIndexes = new ArrayList<View>();
		mIndexes.add(findViewById(R.id.index1));
		mIndexes.add(findViewById(R.id.index2));
		mIndexes.add(findViewById(R.id.index3));
		// Marks the first dot to match the pager's initial page 0.
		mIndexes.get(0).setSelected(true);
		mGuiderContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Guards against a page position with no matching dot. The adapter and the dot
				// list both have three entries.
				if (position < mIndexes.size()) {
					for (View view : mIndexes) {
						view.setSelected(false);
					}
					mIndexes.get(position).setSelected(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mBtn = findViewById(R.id.guider_btn);
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// commit writes synchronously, so the flag is already stored when the next launch
				// reads it in onCreate.
				prefs.edit().putBoolean("guider", true).commit();
				gotoEntry();
				finish();
				UigsUtil.pbUigsClickLog("normal", TAG, TAGNAME, "gotoEntry", "跳转首页", "", "EntryActivity", null);
			}
		});
	}

	private void gotoEntry() {
		Intent intent = new Intent(this, EntryActivity.class);
		startActivityWithAnim(intent, R.anim.fade_in, 0);
	}

	@Override
	public void finish() {
		// Every finish call, including the one in onCreate when the guide is skipped, closes the
		// activity only after 1000 ms. The deferred call goes to the superclass implementation, so
		// it does not schedule itself again.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				GuiderActivity.super.finish();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

}
