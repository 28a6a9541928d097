/*
 * Shows a grid of weekly issues that is loaded from the server 20 at a time. init builds the list
 * and adapter, wires the click and scroll listeners, and requests the first page. loadData sets
 * isLoading and starts a network task that calls back into this activity; onSuccess appends the
 * parsed items, advances start and refreshes the grid. The scroll listener stores the visible
 * range in onScroll and requests the next page when scrolling settles with the last item in view
 * and no request pending. Tapping an item opens that issue's web page and starts the media
 * service.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.WeeklyAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.WeeklyItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;

public class ToolWeeklyListActivity extends CommonActivity implements ResponseCallBack,
        View.OnClickListener {
    private GridView mWeeklyGrid;
    private View mBack;

    private ArrayList<WeeklyItem> weeklyItems;
    private WeeklyAdapter adapter;
    /**
     * Written by onScroll and read in onScrollStateChanged, which does not receive the visible
     * range itself.
     */
    private int firstVisibleItem, visibleItemCount;

    /**
     * The offset sent as the start parameter. It rises once per element received, even for
     * elements skipped for lacking an id. For example, a page of 20 elements with 2 missing ids
     * adds 18 items but moves start to 20.
     */
    private int start;
    /**
     * Set by loadData and cleared by onSuccess or onFailure, so the scroll listener never starts a
     * second request while one is pending. onSuccess clears it even when the reply is empty or not
     * ok.
     */
    private boolean isLoading;
    private AsyncNetWorkTask task;
    public static final String TAGNAME = "周刊列表页";
    public static final String TAG = "ToolWeeklyListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_list);
        init();
    }

    private void init() {
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mWeeklyGrid = (GridView) findViewById(R.id.weekly_list);

        weeklyItems = new ArrayList<>();
        adapter = new WeeklyAdapter(weeklyItems);
        mWeeklyGrid.setAdapter(adapter);
        mWeeklyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions inside weeklyItems open an issue; any other position is ignored.
                if (position < weeklyItems.size()) {
                    WeeklyItem weeklyItem = weeklyItems.get(position);
                    String id_weekly = weeklyItem.getId();
                    Intent intent = new Intent(ToolWeeklyListActivity.this, ToolbarWebViewActivity.class);
                    // The page URL carries the issue id and l=1 or l=0, depending on
                    // AppConfig.LOGIN.
                    intent.putExtra("webview_open_url",
                            AppUtil.getHtmlUrl("/zhongyibang/weekly",
                                    "&id=" + id_weekly + "&l="
                                            + (AppConfig.LOGIN ? "1" : "0")));
                    startActivity(intent);
                    Intent mediaServiceIntent = new Intent(ToolWeeklyListActivity.this, MediaPlayService.class);
                    mediaServiceIntent.putExtra("type", MediaPlayService.FROM_WEEKLY);
                    startService(mediaServiceIntent);
                    UigsUtil.pbUigsClickLog("weekly_tag", TAG, TAGNAME, "weekly_list", "周刊推荐列表", weeklyItem.getId(), position, weeklyItem.getId(), "", null);
                    MobClickAgentUtil.onEvent(getApplicationContext(), "weekly_list_item");
                }
            }
        });

        mWeeklyGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page once scrolling stops with the last item visible
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (weeklyItems.size() > 0) {
                        int last = weeklyItems.size() - 1;
                        // This is the index of the last visible cell. For example, first 12 and
                        // count 8 give 19, which matches last when the list holds 20 items, so the
                        // next page loads.
                        int position = firstVisibleItem + visibleItemCount - 1;
                        if (last == position && !isLoading) {
                            loadData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ToolWeeklyListActivity.this.firstVisibleItem = firstVisibleItem;
                ToolWeeklyListActivity.this.visibleItemCount = visibleItemCount;
            }
        });

        // The first page is requested with start still at 0.
        loadData();
    }

    private void loadData() {
        isLoading = true;
        // Each call replaces task, so onDestroy can reach only the most recent request.
        task = new AsyncNetWorkTask(
                new MedicalRecordResponseCallback(this),
                AppUtil.getTcmUrl("zyb_weekly_list&start=" + start + "&num=20", ""));
        task.execute();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        isLoading = false;
        if (null != data) {
            // The cast assumes the callback delivers a parsed JsonObject.
            JsonObject jSon = (JsonObject) data;
            String code = DefaultGsonUtil.getAsString(jSon, "code", null);
            if ("ok".equals(code)) {
                JsonArray array = DefaultGsonUtil.getAsJsonArray(jSon, "content", null);
                if (array.size() > 0) {
                    for (JsonElement element : array) {
                        JsonObject obj = element.getAsJsonObject();
                        int id = DefaultGsonUtil.getAsInt(obj, "id", -1);
                        long date = DefaultGsonUtil.getAsLong(obj, "pub_time", 0L);
                        int no = DefaultGsonUtil.getAsInt(obj, "no", 0);
                        String img = DefaultGsonUtil.getAsString(obj, "img", "");
                        // Elements without an id fall back to -1 and are not added, but start
                        // still counts them below.
                        if (id != -1) {
                            WeeklyItem weeklyItem = new WeeklyItem(String.valueOf(id), date, img, no, id);
                            weeklyItems.add(weeklyItem);
                        }
                        start++;
                    }
                    // The adapter is refreshed once per page, not once per item.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        isLoading = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the latest request as stopped. task is non-null here whenever init has run,
        // because init calls loadData.
        if (task != null) task.setStopped(true);
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below, so the analytics helper sees each visible period of
        // the page.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
