/*
 * Suggests existing medical records as the user types a search query. It builds on
 * AbstractWithSuggActivity, whose fields (mSugg, items, adapter, toolSuggTask, isSuggShow, mTop,
 * mMainView) it fills and reads. Each query from onPostSuggQuery flags the previous network task
 * as stopped, hides the list and starts a new request. A successful response refills the list and
 * shows it only when it is not empty. Tapping a suggestion opens that record for editing, and
 * onQuit closes the whole screen.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.EntryMRAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntrySuggQuery;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

// 医案联想页面
public class MRSuggActivity extends AbstractWithSuggActivity implements ResponseCallBack {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrsugg);
		init();
	}
	
	/**
	 * items and the adapter share one list instance, so onSuccess refills that list and notifies
	 * the adapter instead of creating a new one.
	 */
	protected void initSuggList() {
		mSugg = (ListView) findViewById(R.id.sugg);
		items = new ArrayList<>();
		adapter = new EntryMRAdapter(items);
		mSugg.setAdapter(adapter);
		
		mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps outside the list bounds are ignored. Each entry is cast to EntryMRItem,
				// which matches what onSuccess puts in.
				if (position < items.size()) {
					EntryMRItem entryMRItem = (EntryMRItem) items.get(position);
					Intent intent = new Intent(MRSuggActivity.this, NewMRItemActivity.class);
					intent.putExtra("mrItemId", entryMRItem.getId());
					intent.putExtra("from", NewMRItemActivity.FROMEDIT);
					startActivity(intent);
					MobClickAgentUtil.onEvent(MRSuggActivity.this, "entry_mr_sugg_item");
				}
				
			}
		});
	}

	@Override
	public void onPostSuggQuery(String query) {
		// Queries are ignored when null or once onQuit has cleared isSuggShow. The list stays
		// hidden until a successful response arrives.
		if (query != null && isSuggShow) {
			// 暂停未完成网络请求
			if (toolSuggTask != null) {
				toolSuggTask.setStopped(true);
			}
			mSugg.setVisibility(View.GONE);
			String servPath;
			try {
				// The query is wrapped in an EntrySuggQuery, serialized to JSON and URL-encoded as
				// UTF-8 before being appended. Any exception while building or starting the
				// request is printed, no request is sent, and the list stays hidden.
				servPath = AppUtil.getServicePath(MedicalRecordApplication.getInstance())
						+ "&op=ya_consilia_search&app=ya&uid=" + AppConfig.UID;
				EntrySuggQuery entrySuggQuery = new EntrySuggQuery(query);
				servPath += "&query=" + URLEncoder.encode(com.evrovan.medicalrecord.util.AppUtil.toJson(entrySuggQuery), "utf-8");
				toolSuggTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), servPath);
		    	toolSuggTask.execute();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSuccess(Object data, String url, int requestCode) {
		// Only a JsonObject whose code is "ok" changes the list. Otherwise the rows are kept and
		// the list stays hidden. Elements that parse to null are skipped; for example, 3 content
		// elements with one unparseable give 2 rows and a visible list.
		if (data != null) {
			JsonObject obj = (JsonObject) data;
			String code = DefaultGsonUtil.getAsString(obj, "code", null);
			if ("ok".equals(code)) {
				items.clear();
				JsonArray contents = DefaultGsonUtil.getAsJsonArray(obj, "content", null);
				if (contents != null) {
					for (JsonElement e : contents) {
						EntryMRItem entryMRItem = EntryMRItem.getEntryMRItem(e.getAsJsonObject());
						if (entryMRItem != null) {
							items.add(entryMRItem);
						}
					}
				}
				adapter.notifyDataSetChanged();
				if (items.size() > 0) {
					mSugg.setVisibility(View.VISIBLE);
				} else {
					mSugg.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable e, String url, int requestCode) {
		
	}

	@Override
	protected void initParams() {}



	@Override
	public void onQuit() {
		// Clearing isSuggShow makes later onPostSuggQuery calls no-ops. The pending task is
		// stopped and the views are restored before the activity finishes.
		isSuggShow = false;
		if (mTop != null) {
			mTop.setVisibility(View.VISIBLE);
		}
		if (toolSuggTask != null) {
			toolSuggTask.setStopped(true);
		}
		if (mSugg != null) {
			mSugg.setVisibility(View.GONE);
		}
		if (mMainView != null) {
			mMainView.setVisibility(View.VISIBLE);
		}
		finish();
		hideSoftInput();
	}

}
