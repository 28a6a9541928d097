/*
 * Shows a paged list of patent prescriptions, opened either with a type string or with a JSON
 * payload that carries a title and an id. init reads the intent, sets the title and builds the
 * ListView over toolPrescItems. It also wires item taps to a detail web page and wires scroll-stop
 * at the last row to loading the next page, then asks for the first page. loadData is guarded by
 * the loading flag and sends start with num=20 to one of two endpoints chosen by from. onSuccess
 * appends the parsed items, advances start and clears loading so the next page can be requested.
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
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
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
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 中成药（专利方）列表 页
 */
public class ToolPatentPrescListActivity extends CommonActivity
        implements ResponseCallBack, View.OnClickListener {

    /**
     * Passed as the page name to the analytics and log calls in this class.
     */
    public static final String TAG = "ToolPatentPrescListActivity";

    public static final String TAGNAME = "中成药列表页";

    // 列表加载请求
    private static final int PATENT_PRESC_LIST_REQUEST = 0;

    // activity跳转过来的一些参数
    public static final String TYPE = "type";

    public static final String DATA = "data";

    public static final String FROM = "from";

    // 两种来源：按类型的普通列表和网页跳转（按id）
    public static final int FROMNORMAL = 0;

    public static final int FROMWEB = 1;

    /**
     * Chooses the endpoint in loadData: FROMNORMAL queries by the encoded type, any other value
     * queries by id.
     */
    private int from;

    private String type;

    private String id;

    // 在url里面封装后的type字段值
    private String query;

    // 中成药项数据
    private LinkedList<ToolPrescItem> toolPrescItems;

    // 中成药列表
    private ListView mPatentPrescs;

    // 中成药列表适配器
    private ToolPrescAdapter mToolPrescAdapter;

    private View mBack;

    // 标题
    private TextView mTitle;

    /**
     * Offset of the next page. onSuccess raises it by one for every element in content, including
     * elements skipped for lacking an id, so it follows the server's rows rather than the list
     * size. Example: a first page of 20 elements, one without id, leaves 19 items and start at 20.
     */
    private int start = 0;

    // 请求任务
    private AsyncNetWorkTask task;

    // 是否有页面请求尚未返回
    private boolean loading = false;

    // 当前可见项的第一个和一页可见项的个数
    private int firstVisibleItem, visibleItemCount;

    /**
     * The layout must be set before init, since init looks up its views with findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patent_presc_list);
        init();
    }

    private void init() {
        // 获取列表传递过来的type参数和title
        Intent intent = getIntent();
        // A missing extra counts as a normal, type-based list.
        from = intent.getIntExtra(FROM, FROMNORMAL);
        String title = "";
        if (from == FROMNORMAL) {
            type = intent.getStringExtra(TYPE);
            if (type == null) {
                type = "";
            }
            // The type is URL-encoded as UTF-8 so non-ASCII or reserved characters survive inside
            // the query string; query stays empty if type is empty or encoding throws.
            query = "";
            if (type != null && !"".equals(type)) {
                try {
                    query = URLEncoder.encode(type, "utf-8");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            title = type;
        } else {
            // The payload is a JSON object whose title and id default to empty; unparsable JSON
            // leaves the title empty and id empty, and the request is still sent.
            String data = intent.getStringExtra(DATA);
            if (data != null) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(data);
                    JsonObject object = element.getAsJsonObject();
                    title = DefaultGsonUtil.getAsString(object, "title", "");
                    id = DefaultGsonUtil.getAsString(object, "id", "");
                } catch (Throwable e) {
                    id = "";
                }
            } else {
                id = "";
            }
        }

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title);

        // 返回点击
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        // 初始化中成药列表数据结构和ListView
        mPatentPrescs = (ListView) findViewById(R.id.patent_presc_list);
        // The adapter shares this list instance, so onSuccess only has to add to it and call
        // notifyDataSetChanged.
        toolPrescItems = new LinkedList<ToolPrescItem>();
        mToolPrescAdapter = new ToolPrescAdapter(toolPrescItems);
        mPatentPrescs.setAdapter(mToolPrescAdapter);
        // 为列表添加点击后跳转事件
        mPatentPrescs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Ignores taps whose position is past the end of the data list.
                if (toolPrescItems != null
                        && position < toolPrescItems.size()) {
                    MobClickAgentUtil.onEvent(getApplicationContext(),
                            "patent_presc_list_item");
                    // 跳转至中成药详情页
                    String target = toolPrescItems.get(position).getId();
                    if (target != null) {
                        // The detail page is addressed by the tapped item's id.
                        String url = AppUtil.getHtmlUrl(
                                "/zhongyibang/yian/patent_presc_detail/", "&id="
                                        + target);
                        Intent intent = new Intent(
                                ToolPatentPrescListActivity.this,
                                ToolbarWebViewActivity.class);
                        intent.putExtra("webview_open_url", url);
                        startActivity(intent);
                        // UIGS 日志
                        UigsUtil.pbUigsClickLog("patent_tag", TAG,
                                TAGNAME, "patent_list", "中成药列表",
                                target, position, toolPrescItems.get(position).getTitle(),
                                url, null);
                    }
                }
            }
        });
        mPatentPrescs.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 飞滚
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // 已经停止
                    // 滚动停止时，若最后一项在可视范围内，则加载下一页数据
                    int lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
                    // Loads more only when the last data row is the last visible row. Example:
                    // firstVisibleItem 15 and visibleItemCount 6 give index 20, which matches a
                    // list of 21 items. An empty list gives -1 and never triggers here; the first
                    // page comes from init.
                    int lastIndex = toolPrescItems.size() - 1;
                    if (lastIndex >= 0 && lastIndex == lastVisibleIndex) {
                        // 更新数据
                        loadData();
                    }

                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // 手指拖动
                    break;
                default:
                    break;
                }
            }

            // Caches the positions because onScrollStateChanged receives only the state, not which
            // rows are shown.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // 第一个可见项在列表中的位置
                ToolPatentPrescListActivity.this.firstVisibleItem = firstVisibleItem;
                // 布局中看到的列表子项个数（最后一项不全）
                ToolPatentPrescListActivity.this.visibleItemCount = visibleItemCount;
            }
        });
        // First page, sent with start at 0.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // At most one page request is pending at a time, so scroll-stops during a request cannot
        // fetch the same offset twice. The flag is cleared in onSuccess and onFailure.
        if (loading) {
            return;
        }
        loading = true;
        if (from == FROMNORMAL) {
            if (query == null) {
                query = "";
            }
            // Example: with start 40 this asks for up to 20 rows from offset 40 for the encoded
            // type.
            String url = AppUtil.getTcmUrl("zyb_patent_presc_list", "&type=" + query + "&start="
                    + start + "&num=20");
            // The request code lets onSuccess tell this response apart from other requests.
            task = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this), url, false,
                    AsyncNetWorkTask.GET, PATENT_PRESC_LIST_REQUEST);
            task.execute();
            // UIGS 日志
            UigsUtil.pbUigsPvLog("presc_tag", TAG, TAGNAME, url, null);
        } else {
            if (id == null) {
                id = "";
            }
            // The web-opened variant fetches prescriptions by the id from the JSON payload instead
            // of by type.
            String url = AppUtil.getTcmUrl("zyb_patent_presc_by_herb", "&id=" + id + "&start=" + start
                    + "&num=20");
            task = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this), url, false,
                    AsyncNetWorkTask.GET, PATENT_PRESC_LIST_REQUEST);
            task.execute();
            // UIGS 日志
            UigsUtil.pbUigsPvLog("presc_tag", TAG, TAGNAME, url, null);
        }

    }

    /**
     * Records the back event with this page's TAG before finishing.
     */
    @Override
    public void onClick(View v) {
        // 返回点击
        if (v == mBack) {
            HashMap<String, String> keys = new HashMap<String, String>();
            keys.put("page", TAG);
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
            finish();
            UigsUtil.pbUigsClickLog("patent_tag", TAG, TAGNAME, "back", "返回", "", "", null);
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Cleared before any checks, so a null body or a non-ok code still lets a later
        // scroll-stop send a new request from the unchanged start.
        loading = false;
        if (data != null) {
            JsonObject object = (JsonObject) data;
            // 项查询数据的处理
            if (requestCode == PATENT_PRESC_LIST_REQUEST) {
                String code = DefaultGsonUtil
                        .getAsString(object, "code", null);
                // Only an "ok" code updates the list; any other response leaves items and start
                // untouched.
                if ("ok".equals(code)) {
                    // 解析返回的中成药项数据
                    JsonArray contents = DefaultGsonUtil.getAsJsonArray(object,
                            "content", null);
                    String id;
                    String title;
                    String content;
                    if (contents != null) {
                        for (JsonElement element : contents) {
                            object = element.getAsJsonObject();
                            id = DefaultGsonUtil.getAsString(object, "id",
                                    null);
                            title = DefaultGsonUtil.getAsString(object, "name",
                                    "");
                            content = DefaultGsonUtil.getAsString(object,
                                    "function", "");
                            if (id != null) {
                                // Strips <br> tags from the function text so it shows as plain
                                // text in the row.
                                content = content.replace("<br>", "");
                                ToolPrescItem toolPrescItem = new ToolPrescItem(
                                        id, title, content);
                                toolPrescItems.add(toolPrescItem);
                            }
                            // Counted outside the id check so skipped elements still advance the
                            // offset.
                            start++;
                        }
                    }
                    mToolPrescAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        // Clearing the flag lets the next scroll-stop retry the same start.
        loading = false;
        if (mPatentPrescs != null) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because of the loading guard, the last created task is the only one that can still be
        // pending.
        if (task != null) {
            // 停止更新任务
            task.setStopped(true);
        }
    }

    /**
     * Paired with onPause so the analytics helper sees this page's visible span.
     */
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
