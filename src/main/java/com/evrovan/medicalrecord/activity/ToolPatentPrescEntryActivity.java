/*
 * Entry screen for patent prescriptions: a list of popular items loaded once, two grids of type
 * names, and the suggestion search inherited from ToolSearchWithSuggActivity and configured
 * through initParams. Tapping a list row opens its detail page in ToolbarWebViewActivity, and
 * tapping a type in either grid opens ToolPatentPrescListActivity with that type as an extra. The
 * second grid expands and collapses through two scaleY animations toggled by mDrop, with isAniming
 * blocking taps while one runs. Responses to the parent's suggestion requests and to this screen's
 * list request both arrive in onSuccess, which routes them by request code.
 */
package com.evrovan.medicalrecord.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.HashMap;
import java.util.LinkedList;

public class ToolPatentPrescEntryActivity extends ToolSearchWithSuggActivity implements ResponseCallBack, View.OnClickListener {

	public static final String TAG = "ToolPatentPrescEntryActivity";
	
	public static final String TAGNAME = "中成药首页";
	private static final String MAINTYPE = "中成药";

	/**
	 * Request code sent with the list request so onSuccess can tell its response apart from the
	 * parent's, which arrives with code 0.
	 */
	private static final int PATENT_PRESC_LIST_REQUEST = 0x01;	
	
	/**
	 * TOPTYPES fill the always-shown grid and BOTTOMTYPES the collapsible one; both grids open the
	 * same list screen, passing the tapped entry as the type extra.
	 */
	private static final String[] TOPTYPES = {
		"解表", "清热", "泻下", "祛风湿", "化湿", "利湿", "温里", "活血化瘀", "行气"
	};
	private static final String[] BOTTOMTYPES = {
		"消食", "止咳平喘", "止血", "化痰", "安神", "平肝潜阳", "开窍", "补虚", "收涩", "息风止痉", "杀虫", "去腐敛疮"
	};
	
	private View mBack;
	private View mDrop;
	private ListView mPatentPrescs;
	private GridView mTopGrid, mBottomGrid;
	private ToolPrescAdapter mToolPrescAdapter;
	private AsyncNetWorkTask task;
	
	private ObjectAnimator mDropDownAnim, mDropUpAnim;
	/**
	 * Set while either animation runs and cleared when it ends or is cancelled; onClick ignores
	 * mDrop taps while it is set, so a tap mid-animation cannot start the opposite one.
	 */
	private boolean isAniming;
	
	private LinkedList<ToolPrescItem> toolPrescItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patent_presc_entry);
		
		init();
	}

	@Override
	protected void initParams() {
		// Sets the fields inherited from ToolSearchWithSuggActivity that configure its suggestion
		// search for this screen.
		suggOp = "ya_patent_presc";
		mainType = MAINTYPE;
		type = mainType;
		tag = "patent_tag";
	}
	
	@Override
	protected void init() {
		super.init();
		
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mPatentPrescs = (ListView) findViewById(R.id.patent_presc_list);
		toolPrescItems = new LinkedList<ToolPrescItem>();
		mToolPrescAdapter = new ToolPrescAdapter(toolPrescItems);
		mPatentPrescs.setAdapter(mToolPrescAdapter);
		mPatentPrescs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The bounds check keeps a tap from reading past the list; onSuccess adds only
				// rows whose id was present.
				if (toolPrescItems != null && position < toolPrescItems.size()) {
					MobClickAgentUtil.onEvent(getApplicationContext(), "patent_presc_entry_item");
					String prescId = toolPrescItems.get(position).getId();
					if (prescId != null) {
						String url = AppUtil.getHtmlUrl("/zhongyibang/yian/patent_presc_detail/", "&id=" + prescId);
						Intent intent = new Intent(ToolPatentPrescEntryActivity.this, ToolbarWebViewActivity.class);
						intent.putExtra("webview_open_url", url);
						startActivity(intent);
						UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "patent_list", "热门中成药", prescId, position, toolPrescItems.get(position).getTitle(), url, null);
					}
				}
			}
		});
		
		mDrop = findViewById(R.id.drop);
		mDrop.setOnClickListener(this);
		
		mTopGrid = (GridView) findViewById(R.id.patent_type_top);
		mTopGrid.setAdapter(new PatentTypeAdapter(TOPTYPES));
		mTopGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions past the array end are ignored, so a tap cannot index outside
				// TOPTYPES.
				if (position < TOPTYPES.length) {
					MobClickAgentUtil.onEvent(getApplicationContext(), "patent_patent_presc_type");
					String send = TOPTYPES[position];
					Intent intent = new Intent(ToolPatentPrescEntryActivity.this, ToolPatentPrescListActivity.class);
					intent.putExtra("type", send);
					startActivity(intent);
					UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "patent_type", "中成药类别", "", position, send, "ToolPatentPrescListActivity", null);
				}
			}
		});
		
		mBottomGrid = (GridView) findViewById(R.id.patent_type_bottom);
		mBottomGrid.setAdapter(new PatentTypeAdapter(BOTTOMTYPES));
		mBottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < BOTTOMTYPES.length) {
					MobClickAgentUtil.onEvent(getApplicationContext(), "patent_patent_presc_type");
					String send = BOTTOMTYPES[position];
					Intent intent = new Intent(ToolPatentPrescEntryActivity.this, ToolPatentPrescListActivity.class);
					intent.putExtra("type", send);
					startActivity(intent);
					UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "patent_type", "中成药类别", "", position, send, "ToolPatentPrescListActivity", null);
				}
			}
		});
		
		// Expand/collapse animations for the bottom type grid
		mDropDownAnim = ObjectAnimator.ofFloat(mBottomGrid, "scaleY", 0.0f, 1.0f);
		mDropDownAnim.setDuration(200);
		mDropDownAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				// The grid is made visible only as the expansion starts, and the pivot at its top
				// edge makes the 0 to 1 scaleY growth unfold downward.
				mBottomGrid.setVisibility(View.VISIBLE);
				isAniming = true;
				mBottomGrid.setPivotY(0.0f);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				isAniming = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				isAniming = false;
				// mDrop's selected state records that the grid is open; it is set only once the
				// expansion finishes, so the next tap in onClick collapses it.
				mDrop.setSelected(true);
				mBottomGrid.setPivotY(0.5f);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled expansion hides the grid again and leaves mDrop unselected, so the
				// next tap retries the expansion.
				isAniming = false;
				mBottomGrid.setVisibility(View.GONE);
				mBottomGrid.setPivotY(0.5f);
			}
		});
		
		mDropUpAnim = ObjectAnimator.ofFloat(mBottomGrid, "scaleY", 1.0f, 0.0f);
		mDropUpAnim.setDuration(200);
		mDropUpAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				isAniming = true;
				mBottomGrid.setPivotY(1.0f);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				isAniming = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// After collapsing, the grid is hidden and mDrop cleared so the next tap expands
				// it; a cancelled collapse leaves both as they were, so the next tap collapses
				// again.
				isAniming = false;
				mBottomGrid.setVisibility(View.GONE);
				mDrop.setSelected(false);
				mBottomGrid.setPivotY(0.5f);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				isAniming = false;
				mBottomGrid.setPivotY(0.5f);
			}
		});
		
		loadData();
	}

	private void loadData() {
		// Fetches a single fixed page of 20 from offset 0; this screen never requests further
		// pages.
		final String url = AppUtil.getTcmUrl("zyb_patent_presc_homepage", "&start=0&num=20");
		task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, PATENT_PRESC_LIST_REQUEST);
		task.execute();
		UigsUtil.pbUigsPvLog("patent_tag", TAG, TAGNAME, url, null);
	}

	@Override
	public void onSuccess(Object result, String url, int requestCode) {
		if(result != null) {
			// The cast happens before dispatching on request code, so both branches, including the
			// parent's, receive the response as a JsonObject.
			JsonObject json = (JsonObject)result;
			// Request code 0 is the suggestion request handled by the parent class
			if (requestCode == 0) {
				super.onSuccess(result, url, requestCode);
			} else if (requestCode == PATENT_PRESC_LIST_REQUEST) {
				String code = DefaultGsonUtil.getAsString(json, "code", null);
				if ("ok".equals(code)) {
					JsonArray array = DefaultGsonUtil.getAsJsonArray(json, "content", null);
					if (array != null) {
						for (JsonElement element : array) {
							json = element.getAsJsonObject();
							String id = DefaultGsonUtil.getAsString(json, "id", null);
							String name = DefaultGsonUtil.getAsString(json, "name", "");
							String function = DefaultGsonUtil.getAsString(json, "function", "");
							if (id != null) {
								// Literal <br> markers are stripped from the function text before
								// it is stored in the row.
								function = function.replace("<br>", "");
								ToolPrescItem toolPrescItem = new ToolPrescItem(id, name, function);
								toolPrescItems.add(toolPrescItem);
							}
						}
					}
					// Runs whenever code is ok, even when there is no content array, in which case
					// the list is unchanged.
					mToolPrescAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable result, String url, int requestCode) {
		
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("page", TAG);
			MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
			UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "back", "返回", "", "", null);
			finish();
		} else if (v == mDrop) {
			MobClickAgentUtil.onEvent(getApplicationContext(), "patent_presc_entry_drop");
			// A tap during an animation is still logged as an event but changes nothing; otherwise
			// mDrop's selected state decides between expanding and collapsing.
			if (!isAniming) {
				if (!mDrop.isSelected()) {
					mDropDownAnim.start();
				} else {
					mDropUpAnim.start();
				}
				UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "drop", "下拉", "", "", null);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (task != null) {
			// Flags the list request stopped when the screen is destroyed.
			task.setStopped(true);
		}
		System.gc();
	}
}
