/*
 * Lists prescriptions for one category or for one herb, the mode being chosen by the FROM extra
 * read in init. In the default mode the DETAIL_TAG extra names a category: the title shows it, and
 * a tag request returns an info text, sub-category tags and prescriptions, which fill a header
 * view and the list. In any other mode the DATA extra is parsed as JSON for a title and an id, and
 * a by-herb request returns a plain array of prescriptions. Both replies come back through
 * onSuccess, which tells them apart by request code. Tapping a row opens its detail page, and
 * tapping a sub-category opens another instance of this screen.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.PrescTagAdapter;
import com.evrovan.medicalrecord.adapter.ToolPrescAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.ToolPrescItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ToolPrescListActivity extends CommonActivity implements View.OnClickListener,ResponseCallBack {
	public static final String FROM = "from";
	public static final int FROMNORMAL = 0;
	public static final int FROMWEB = 1;
	public static final String DATA = "data";
	public static final String DETAIL_TAG = "detail_tag";
	public static final String TAGNAME = "药方列表页";
	public static final String TAG = "ToolPrescListActivity";
	private static final int PRESC_LIST_REQUEST = 0;
	private static final int PRESC_LIST_BY_HERB_REQUEST = 1;
	
	/**
	 * Backs dataAdapter. In tag mode its first entry may be an empty placeholder added for the
	 * header.
	 */
	private LinkedList<ToolPrescItem> mDetailItems;
	/**
	 * Sub-category names from the tag reply, shown in mDetailGrid.
	 */
	private ArrayList<String> detailTags;
	private View mBack;
	private ListView mDetailList;
	private TextView mDetail;
	private View mHeadDivier;
	private GridView mDetailGrid;
	private TextView mTitle;
	private BaseAdapter tagAdapter;
	private BaseAdapter dataAdapter;
	private AsyncNetWorkTask task;
	private String detailTag;
	/**
	 * Herb id from the DATA extra in web mode. It is empty when the extra is missing or cannot be
	 * parsed, and loadData then sends no request.
	 */
	private String id;
	/**
	 * Set to FROMNORMAL when the FROM extra is absent; any other value takes the DATA branch.
	 */
	private int from; 
	private View mTopContainer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_presc_list);
        init();
    }
    
    private void init(){
    	mBack = findViewById(R.id.back);
    	mBack.setOnClickListener(this);
    	
    	mTitle = (TextView)findViewById(R.id.title);
    	Intent intent = getIntent();
    	detailTag = intent.getStringExtra(DETAIL_TAG);
    	
    	mDetailList = (ListView)findViewById(R.id.presc_list);
    	// The header is inflated against the list for its layout params but not attached; it is
    	// handed to ToolPrescAdapter instead.
    	mTopContainer = LayoutInflater.from(getApplicationContext()).inflate(R.layout.presc_list_header, mDetailList, false);
    	mDetail = (TextView)mTopContainer.findViewById(R.id.detail);
    	
    	mHeadDivier = mTopContainer.findViewById(R.id.head_divider);
    	mDetailGrid = (GridView)mTopContainer.findViewById(R.id.detail_grid);
    	
    	
    	detailTags = new ArrayList<String>();
    	tagAdapter = new PrescTagAdapter(detailTags);
    	mDetailGrid.setAdapter(tagAdapter);
    	mDetailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions inside detailTags are handled. The tag opens a new list screen,
				// and the click is then logged with its position.
				if(position < detailTags.size()){
					 MobClickAgentUtil.onEvent(getApplicationContext(), "presc_list_sub_type");
					 String query = detailTags.get(position);
					 gotoList(query); 
					 UigsUtil.pbUigsClickLog("presc_tag", "ToolPrescListActivity", "药方列表页", "listType", "列表类型", "", position, query, "ToolPrescListActivity", null);
				}
			}
    		
    	});
    	
    	mDetailItems = new LinkedList<ToolPrescItem>();
    	dataAdapter = new ToolPrescAdapter(mDetailItems, mTopContainer);
    	mDetailList.setAdapter(dataAdapter);
    	mDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Entries with a null id are ignored, so such rows open nothing.
				if(null != mDetailItems && position < mDetailItems.size()){
					String id = mDetailItems.get(position).getId();
					if(null != id){
					  MobClickAgentUtil.onEvent(getApplicationContext(), "presc_list_item");
					  String url = AppUtil.getHtmlUrl("/shifang/prescriptionDetail.php", "&presc_id=" + id);	  //处方的id
					  Intent intent = new Intent(ToolPrescListActivity.this, ToolbarWebViewActivity.class);
				      intent.putExtra("webview_open_url", url);
				      startActivity(intent);
				      UigsUtil.pbUigsClickLog("presc_tag", "ToolPrescListActivity", "药方列表页", "presc_list", "药方列表", id, position, mDetailItems.get(position).getTitle(), url, null);
					}
				}
			}
    		
    	});
    	// from must be set before loadData is called, because loadData branches on it.
    	from = intent.getIntExtra(FROM, FROMNORMAL);
    	if(from == FROMNORMAL){
    		// A missing tag leaves the screen empty and sends no request.
    		if(null != detailTag){
    			mTitle.setText(detailTag);
    			loadData();
    		}
    	} else {
    		String data  = intent.getStringExtra(DATA);
    		if(null != data){
    			// Any parse failure, including DATA that is not a JSON object, falls back to an
    			// empty id.
    			try{
    				JsonParser parser = new JsonParser();
    				JsonElement e = parser.parse(data);
    				JsonObject object = e.getAsJsonObject();
    				String title = DefaultGsonUtil.getAsString(object, "title", "");
    				id = DefaultGsonUtil.getAsString(object, "id", "");
    				mTitle.setText(title);
    			}catch(Throwable e){
    				id = "";
    			}
    		} else {
    			id = "";
    		}
    		loadData();
    	}
    	
    	
    }
    private void gotoList(String query){
		 if(null != query){
			Intent intent = new Intent(this, ToolPrescListActivity.class);
			intent.putExtra(ToolPrescListActivity.DETAIL_TAG, query);
			startActivity(intent);
		 }
	 }
    
    private void loadData(){
    	String url = null;
    	if(from == FROMNORMAL){
    	  String tag;
    	  try{
    		  // The tag is URL-encoded as UTF-8 before it is added as the name parameter. If
    		  // encoding throws, no request is sent and no page view is logged.
    		  tag = URLEncoder.encode(detailTag, "utf-8");
    	  }catch (Throwable e){
    		  e.printStackTrace();
    		  return;
    	  }
    	  url = AppUtil.getTcmUrl("presc_tag", "&name=" + tag);
    	  task =  new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, PRESC_LIST_REQUEST);
          task.execute();
    	} else {
    		// A null or empty id sends no request and skips the page-view log.
    		if(null == id || "".equals(id)){
    			return;
    		}
    		url = AppUtil.getTcmUrl("zyb_presc_by_herb", "&id=" + id);
    		task =  new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, PRESC_LIST_BY_HERB_REQUEST);
            task.execute();
    	}
    	UigsUtil.pbUigsPvLog("presc_tag", TAG, TAGNAME,url != null ? url : "", null);
    }

	@Override
	public void onClick(View v) {
		if(v == mBack){
			HashMap<String, String> map = new HashMap<String, String>();
    		map.put("page", "ToolPrescListActivity");
    		MobClickAgentUtil.onEvent(getApplicationContext(), "back", map);
    		finish();
    		// finish() only schedules the close, so the click log after it still runs.
    		UigsUtil.pbUigsClickLog("presc_tag", "ToolPrescListActivity", "药方列表页", "back", "返回", "", "", null);
		}
	}

	@Override
	public void onSuccess(Object responseObj, String origin, int requestCode) {
		if(null != responseObj){
    	  JsonObject response = (JsonObject)responseObj;
    	  // A PRESC_LIST_REQUEST reply carries an object under content. Any other code is treated
    	  // as the by-herb reply, whose content is an array.
    	  if(requestCode == PRESC_LIST_REQUEST){
    		  String code = DefaultGsonUtil.getAsString(response, "code", null);
    		  if("ok".equals(code)){
    			  JsonObject object = DefaultGsonUtil.getAsJsonObject(response, "content", null);
    			  if(null != object){
    				  String detail = DefaultGsonUtil.getAsString(object, "info", "");
    				  mDetail.setText(detail);
    				  JsonArray typees = DefaultGsonUtil.getAsJsonArray(object, "secondClass", null);
    				  if(null != typees){
    					  for(JsonElement e: typees){
    						  // Strips \r\n sequences from each tag name.
    						  String type = e.getAsString().replace("\r\n", "");
    						  detailTags.add(type);
    					  }
    					  tagAdapter.notifyDataSetChanged();
    				  }
    				  // The placeholder is added only when info is non-empty, and the divider and
    				  // sub-category grid are shown only with more than one tag. Example: an info
    				  // text with three tags adds one placeholder and shows the grid, while an
    				  // empty info shows neither.
    				  if(!"".equals(detail)){
    					  // 空条目占位，用于显示列表头部
    					  mDetailItems.add(new ToolPrescItem());
    					  if(detailTags.size() > 1){
    						  mHeadDivier.setVisibility(View.VISIBLE);
    					    mDetailGrid.setVisibility(View.VISIBLE);
    					  }
    				  }
    				  JsonArray prescs = DefaultGsonUtil.getAsJsonArray(object, "presc", null);
    				  if(null != prescs){
    					  ToolPrescItem item;
    					  int num = 0;
    					  for(JsonElement e : prescs){
    						  // At most 100 prescriptions are added, and only entries with an id
    						  // count toward that limit. Example: 150 entries, three of them
    						  // without an id, stop after the 100th entry is added.
    						  if(num >= 100)
    							  break;
    						  object = e.getAsJsonObject(); 
    						  String id = DefaultGsonUtil.getAsString(object, "id", null);
    		    	          String name = DefaultGsonUtil.getAsString(object, "name", "");
    		    	          String function = DefaultGsonUtil.getAsString(object, "function", "");
    		    	          
    		    	          
    		    	          if(null != id){
    			    	        	item = new ToolPrescItem(id, name, function);
    				            mDetailItems.add(item);
    				            num ++;
    		    	          }
    					  }
    					  dataAdapter.notifyDataSetChanged();
    				  }
    				  
    				  
    				  
    			  }
    		  }
    	  }else{
    		  String code = DefaultGsonUtil.getAsString(response, "code", null);
    		  if("ok".equals(code)){
    			  JsonArray prescs = DefaultGsonUtil.getAsJsonArray(response, "content", null);
				  if(null != prescs){
					  ToolPrescItem item;
					  for(JsonElement e : prescs){
						  JsonObject object = e.getAsJsonObject();
						  String id = DefaultGsonUtil.getAsString(object, "id", null);
		    	          String name = DefaultGsonUtil.getAsString(object, "name", "");
		    	          String function = DefaultGsonUtil.getAsString(object, "function", "");
		    	          
		    	          
		    	          if(null != id){
		    	        	  // Any <br> tags are removed from the function text before the item
		    	        	  // is built.
		    	        	  function = function.replace("<br>", "");
			    	        	item = new ToolPrescItem(id, name, function);
				            mDetailItems.add(item);
		    	          }
					  }
				  }
				  // Refreshes whenever code is ok, even if content held no array.
				  dataAdapter.notifyDataSetChanged();
    		  }
    	  }
      }
	}

	@Override
	public void onFailure(Throwable throwable, String origin, int requestCode) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// task holds only the latest request, which is marked stopped when the screen closes.
		if(task != null){
			task.setStopped(true);
		}
		System.gc();
	}

}
