/*
 * Lists the user's favorites from the "zyb_favorite_list" request and opens each one in a screen
 * that matches its type. onResume refetches every time the activity returns to the front, and
 * onSuccess rebuilds collectItems in place for the adapter that shares it. A long press shows a
 * DefaultDialog; dialogCallback drops the row at once and sends a delete request, and a successful
 * delete posts a FavEvent. Both tasks are flagged stopped in onDestroy.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.CollectAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class CollectActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack, DialogCallback{
	private View mBack;
	private ListView mList;
	private CollectAdapter adapter;
	/**
	 * The same list object is given to the adapter, so it is only cleared and refilled, never
	 * reassigned, followed by notifyDataSetChanged.
	 */
	private ArrayList<CollectItem> collectItems;
	private AsyncNetWorkTask task;
	private AsyncNetWorkTask favTask;
	/**
	 * Tags delete responses so onSuccess can tell them from the list response, which it handles as
	 * request 0.
	 */
	public static final int FAV_DELETE_REQUEST = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		init();
	}

	private void init(){
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);

		mList = (ListView)findViewById(R.id.collect_list);
		collectItems = new ArrayList<CollectItem>();
		adapter = new CollectAdapter(collectItems);
		mList.setAdapter(adapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Skips positions beyond the adapter's item count.
				if(position < parent.getAdapter().getCount()){
					CollectItem item = (CollectItem)parent.getAdapter().getItem(position);
					// Entries lacking a type or id do nothing on click.
					if(!TextUtils.isEmpty(item.getType()) && !TextUtils.isEmpty(item.getId())){
						// Album and audio types open native screens keyed by the item id; every
						// other type opens its URL in the web view.
						if("video_album".equals(item.getType())
								|| "audio_album".equals(item.getType())
								|| "audio".equals(item.getType())){	
							// The same id serves as albumId for audio_album, detail_id for audio
							// and albumTag for video_album.
							if("audio_album".equals(item.getType())){
								String albumId = item.getId();
								Intent intent = new Intent(CollectActivity.this, ToolAudioEntryActivity.class);
								intent.putExtra("albumId", albumId);
								intent.putExtra("from", ToolAudioEntryActivity.FROM_FAV);
								CollectActivity.this.startActivity(intent);
							}else if("audio".equals(item.getType())){
								String albumId = item.getId();
								Intent intent = new Intent(CollectActivity.this, ToolAudioDetailActivity.class);
								intent.putExtra("detail_id", albumId);
								intent.putExtra("from", ToolAudioDetailActivity.FROM_FAV);
								CollectActivity.this.startActivity(intent);
							}else{
								String albumTag = item.getId();
								Intent intent = new Intent(CollectActivity.this, ToolVideoAlbumDetailActivity.class);
								intent.putExtra("albumTag", albumTag);	
								intent.putExtra("from", ToolVideoAlbumDetailActivity.FROM_FAV);	
								CollectActivity.this.startActivity(intent);
							}	

						}else{
							String url = item.getUri();
							// An item with an empty URL opens nothing.
							if(!TextUtils.isEmpty(url)){
								Intent intent = new Intent(CollectActivity.this, ToolbarWebViewActivity.class);
								intent.putExtra("webview_open_url", url);
								intent.putExtra("from", ToolbarWebViewActivity.FROM_FAV);
								startActivity(intent);
								
								// Weekly entries also start MediaPlayService with FROM_WEEKLY,
								// right after the web view is launched.
								if("weekly".equals(item.getType()) 
										|| "weekly_item".equals(item.getType())){
									Intent intent2 = new Intent(CollectActivity.this,MediaPlayService.class);
									intent2.putExtra("type", MediaPlayService.FROM_WEEKLY);
									startService(intent2);
								}
							}
						}
					}
				}
			}
		});

		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(position < collectItems.size()){
					CollectItem item = collectItems.get(position);
					// The item goes to the dialog as its payload; dialogCallback casts its object
					// back to CollectItem for removal.
					DefaultDialog dialog = new DefaultDialog(CollectActivity.this, 0,CollectActivity.this, item, "是否删除本条收藏记录");
					dialog.show();	
				}
				// Returning true consumes the long press, so Android does not also fire the item
				// click.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, so favorites removed or added elsewhere show on return.
		task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_favorite_list", ""));
		task.execute();
	}

	@Override
	public void onClick(View v) {
		if(v == mBack){
			finish();
		}
	}

	@Override
	public void onSuccess(Object object, String result, int request) {
		if (object != null ){
			if (request == 0){
				JsonObject responseObj = (JsonObject)object;
				String code = DefaultGsonUtil.getAsString(responseObj, "code", null);
				if("ok".equals(code)){
					JsonArray lists = DefaultGsonUtil.getAsJsonArray(responseObj, "content", null);
					if(lists != null){
						// The list is cleared only when a content array is present; an "ok" reply
						// without content keeps the old rows.
						collectItems.clear();
						for (JsonElement element : lists){
							responseObj = element.getAsJsonObject();
							// fid is the target used for navigation, while id is the favorite
							// record used for deletion. For example, {"fid":"12","type":"audio"}
							// is kept, but {"type":"audio"} is dropped.
							String id = DefaultGsonUtil.getAsString(responseObj, "fid", null);
							String type = DefaultGsonUtil.getAsString(responseObj, "type", null);
							String url = DefaultGsonUtil.getAsString(responseObj, "url", null);
							String title = DefaultGsonUtil.getAsString(responseObj, "title", "");
							String image = DefaultGsonUtil.getAsString(responseObj, "image", "");
							String favId = DefaultGsonUtil.getAsString(responseObj, "id", "");
							String type_name = DefaultGsonUtil.getAsString(responseObj, "type_name", "");
							if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(type)){	
								CollectItem item = new CollectItem(type, id, url, title, image, favId);
								item.setTypeName(type_name);
								collectItems.add(item);
							}
						}
						adapter.notifyDataSetChanged();
						// The empty placeholder is attached only after the first successful load,
						// so it cannot appear before data arrives.
						if(mList.getEmptyView() == null)
							mList.setEmptyView(findViewById(R.id.empty_result));
					}
				}
			}else if(request == FAV_DELETE_REQUEST){
				JsonObject responseObj = (JsonObject)object;
				String code = DefaultGsonUtil.getAsString(responseObj, "code", null);
				if ("ok".equals(code)){
					EventBus.getDefault().post(new FavEvent(false, null));
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable e, String result, int request) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task != null)
			task.setStopped(true);
		if(favTask != null)
			favTask.setStopped(true);
	}

	@Override
	public void dialogCallback(int request, Object object) {
		if(object != null){
			// The row is removed before the server answers; the next resume refetch shows the
			// server's real list.
			CollectItem item = (CollectItem)object;
			collectItems.remove(item);
			adapter.notifyDataSetChanged();
			favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), 
					AppUtil.getTcmUrl("zyb_del_favorite", "&id="+item.getFavId()), 
					false, AsyncNetWorkTask.GET, FAV_DELETE_REQUEST);
			favTask.execute();
		}
	}
}
