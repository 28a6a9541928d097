/*
 * Shows a paged list of herbs from the zyb_search_herb endpoint, filtered by the
 * HerbQueryPredications object it lazily fetches from the host activity and shares with it. init
 * wires the list, its click and scroll listeners, then makes the first loadData call. Each
 * successful response appends items and advances start, and when scrolling settles with the last
 * row visible the next page of 20 is requested. doSiftHerbShow and the sift-delete click both call
 * refreshData before loadData, so a changed filter restarts from offset zero with an empty list.
 * Only one network task is referenced at a time; the previous one is marked stopped before it is
 * replaced, and again on destroy.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolHerbEntryActivity;
import com.evrovan.medicalrecord.adapter.HerbEntryAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.HerbEntryItem;
import com.evrovan.medicalrecord.model.HerbQueryPredications;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

public class HerbEntryListFragment extends Fragment implements View.OnClickListener, ResponseCallBack {
    public final static String TAG = "HerbEntryListFragment";
    public final static String TAGNAME = "药材";

    private final static int HERBENTRYLISTREQUEST = 0;
    private AsyncNetWorkTask task;
    /**
     * Offset sent as the start parameter. It counts every element of each response's content
     * array, including those dropped for missing fields. So it follows server rows, not list size:
     * 20 elements with 2 lacking a name grow the list by 18 but move start by 20.
     */
    private int start = 0;
    private ToolHerbEntryActivity mParentActivity;

    private View mSiftContainer;
    private TextView mSiftKeys;
    private ImageView mSiftDelete;

    private ListView mHerbEntryList;
    private ArrayList<HerbEntryItem> herbEntryItems;
    private HerbEntryAdapter herbEntryAdapter;
    private HerbQueryPredications herbQueryPredications;
    /**
     * Cached by onScroll so that onScrollStateChanged, which gets no positions, can tell whether
     * the last row is on screen.
     */
    private int firstVisibleItem;
    private int visibleItemCount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(task != null) {
            task.setStopped(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a ToolHerbEntryActivity.
        mParentActivity = (ToolHerbEntryActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_herb_entry_list, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        firstVisibleItem = 0;
        visibleItemCount = 0;
        mSiftContainer = view.findViewById(R.id.sift_container);
        mSiftKeys = (TextView) view.findViewById(R.id.sift_keys);
        mSiftDelete = (ImageView) view.findViewById(R.id.sift_delete_icon);
        mSiftDelete.setOnClickListener(this);

        mHerbEntryList = (ListView) view.findViewById(R.id.herb_entry_list);
        herbEntryItems = new ArrayList<HerbEntryItem>();
        herbEntryAdapter = new HerbEntryAdapter(herbEntryItems);
        mHerbEntryList.setAdapter(herbEntryAdapter);
        mHerbEntryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check, because the list can be cleared by refreshData while a click is
                // pending; items without an id open nothing.
                if(herbEntryItems != null && position < herbEntryItems.size() && mParentActivity != null) {
                    String herbId = herbEntryItems.get(position).getHerbId();
                    if(herbId != null) {
                        // Opens the herb's detail page in a web view activity, passing the URL as
                        // the webview_open_url extra, and logs the click with its position.
                        String url = AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id="+ herbId);
                        Intent intent = new Intent(mParentActivity, ToolbarWebViewActivity.class);
                        intent.putExtra("webview_open_url", url);
                        mParentActivity.startActivity(intent);
                        UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME, "herb_list",
                                "药材列表", herbId, position, "", url, null);
                    }
                }
            }
        });
        mHerbEntryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if(herbEntryItems.size() > 0) {
                        // load the next page once the last item is visible
                        int lastIndex = herbEntryItems.size() - 1;
                        // Example: firstVisibleItem 15 and visibleItemCount 6 give a last visible
                        // index of 20; with 21 items lastIndex is also 20, so a page is loaded.
                        // Any further rows on screen make the two indexes differ, and nothing is
                        // requested.
                        int lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
                        if (lastIndex == lastVisibleIndex) {
                            loadData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItems, int totalItems) {
                firstVisibleItem = firstItem;
                visibleItemCount = visibleItems;
            }
        });
        loadData();
    }

    /**
     * Empties the shared item list, resets the offset and redraws, so the next loadData fetches
     * page one. It does nothing before init has created the list and adapter.
     */
    private void refreshData() {
        if(herbEntryItems != null && herbEntryAdapter != null) {
            herbEntryItems.clear();
            start = 0;
            herbEntryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if(mParentActivity != null && v == mSiftDelete) {
            mSiftContainer.setVisibility(View.GONE);
            mSiftKeys.setText("");
            if(herbQueryPredications == null) {
                herbQueryPredications = mParentActivity.getHerbQueryPredications();
            }
            // Clears the shared predicates, then has the activity reset its filter UI, and reloads
            // from offset zero with no filter.
            herbQueryPredications.refresh();
            mParentActivity.refreshSift();
            refreshData();
            loadData();
            UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "siftDelete", "删除筛选项", "", "", null);
        }
    }

    /**
     * Reloads from offset zero using the current predicates. The summary bar is shown only when
     * getSiftQueryStr returns a non-empty string; otherwise it is hidden and its text cleared.
     */
    public void doSiftHerbShow() {
        if(mParentActivity != null) {
            if(herbQueryPredications == null) {
                herbQueryPredications = mParentActivity.getHerbQueryPredications();
            }
            refreshData();
            String str = herbQueryPredications.getSiftQueryStr();
            if (str != null && !"".equals(str)) {
                mSiftContainer.setVisibility(View.VISIBLE);
                mSiftKeys.setText(str);
            } else {
                mSiftContainer.setVisibility(View.GONE);
                mSiftKeys.setText("");
            }
            loadData();
        }
    }

    @Override
    public void onSuccess(Object result, String url, int requestCode) {
        JsonObject json;
        if(result != null) {
            if(requestCode == HERBENTRYLISTREQUEST) {
                try {
                    json = (JsonObject) result;
                    String code = DefaultGsonUtil.getAsString(json, "code", null);
                    if ("ok".equals(code)) {
                        JsonArray contentArray = DefaultGsonUtil.getAsJsonArray(json, "content", null);
                        if (contentArray != null) {
                            for (JsonElement content : contentArray) {
                                json = content.getAsJsonObject();
                                String herbId = DefaultGsonUtil.getAsString(json, "herb_id", null);
                                String name = DefaultGsonUtil.getAsString(json, "name", null);
                                String pinyi = DefaultGsonUtil.getAsString(json, "name_tone_py", null);
                                String imgUrl = DefaultGsonUtil.getAsString(json, "img", "");

                                // Entries lacking herb_id, name or name_tone_py are skipped; a
                                // missing img defaults to "".
                                if (herbId != null && name != null && pinyi != null && imgUrl != null) {
                                    herbEntryItems.add(new HerbEntryItem(herbId, imgUrl, name, pinyi));
                                }
                                start++;
                            }
                        }
                        herbEntryAdapter.notifyDataSetChanged();
                    }
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String content, int requestCode) {

    }

    private void loadData() {
        if(task != null) {
            task.setStopped(true);
        }
        // Falls back to "{}" when the fragment is not attached. Otherwise the predicates are
        // serialised to JSON.
        String para = "{}";
        if(mParentActivity != null) {
            if (herbQueryPredications == null) {
                herbQueryPredications = mParentActivity.getHerbQueryPredications();
            }
            para = AppUtil.toJson(herbQueryPredications);
        }
        try {
            // If URL encoding throws, the query is sent empty rather than aborting the request.
            para = URLEncoder.encode(para, "utf-8");
        } catch (Throwable th) {
            th.printStackTrace();
            para = "";
        }
        // The page size is fixed at 20 and the offset comes from start, so calls must follow
        // refreshData to restart from the top.
        String url = AppUtil.getTcmUrl("zyb_search_herb", "&query="+para+"&start="+start+"&num=20");

        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, HERBENTRYLISTREQUEST);
        task.execute();
        UigsUtil.pbUigsPvLog("herb_tag", TAG, TAGNAME, url, null);
    }
}
