/*
 * Shows paged search results for one query in one of two modes, fixed by the "from" extra: case
 * lists for FROM_CASE, and herb lists by effect tag for any other value. The mode decides which
 * list and adapter exist, which endpoint loadData calls, how onSuccess parses each element and
 * which web page a click opens. start is the offset of the next request and grows as elements
 * arrive. When scrolling comes to rest on the last row, the next 20 are requested. Failures leave
 * the list unchanged.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.HerbEntryAdapter;
import com.evrovan.medicalrecord.adapter.ToolMREntryAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.HerbEntryItem;
import com.evrovan.medicalrecord.model.HerbQueryPredications;
import com.evrovan.medicalrecord.model.ToolMREntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Results of a suggestion that names a group rather than one page: from 1 (功效) lists the herbs
 * with that effect, from 2 (名家医案) the famous cases about that query. 20 rows a page; a row opens
 * its web page.
 */
public class ToolSearchResultActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {

    public static final String FROM = "from";
    public static final String QUERY = "query";
    public static final int FROM_EFFECT = 1;
    public static final int FROM_CASE = 2;

    /**
     * Read once in init; any value other than FROM_CASE runs herb mode.
     */
    private int from;
    private String query;
    private View mBack;
    private TextView mTitle;
    private ListView mResultList;
    private View mEmptyResult;

    /**
     * Only the list for the current mode is created; the other stays null, so every access is
     * guarded by a check on from.
     */
    private ArrayList<HerbEntryItem> herbItems;
    private ArrayList<ToolMREntryItem> caseItems;
    private android.widget.BaseAdapter adapter;

    private AsyncNetWorkTask task;
    /**
     * The offset of the next page. onSuccess adds one for every element received, including those
     * skipped for lacking an id, so the offset also advances past skipped elements.
     */
    private int start;
    /**
     * Last values from onScroll, used when scrolling stops to tell whether the last row is
     * visible.
     */
    private int firstVisibleItem, visibleItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_search_result);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        from = intent.getIntExtra(FROM, FROM_EFFECT);
        query = intent.getStringExtra(QUERY);
        // A missing query becomes empty, so the title and URLEncoder.encode, which cannot take
        // null, get a string.
        if (query == null) {
            query = "";
        }
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(query);
        mEmptyResult = findViewById(R.id.empty_result);

        mResultList = (ListView) findViewById(R.id.search_result_list);
        if (from == FROM_CASE) {
            caseItems = new ArrayList<ToolMREntryItem>();
            adapter = new ToolMREntryAdapter(caseItems);
        } else {
            herbItems = new ArrayList<HerbEntryItem>();
            adapter = new HerbEntryAdapter(herbItems);
        }
        mResultList.setAdapter(adapter);
        mResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on positions beyond the data are ignored.
                if (position >= adapter.getCount()) {
                    return;
                }
                String url;
                if (from == FROM_CASE) {
                    // Cases open the case detail page by case id; herbs open the herb page by
                    // herb_id.
                    url = AppUtil.getHtmlUrl("/zhongyibang/yian/case_detail/", "&id=" + caseItems.get(position).getId());
                } else {
                    url = AppUtil.getHtmlUrl("/shifang/herb.php", "&herb_id=" + herbItems.get(position).getHerbId());
                }
                Intent web = new Intent(ToolSearchResultActivity.this, ToolbarWebViewActivity.class);
                web.putExtra("webview_open_url", url);
                startActivity(web);
            }
        });
        mResultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads when scrolling stops on the last row.
                if (scrollState == SCROLL_STATE_IDLE && adapter.getCount() > 0
                        && adapter.getCount() - 1 == firstVisibleItem + visibleItemCount - 1) {
                    // For example, with 20 rows, first visible 14 and 6 visible: 14 + 6 - 1 = 19 =
                    // 20 - 1, so the next page loads.
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                // Only stored here; the load decision waits for the idle state so a fling does not
                // request on every frame.
                firstVisibleItem = first;
                visibleItemCount = visibleCount;
            }
        });
        // The first page loads with start at 0.
        loadData();
    }

    private void loadData() {
        if (task != null) {
            // The earlier task is flagged stopped before being replaced, so only the newest
            // request is tracked.
            task.setStopped(true);
        }
        String url;
        try {
            if (from == FROM_CASE) {
                // For example, start 40 sends &start=40&num=20, asking for the 20 items from
                // offset 40.
                url = AppUtil.getTcmUrl("zyb_case_list", "&query=" + URLEncoder.encode(query, "utf-8")
                        + "&start=" + start + "&num=20");
            } else {
                // Herb mode sends a JSON predicate object with the query as a tag, URL-encoded,
                // instead of the raw query.
                HerbQueryPredications predications = new HerbQueryPredications();
                predications.addTag(query);
                url = AppUtil.getTcmUrl("zyb_search_herb", "&query=" + URLEncoder.encode(AppUtil.toJson(predications), "utf-8")
                        + "&start=" + start + "&num=20");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url);
        task.execute();
    }

    @Override
    public void onSuccess(Object result, String url, int requestCode) {
        if (result == null) {
            return;
        }
        JsonObject json = (JsonObject) result;
        // Any code other than "ok" leaves both the list and the empty view untouched.
        if (!"ok".equals(DefaultGsonUtil.getAsString(json, "code", null))) {
            return;
        }
        // Without a content array the list is unchanged, but the empty view is still updated
        // below.
        JsonArray array = DefaultGsonUtil.getAsJsonArray(json, "content", null);
        if (array != null) {
            for (JsonElement element : array) {
                JsonObject obj = element.getAsJsonObject();
                if (from == FROM_CASE) {
                    String id = DefaultGsonUtil.getAsString(obj, "case_id", null);
                    // Elements without an id are skipped, since a row's click needs the id to
                    // build its URL.
                    if (id != null) {
                        caseItems.add(new ToolMREntryItem(id, DefaultGsonUtil.getAsString(obj, "title", ""),
                                DefaultGsonUtil.getAsString(obj, "showing", ""), DefaultGsonUtil.getAsString(obj, "era", "")));
                    }
                } else {
                    String id = DefaultGsonUtil.getAsString(obj, "herb_id", null);
                    if (id != null) {
                        herbItems.add(new HerbEntryItem(id, DefaultGsonUtil.getAsString(obj, "img", ""),
                                DefaultGsonUtil.getAsString(obj, "name", ""), DefaultGsonUtil.getAsString(obj, "name_tone_py", "")));
                    }
                }
                // Counts every element, kept or skipped.
                start++;
            }
            adapter.notifyDataSetChanged();
        }
        // The empty view shows only while nothing has loaded; an empty later page keeps the
        // existing rows visible.
        mEmptyResult.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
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
        // Any pending request is flagged stopped when the screen is destroyed.
        if (task != null) {
            task.setStopped(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobClickAgentUtil is told of resume here and of pause in onPause, keeping the two calls
        // paired.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
