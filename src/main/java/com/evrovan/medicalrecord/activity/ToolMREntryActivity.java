/*
 * Shows a paged list of case entries filtered by one tag from SELECT_TAGS, which the user picks in
 * a drop-down list shown over a mask. init wires the views and requests the first page. loadData
 * builds a request from currentIndex and the offset start, and the network task reports back
 * through MedicalRecordResponseCallback into onSuccess, which appends rows to items and advances
 * start. A scroll listener asks for the next page when the list comes to rest on its last row, and
 * choosing a different tag clears items and resets start before reloading; tapping a row opens its
 * detail page in ToolbarWebViewActivity.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.MREntrySelectAdapter;
import com.evrovan.medicalrecord.adapter.ToolMREntryAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.ToolMREntryItem;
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

public class ToolMREntryActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {

	public static final String TAG = "ToolMREntryActivity";
	
	public static final String TAGNAME = "医案";
	private static final String MAINTYPE = "名家医案";

	/**
	 * Index 0 is the unfiltered choice: loadData sends an empty tag for it and URL-encodes the
	 * entry text for every other index.
	 */
	private static final String[] SELECT_TAGS = {
		"全部朝代", "汉", "明", "清", "近代", "当代"
	};
	
	private Handler handler;
	
	private View mBack, mSearch;
	private TextView mSubTitle;
	private LinearLayout mSubTitleContainer;
	private ListView mSelectList, mContentList;
	
	private MREntrySelectAdapter adapter;
	private ToolMREntryAdapter mrEntryAdapter;
	private ArrayList<ToolMREntryItem> items;
	/**
	 * currentIndex is the selected position in SELECT_TAGS; start is the server offset of the next
	 * page, advanced by one for each element a response returns.
	 */
	private int currentIndex, start;
	/**
	 * Last values reported by onScroll, kept so onScrollStateChanged can tell whether the last row
	 * is on screen once scrolling stops.
	 */
	private int firstVisibleItem, visibleItemCount;
	
	private View mask;
	
	private AsyncNetWorkTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mr_list);
		
		init();
	}

	private void init() {
		handler = new Handler();
		
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mSearch = findViewById(R.id.search);
		mSearch.setOnClickListener(this);
		
		mSubTitleContainer = (LinearLayout) findViewById(R.id.sub_title_container);
		mSubTitleContainer.setOnClickListener(this);
		
		mSubTitle = (TextView) findViewById(R.id.sub_title);
		mSubTitle.setText(SELECT_TAGS[0]);
		currentIndex = 0;
		start = 0;
		firstVisibleItem = 0;
		visibleItemCount = 0;
		
		mSelectList = (ListView) findViewById(R.id.select_list);
		adapter = new MREntrySelectAdapter(SELECT_TAGS);
		mSelectList.setAdapter(adapter);
		mSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < SELECT_TAGS.length) {
					// Picking the tag already shown only closes the list; a new tag empties items
					// and resets start so the reload begins at offset 0 instead of appending
					// another tag's rows to the old ones.
					if (position != currentIndex) {
						mSubTitle.setText(SELECT_TAGS[position]);
						currentIndex = position;
						start = 0;
						items.clear();
						mrEntryAdapter.notifyDataSetChanged();
						loadData();
					}
					dismissSelect();
				}
			}
		});
		
		mask = findViewById(R.id.mask);
		mask.setOnClickListener(this);
		
		mContentList = (ListView) findViewById(R.id.select_content);
		items = new ArrayList<ToolMREntryItem>();
		mrEntryAdapter = new ToolMREntryAdapter(items);
		mContentList.setAdapter(mrEntryAdapter);
		mContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The bounds check keeps a tap from reading past items; onSuccess adds only rows
				// whose case_id was present.
				if (items != null && position < items.size()) {
					String caseId = items.get(position).getId();
					if (caseId != null) {
						String url = AppUtil.getHtmlUrl("/zhongyibang/yian/case_detail/", "&id=" + caseId);
						Intent intent = new Intent(ToolMREntryActivity.this, ToolbarWebViewActivity.class);
						intent.putExtra("webview_open_url", url);
						startActivity(intent);
						UigsUtil.pbUigsClickLog("case_tag", TAG, TAGNAME, "caseList", "医案列表", caseId, position, items.get(position).getTitle(), url, null);
					}
				}				
			}
		});
		mContentList.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Load the next page once scrolling stops with the last item visible
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (items.size() > 0) {
						int lastIndex = items.size() - 1;
						// Example: with 20 items, first visible row 14 and 6 rows on screen,
						// lastVisibleItem is 19, which equals lastIndex 19, so the next page is
						// requested.
						int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
						if (lastIndex == lastVisibleItem) {
							loadData();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int first, int visibleCount, int total) {
				firstVisibleItem = first;
				visibleItemCount = visibleCount;
			}
		});
		
		loadData();
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("page", TAG);
			MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
			finish();
			UigsUtil.pbUigsClickLog("case_tag", TAG, TAGNAME, "back", "返回", "", "", null);
		} else if (v == mSubTitleContainer) {
			// The container's selected state mirrors whether the list is open, since showSelect
			// sets it and dismissSelect clears it, so the same tap opens or closes the list.
			if (!v.isSelected()) {
				MobClickAgentUtil.onEvent(getApplicationContext(), "mr_entry_select");
				showSelect();
			} else {
				MobClickAgentUtil.onEvent(getApplicationContext(), "mr_entry_unselect");
				dismissSelect();
			}
			UigsUtil.pbUigsClickLog("case_tag", TAG, TAGNAME, "subSift", "筛选", "", "", null);
		} else if (v == mSearch) {
			MobClickAgentUtil.onEvent(getApplicationContext(), "mr_entry_sugg");
			Intent intent = new Intent(this, SuggSearchActivity.class);
			intent.putExtra("main_type", MAINTYPE);
			intent.putExtra("type", MAINTYPE);
			intent.putExtra("suggQuery", "");
			intent.putExtra("tag", "case_tag");
			startActivity(intent);
			UigsUtil.pbUigsClickLog("case_tag", TAG, TAGNAME, "search", "搜索", "", "SuggSearchActivity", null);
		} else if (v == mask) {
			dismissSelect();
		}
	}
	
	private void showSelect() {
		mSelectList.setVisibility(View.VISIBLE);
		mask.setVisibility(View.VISIBLE);
		mSubTitleContainer.setSelected(true);
		// The highlight is applied 50 ms later because the list has just been made visible and its
		// child views may not exist yet; getChildAt counts on-screen children, and the null check
		// skips the highlight when that child is absent.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mSelectList.getChildAt(currentIndex) != null)
					mSelectList.getChildAt(currentIndex).setSelected(true);			
			}
		}, 50);
	}
	
	private void dismissSelect() {
		mSelectList.setVisibility(View.GONE);
		mask.setVisibility(View.GONE);
		mSubTitleContainer.setSelected(false);
	}

	private void loadData() {
		// The field holds only the newest task, so the earlier one is flagged stopped before it is
		// replaced, both on a tag change and on a repeat page request.
		if (task != null) {
			task.setStopped(true);
		}
		String send = "";
		if (currentIndex > 0 && currentIndex < SELECT_TAGS.length) {
			try {
				send = URLEncoder.encode(SELECT_TAGS[currentIndex], "utf-8");				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Pages are 20 entries: the first request for a tag uses start=0, and after a full page of
		// 20 elements the next uses start=20.
		final String url = AppUtil.getTcmUrl("zyb_case_list", "&tag=" + send + "&start=" + start + "&num=20");
		task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url);
		task.execute();
		UigsUtil.pbUigsPvLog("case_tag", TAG, TAGNAME, url, null);
	}
	
	@Override
	public void onSuccess(Object result, String url, int requestCode) {
		if(result != null) {
			JsonObject json = (JsonObject)result;
			String code = DefaultGsonUtil.getAsString(json, "code", null);
			if ("ok".equals(code)) {
				JsonArray array = DefaultGsonUtil.getAsJsonArray(json, "content", null);
				if (array != null) {
					for (JsonElement element : array) {
						json = element.getAsJsonObject();
						String id = DefaultGsonUtil.getAsString(json, "case_id", null);
						String title = DefaultGsonUtil.getAsString(json, "title", "");
						String summary = DefaultGsonUtil.getAsString(json, "showing", "");
						String era = DefaultGsonUtil.getAsString(json, "era", "");
						// Elements without case_id are not shown, but start still counts them, so
						// the offset follows the server's positions rather than the number of rows
						// in items.
						if (id != null) {							
							ToolMREntryItem item = new ToolMREntryItem(id, title, summary, era);
							items.add(item);
						}
						start++;
					}
					// Redraws only when the response is ok and carries a content array; any other
					// response leaves both the list and start unchanged.
					mrEntryAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable result, String url, int requestCode) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flags the most recent request stopped when the screen is destroyed.
		if (task != null)
			task.setStopped(true);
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
}
