/*
 * Lets the user pick a city from a list passed in through the opening activity's intent and saves
 * it together with the country and province from the same intent. A tap sends the three values to
 * the server as URL-encoded JSON. On an "ok" reply the activity's shared UserInfo is updated, a
 * UserInfoChangeEvent is posted and the activity closes.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EditUserInfoActivity;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 选择城市并保存
 *
 */
public class CityFragment extends Fragment implements View.OnClickListener, ResponseCallBack{

	/**
	 * Newest save request; a new tap stops the previous one first.
	 */
	private AsyncNetWorkTask task;
	private View mView;
	private View mBack;
	public static final String COUNTRY = "country";// 国家
	public static final String PROVINCE = "province";// 省
	public static final String CITIES = "cities";// 城市列表
	private EditUserInfoActivity activity;
	private String country;
	private String province;
	private ArrayList<String> cities;
	/**
	 * City sent in the last request, kept so that onSuccess applies the same value.
	 */
	private String city;
	private UserInfo userInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be EditUserInfoActivity; when there is no activity the
		// default Fragment view, null, is returned.
		activity = (EditUserInfoActivity) getActivity();
		if(null == activity){
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		mView = inflater.inflate(R.layout.fragment_city, container, false);
		init();
		return mView;
	}
	private void init() {
		userInfo = activity.getUserInfo();
		country = activity.getIntent().getStringExtra(COUNTRY);
		province = activity.getIntent().getStringExtra(PROVINCE);
		// All three values come from the activity's intent under the COUNTRY, PROVINCE and CITIES
		// keys.
		cities = activity.getIntent().getStringArrayListExtra(CITIES);
		mBack = mView.findViewById(R.id.back);
		mBack.setOnClickListener(this);
		ListView listView = (ListView) mView.findViewById(R.id.location_list);
		listView.setAdapter(new ArrayAdapter<String>(activity,
				R.layout.location_item, R.id.location, cities));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps past the end of the city list are ignored.
				if (position < cities.size())
					save(cities.get(position));
			}
		});
	}
	private void save(String city) {
		// Body example: {"country":…,"province":…,"city":…}, URL-encoded as UTF-8 and appended as
		// the content parameter.
		JsonObject json = new JsonObject();
		this.city = city;
		json.addProperty(COUNTRY, country);
		json.addProperty(PROVINCE, province);
		json.addProperty("city", city);
		if (null != task) {
			task.setStopped(true);
		}
		try {
			task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
					AppUtil.getTcmUrl("set_userinfo", "&content="
							+ URLEncoder.encode(json.toString(), "utf-8")));
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			activity.finish();
		}
	}
	@Override
	public void onSuccess(Object result, String url, int callbackCode) {
		JsonObject json = (JsonObject) result;
		String code = DefaultGsonUtil.getAsString(json, "code", null);
		// Only an "ok" code changes UserInfo; other codes leave the screen open with no message.
		if ("ok".equals(code)) {
			userInfo.setCountry(country);
			userInfo.setProvince(province);
			userInfo.setCity(city);
			EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
			activity.finish();
		}
	}
	@Override
	public void onFailure(Throwable e, String url, int callbackCode) {
		// A failure shows a toast and keeps the screen open so the user can pick again.
		Toast.makeText(activity, R.string.network_useless, Toast.LENGTH_SHORT).show();
	}
}
