/*
 * Lists the stored video records for the current user, AppConfig.UID, and opens a web video page
 * for a tapped entry. onCreate registers on the default EventBus before starting the asynchronous
 * query; the records arrive through onEventMainThread(VideoRecordEvent), which replaces the list
 * contents, and a VideoRecordChangeEvent re-runs the same query. onDestroy unregisters, pairing
 * the registration in onCreate.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.VideoEntryAdapter;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.VideoRecordDao;
import com.evrovan.medicalrecord.message.VideoRecordChangeEvent;
import com.evrovan.medicalrecord.message.VideoRecordEvent;
import com.evrovan.medicalrecord.model.VideoEntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.common.CommonActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ToolVideoRecordActivity extends CommonActivity implements View.OnClickListener {
	
	private View mBack;
	private ListView mVideoList;
	
	private ArrayList<VideoEntryItem> items;
	private VideoEntryAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_video_record);
		
		// Registered before the query starts so that a result event posted quickly is still
		// received.
		EventBus.getDefault().register(this);
		
		init();
		
		new VideoRecordDao().asyncQueryAll(AppConfig.UID);
	}

	private void init() {
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mVideoList = (ListView)findViewById(R.id.video_record_list);
		
		items = new ArrayList<VideoEntryItem>();
		adapter = new VideoEntryAdapter(items);
		mVideoList.setAdapter(adapter);
		mVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This list has no header, so the position maps straight to the adapter's items.
				if (position < parent.getAdapter().getCount()) {
					VideoEntryItem entryItem = (VideoEntryItem) parent.getAdapter().getItem(position);
					String videoId = entryItem.getId();
					if (null != videoId) {
						String url = AppUtil.getHtmlUrl("/zhongyibang/yian/video_detail/", "&id=" + videoId);
						Intent intent = new Intent(ToolVideoRecordActivity.this, ToolbarWebViewActivity.class);
						intent.putExtra("webview_open_url", url);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(VideoRecordEvent event) {
	    if (event != null) {
	    	if (null != event.getEntryItems() && null != items && null != adapter) {
	    		items.clear();
	    		items.addAll(event.getEntryItems());
	    		adapter.notifyDataSetChanged();
	    	}
	    }
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(VideoRecordChangeEvent event) {
		if (event != null) {
			new VideoRecordDao().asyncQueryAll(AppConfig.UID);
		}
	}
	
}
