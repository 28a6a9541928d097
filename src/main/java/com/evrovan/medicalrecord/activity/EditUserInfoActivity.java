/*
 * Hosts one profile-editing fragment, chosen by the int extra FROM, in R.id.container, and keeps
 * the UserInfo from the "userInfo" extra for getUserInfo. NORMAL, HEAD_ICON or any unmatched value
 * adds no fragment.
 */
package com.evrovan.medicalrecord.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.fragments.CityFragment;
import com.evrovan.medicalrecord.fragments.HospitalFragment;
import com.evrovan.medicalrecord.fragments.NickNameFragment;
import com.evrovan.medicalrecord.fragments.ProvinceFragment;
import com.evrovan.medicalrecord.fragments.SpecializeFragment;
import com.evrovan.medicalrecord.fragments.StatusFragment;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicinelib.common.CommonActivity;

public class EditUserInfoActivity extends CommonActivity {
	
	//根据不同的参数选择不同的fragment
	public static final String FROM = "from";
	
	/**
	 * Values callers put under FROM; HEAD_ICON has no matching case in init.
	 */
	public static final int NORMAL = 0;
	public static final int NICKNAME = 1;
	public static final int HEAD_ICON = 2;
	public static final int IDENTITY = 3;
	public static final int CITY = 4;
	public static final int MAJOR = 5;
	public static final int HOSPITAL = 6;
	public static final int PROVINCE = 7;
	private UserInfo userInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_info);
		init();
	}
	
	private void init(){
		FragmentManager fm = getFragmentManager();
		Fragment fragment = null;
		Intent intent = getIntent();
		int from = intent.getIntExtra(FROM, NORMAL);
		userInfo = (UserInfo) intent.getSerializableExtra("userInfo");
		if(from != NORMAL){
			switch (from){
			case NICKNAME:
				fragment = new NickNameFragment();
				break;
			case IDENTITY:
				fragment = new StatusFragment();
				break;
			case CITY:
				fragment = new CityFragment();
				break;
			case MAJOR:
				fragment = new SpecializeFragment();
				break;
			case HOSPITAL:
				fragment = new HospitalFragment();
				break;
			case PROVINCE:
				fragment = new ProvinceFragment();
				break;
			}
			
			// The empty-container check stops a second fragment from being added when the activity
			// is recreated and the fragment manager restores the first.
			if(fragment != null && fm.findFragmentById(R.id.container) == null){
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.container, fragment);
				ft.commit();
			}
		}
	}
	
	/**
	 * Returns the UserInfo read from the intent, which is null if the caller sent none.
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}
}
