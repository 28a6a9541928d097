/*
 * Shows the prescription home screen. On creation it sends two GET requests, one for category tags
 * and one for recommended prescriptions, and onSuccess routes each reply by its request code to
 * fill a two-part tag grid or the recommendation list. Tapping a tag opens ToolPrescListActivity
 * with that tag, and tapping a prescription opens its detail page in ToolbarWebViewActivity. Tags
 * after the ninth go to a bottom grid, which the drop view expands and collapses with a pair of
 * scale animations, and drop taps are ignored while isAniming is set. Search suggestions and
 * request code 0 are handled by the superclass.
 */
package com.evrovan.medicalrecord.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.PatentTypeAdapter;
import com.evrovan.medicalrecord.adapter.ToolPrescAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.ToolPrescItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/*
 * 药方首页搜索界面
 */
public class ToolPrescEntryActivity extends ToolSearchWithSuggActivity implements View.OnClickListener {
	public static final String TAGNAME = "药方首页";
	public static final String TAG = "ToolPrescEntryActivity";
	private static final String MAINTYPE = "方剂";
	/**
	 * Request codes for the tag and recommendation requests. They differ from 0, which onSuccess
	 * hands to the superclass.
	 */
	private static final int TAGREQUEST = 1;
	private static final int DATAREQUEST = 2;
	/**
	 * Filled only by the DATAREQUEST reply; this is the list handed to adapter, which is refreshed
	 * after each batch.
	 */
	private LinkedList<ToolPrescItem> items;  //药方推荐列表
	/**
	 * Category names in server order; the first nine go to mTopGrid and the rest to mBottomGrid.
	 */
	private ArrayList<String> tagItems;		  //药方分类标签
	private BaseAdapter adapter;			 //药方结果列表
	private ObjectAnimator mDropDownAnim;
	private ObjectAnimator mDropUpAnim;
	/**
	 * True while either drop animation runs; onClick ignores drop taps then, so an expand and a
	 * collapse cannot overlap.
	 */
	private boolean isAniming;
	private View mBack;
	/**
	 * Toggle for the bottom grid; its selected state records whether the grid is expanded. It is
	 * set true when the drop-down animation ends and false when the drop-up one ends, and it is
	 * made visible only when there are more than nine tags.
	 */
	private View mDrop;
	private GridView mTopGrid;
	private GridView mBottomGrid;
	private ListView mDataList;
	
	private BaseAdapter topAdapter;
	/**
	 * Stays null unless more than nine tags arrive, which is why the bottom grid's click handler
	 * checks it.
	 */
	private BaseAdapter bottomAdapter;
	
	private AsyncNetWorkTask dataTask;
	private AsyncNetWorkTask tagTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_presc);
        init();
    }
    
    @Override
    protected void init(){
    	super.init();
    	mBack = findViewById(R.id.back);
    	mBack.setOnClickListener(this);
    	
    	
    	mDrop = findViewById(R.id.drop);
    	mDrop.setOnClickListener(this);
    	
    	tagItems = new ArrayList<String>();
    	mTopGrid = (GridView)findViewById(R.id.patent_type_top);
    	
    	mBottomGrid = (GridView)findViewById(R.id.patent_type_bottom);
    	
    	mTopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The bound check skips taps on cells beyond the adapter's items; the cell's item
				// is the category string passed to gotoList.
				if(null != topAdapter && position < topAdapter.getCount()){
					MobClickAgentUtil.onEvent(getApplicationContext(), "presc_entry_type");
					 String query = (String)mTopGrid.getAdapter().getItem(position);
					 gotoList(query);
				}
			}
    		
    	});
    	
    	mBottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(null != bottomAdapter && position < bottomAdapter.getCount()){
					MobClickAgentUtil.onEvent(getApplicationContext(), "presc_entry_type");
					String query = (String)mBottomGrid.getAdapter().getItem(position);
					gotoList(query);
				}
			}
    		
    	});
    	
    	// Expands the bottom grid by scaling its height from 0 to 1 over 200 ms.
    	mDropDownAnim = ObjectAnimator.ofFloat(mBottomGrid, "scaleY", 0.f, 1.f);
    	mDropDownAnim.setDuration(200);
    	mDropDownAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            	mBottomGrid.setVisibility(View.VISIBLE);
            	// A pivot of 0 anchors the top edge, so the grid grows downward.
            	mBottomGrid.setPivotY(0);
            	isAniming = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            	isAniming = false;
            	mDrop.setSelected(true);
            	mBottomGrid.setPivotY(0.5f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            	isAniming = false;
            	// A cancelled expand hides the grid again and leaves mDrop unselected, so the next
            	// tap tries the expand again.
            	mBottomGrid.setVisibility(View.GONE);
            	mBottomGrid.setPivotY(0.5f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            	isAniming = true;
            }
        });
    	
    	// Collapses the grid by scaling its height from 1 to 0; only a normal end hides it and
    	// deselects mDrop.
    	mDropUpAnim = ObjectAnimator.ofFloat(mBottomGrid, "scaleY",  1.f, 0.f);
    	mDropUpAnim.setDuration(200);
    	mDropUpAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            	isAniming = true;
            	mBottomGrid.setPivotY(1.f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            	isAniming = false;
            	mBottomGrid.setVisibility(View.GONE);
            	mDrop.setSelected(false);
            	mBottomGrid.setPivotY(0.5f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            	// A cancelled collapse leaves the grid visible and mDrop still selected, so the
            	// next tap tries to collapse again.
            	isAniming = false;
            	mBottomGrid.setPivotY(0.5f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            	isAniming = true;
            }
        });
    	
    	mDataList = (ListView)findViewById(R.id.presc_list);
    	items = new LinkedList<ToolPrescItem>();
    	adapter = new ToolPrescAdapter(items);
    	mDataList.setAdapter(adapter);
    	mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Rows map one to one onto items, and a row whose item has no id opens nothing.
				if(null != items && position < items.size()){
					MobClickAgentUtil.onEvent(getApplicationContext(), "presc_entry_item");
					String id = items.get(position).getId();
					if(null != id){
						// The detail URL carries the id as presc_id, e.g. id 42 adds &presc_id=42.
						String url = AppUtil.getHtmlUrl("/shifang/prescriptionDetail.php", "&presc_id=" + id);	  //处方的id
						 Intent intent = new Intent(ToolPrescEntryActivity.this, ToolbarWebViewActivity.class);
				         intent.putExtra("webview_open_url", url);
				         startActivity(intent);
					}
				}
			}
    	});
    	 loadTagData();
    	 loadData();
    }
    
    /**
     * Ignores a null query. Otherwise it opens the list screen with the tag as DETAIL_TAG and no
     * FROM extra, so that screen takes its by-tag path.
     */
    private void gotoList(String query){
		 if(null != query){
			Intent intent = new Intent(this, ToolPrescListActivity.class);
			intent.putExtra(ToolPrescListActivity.DETAIL_TAG, query);
			startActivity(intent);
		 }
	 }
	@Override
	protected void initParams(){
		suggOp = "zyb_presc_suggestion";
		mainType = MAINTYPE;  
		type = mainType;
		tag = "presc_tag";
		
	}
	private void loadTagData(){
		    // GET for the category tags; the reply comes back to onSuccess with TAGREQUEST.
		    tagTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("presc_tag", ""), false, AsyncNetWorkTask.GET, TAGREQUEST);
			tagTask.execute();
	}
	private void loadData(){
		String url = AppUtil.getTcmUrl("presc_recomm", "");
    	dataTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, DATAREQUEST);
	    dataTask.execute();

		// Logs a page view with the recommendation URL.
		UigsUtil.pbUigsPvLog("presc_tag", TAG, TAGNAME,url, null);
	}
	
 
	
	// 前9个分类放在上方网格，其余放在可展开的下方网格
	private void initTagGrid(){
		 // An empty tag list leaves both grids untouched. Example: 14 tags put indices 0–8 in the
		 // top grid and 9–13 in the bottom grid and show mDrop, while 9 or fewer all go to the top
		 // grid and bottomAdapter stays null.
		 if(tagItems.size() > 0){
			 if(tagItems.size() <= 9){
				 String[] items = new String[tagItems.size()];
				 tagItems.toArray(items);
				 topAdapter = new PatentTypeAdapter(items);
				 mTopGrid.setAdapter(topAdapter);
			 } else{
			     String[] items;
			     items = new String[9];
			     tagItems.subList(0, 9).toArray(items);
			     topAdapter = new PatentTypeAdapter(items);
			     mTopGrid.setAdapter(topAdapter);
			
			     items = new String[tagItems.size() - 9];
			     tagItems.subList(9, tagItems.size()).toArray(items);
			     bottomAdapter = new PatentTypeAdapter(items);
			     mBottomGrid.setAdapter(bottomAdapter);
			
			     mDrop.setVisibility(View.VISIBLE);
			 }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(tagTask != null){
			// Marks both requests stopped, since either may still be pending when the screen
			// closes.
			tagTask.setStopped(true);
		}
		if(dataTask != null){
			dataTask.setStopped(true);
		}
		System.gc();
	}
	@Override
	public void onClick(View v) {
		if(v == mBack){
			HashMap<String, String> map = new HashMap<String, String>();
    		map.put("page", "ToolPrescEntryActivity");
    		MobClickAgentUtil.onEvent(getApplicationContext(), "back", map);
			finish();
		}else if(v == mDrop){
			MobClickAgentUtil.onEvent(getApplicationContext(), "presc_entry_drop");
			// Taps during an animation are ignored. Otherwise the selected state picks the
			// direction: unselected expands and selected collapses.
			if(!isAniming){
			   if(!mDrop.isSelected()){
				   mDropDownAnim.start();
			   }else{
				   mDropUpAnim.start();
			   }
			}
		}
	}
	
	@Override
    public void onSuccess(Object responseObj, String origin, int requestCode) {
        if (null != responseObj) {
        	// Code 0 is handed to the superclass unchanged.
        	if(requestCode == 0){    ///调用父类
        		super.onSuccess(responseObj, origin, requestCode);
        	}else if(requestCode == TAGREQUEST){
        	  {  		
        	    JsonObject response = (JsonObject)responseObj;
    			String code = DefaultGsonUtil.getAsString(response, "code", null);  //服务器返回值
    			
    			if("ok".equals(code)){
    				JsonObject jsonObj = DefaultGsonUtil.getAsJsonObject(response, "content", null);
    				if(null != jsonObj){
    					JsonArray tags = DefaultGsonUtil.getAsJsonArray(jsonObj, "secondClass", null);
    					if(null != tags){
    						// Each element of content.secondClass is read as a string and
    						// appended, then the grids are rebuilt from the whole list.
    						for(JsonElement tag : tags){
    							tagItems.add(tag.getAsString());
    						}
    						initTagGrid();
    					}
    				}
    			} 
        	 }
         }else if(requestCode == DATAREQUEST){
        	   JsonObject response = (JsonObject)responseObj;
    			String code = DefaultGsonUtil.getAsString(response, "code", null);  //服务器返回值
    			
    			if("ok".equals(code)){
    				JsonObject jsonObj = DefaultGsonUtil.getAsJsonObject(response, "content", null);
    				if(null != jsonObj){
    					JsonArray prescs = DefaultGsonUtil.getAsJsonArray(jsonObj, "presc", null);
    					if(null != prescs){
    						for(JsonElement presc : prescs){
    							jsonObj = presc.getAsJsonObject();
    							String id = DefaultGsonUtil.getAsString(jsonObj, "id", null);
        	    	            String name = DefaultGsonUtil.getAsString(jsonObj, "name", "");
        	    	            String function = DefaultGsonUtil.getAsString(jsonObj, "function", "");
        	    	            
        	    	            // Entries without an id are skipped, and name and function fall
        	    	            // back to empty strings.
        	    	            if(null != id){
        		    	        	ToolPrescItem item = new ToolPrescItem(id, name, function, true);
            			            this.items.add(item);
        	    	            }
    						}
    						// One refresh after the whole batch has been appended.
    						adapter.notifyDataSetChanged();
    					}
    				}
    			} 
         }
        }
	}
}
