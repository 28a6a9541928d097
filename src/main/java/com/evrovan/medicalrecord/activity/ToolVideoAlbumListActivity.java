/*
 * Shows in a grid the albums that belong to a tag passed in the TAG extra, and opens
 * ToolVideoAlbumDetailActivity for a tapped album. init sets everything up only when the tag is
 * present: it binds the views, requests the album list for the URL-encoded tag and prepares a
 * share dialog. The reply lands in onSuccess, which appends the parsed albums to the list the
 * adapter reads, and onDestroy flags the single request task as stopped.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.VideoAlbumListAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.model.VideoAlbumItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ToolVideoAlbumListActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack,ShareCallback {

	public static final String VTAG = "ToolVideoAlbumDetailActivity";
	public static final String TAGNAME = "专辑详情";
	
	/**
	 * Intent extra key for the tag shown as the title and sent in the request; the detail screen
	 * takes its album through its own ALBUMTAG key.
	 */
	public static final String TAG = "tag";
	
	private View mBack;
	
	private TextView mTitle;
	private GridView mGridView;
	
	/**
	 * Backing list shared with the adapter; onSuccess appends to it and then notifies.
	 */
	private ArrayList<VideoAlbumItem> albumItems;
	private VideoAlbumListAdapter adapter;
	
	private AsyncNetWorkTask task;
	
	private ShareDialog shareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_video_album_list);
		
		init();
	}

	private void init(){
		Intent intent = getIntent();
		String tag = intent.getStringExtra(TAG);
		
		// With no tag nothing is set up: no views are bound, no listener is set and no request
		// starts, so back has no handler and task stays null.
		if (null != tag){
			mBack = findViewById(R.id.back);
			mBack.setOnClickListener(this);
			mTitle = (TextView)findViewById(R.id.title);
			mTitle.setText(tag);
			
			mGridView = (GridView)findViewById(R.id.album_list);
			
			albumItems = new ArrayList<VideoAlbumItem>();
			adapter = new VideoAlbumListAdapter(albumItems);
			mGridView.setAdapter(adapter);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The grid has no header, so the position indexes albumItems directly; the
					// album name is handed on as the detail screen's albumTag.
					if (position < albumItems.size()) {
						VideoAlbumItem item = albumItems.get(position);
						String album = item.getAlbum();
						Intent intent = new Intent(ToolVideoAlbumListActivity.this, ToolVideoAlbumDetailActivity.class);
						intent.putExtra(ToolVideoAlbumDetailActivity.ALBUMTAG, album);
						startActivity(intent);
						
						MobClickAgentUtil.onEvent(getApplicationContext(), "albumList");
						UigsUtil.pbUigsClickLog("video_tag", VTAG, TAGNAME, item.getTag(), item.getTag(), album, position, album, "", null);
						
					}
				}
			});
			
			// The request is built inside the try, so if encoding throws no request starts and the
			// share URL falls back to an empty tag.
			String encodeTag = "";
			try {
				encodeTag = URLEncoder.encode(tag, "utf-8");
				task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_video_album_list","&tag=" + encodeTag));
				task.execute();
			} catch (Throwable e) {
				encodeTag = "";
				e.printStackTrace();
			}
			
			shareDialog = new ShareDialog(this,this);
			shareDialog.setContent(getResources().getString(R.string.sharecontentvideo));
			shareDialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/video_album","&tag=" + encodeTag));

			shareDialog.setTitle("");
			shareDialog.setImg("http://img02.sogoucdn.com/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");
			
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			if (null != shareDialog && shareDialog.isShowing()){
				shareDialog.dismiss();
			}
			finish();
		}
	}
	
	@Override
	public void onSuccess(Object data, String url, int requestCode) {
		
		if (null != data) {
			try {
				JsonObject jo = (JsonObject) data;
				String code = DefaultGsonUtil.getAsString(jo, "code", null);
				if ("ok".equals(code)) {
					jo = DefaultGsonUtil.getAsJsonObject(jo, "content", null);
					if (jo != null) {
						JsonArray ja = DefaultGsonUtil.getAsJsonArray(jo, "albums", null);
						if (null != ja) {
							for(JsonElement je : ja){
								jo = je.getAsJsonObject();
								String album = DefaultGsonUtil.getAsString(jo, "album", null);
								String tag = DefaultGsonUtil.getAsString(jo, "class_name", "");
								int num = DefaultGsonUtil.getAsInt(jo, "count", 0);
								String imgUrl = DefaultGsonUtil.getAsString(jo, "album_img", "");
								if (null != album){
									VideoAlbumItem albumItem = new VideoAlbumItem(album,imgUrl,num,tag);
									albumItems.add(albumItem);
								}
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			}catch (Throwable e) {
				// A malformed element stops parsing; albums added before it stay in the list, but
				// the adapter is not notified of them.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onFailure(Throwable error, String url, int requestCode) {
		// Failures are only printed, so the grid stays empty.
		error.printStackTrace();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		if (null != task){
			task.setStopped(true);
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
	  super.onPause();
	  MobClickAgentUtil.onPause(this);
	}

	@Override
	public void shareCallback(boolean result) {
		
	}
}
