/*
 * Builds a paged article list inside the given view. init attaches an ArticleAdapter over the
 * items list to the ListView. load issues the first request, and after that a scroll that comes to
 * rest on the last row asks for the next page. loadData stops the previous AsyncNetWorkTask and
 * builds the query from start, wVer and the encoded type, with this module as the callback.
 * onSuccess then appends date-header rows and article rows to items and refreshes the adapter.
 * start, wVer, dateStamp and index carry paging and grouping state from one response to the next,
 * so pages are expected to arrive in request order.
 */
package com.evrovan.medicalrecord.module;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.ArticleAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.InformationDao;
import com.evrovan.medicalrecord.message.ArticleEvent;
import com.evrovan.medicalrecord.message.WeiwenEvent;
import com.evrovan.medicalrecord.model.FineArticleItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 文章列表模块
 */
public class ArticlePageModule implements ResponseCallBack {

    /**
     * Type value that sends no tag filter; loadData leaves the tag parameter empty for it, as it
     * does for a null type.
     */
    private final static String ALLTAG = "全部";
    /**
     * List type chosen by the caller; it is sent as the tag filter and carried in every
     * ArticleEvent.
     */
    private String type;
    private View parent;
    private ListView mArticleList;
    private ArticleAdapter adapter;
    private ArrayList<FineArticleItem> items;
    /**
     * Server offset of the next page. It counts response elements rather than rows in items, so
     * date headers and skipped entries don't shift it.
     */
    private int start;
    /**
     * Version string taken from the server's wver field and echoed on the next request; empty
     * until the first ok response.
     */
    private String wVer;
    /**
     * Last values reported by onScroll, read when scrolling stops to tell whether the last row is
     * on screen.
     */
    private int firstVisibleItem, visibleItemCount;
    /**
     * Request in flight; loadData and stopTask mark it stopped, and loadData then replaces it.
     */
    private AsyncNetWorkTask task;
    /**
     * Ids of articles already read, used to mark incoming rows as loaded; may be null, in which
     * case no row is marked.
     */
    private ArrayList<String> informations;
    /**
     * Earliest pub_day grouped so far; starting at Long.MAX_VALUE guarantees the first valid
     * article opens a date header.
     */
    private long dateStamp;
    /**
     * Number of articles added so far; it stays zero only until the first article, so only the
     * very first header uses the flagged constructor.
     */
    private int index;
    /**
     * Set by load so that the first request goes out only once.
     */
    private boolean isFirstLoad;

    /**
     * 传入的type为当前要显示文章列表的类型，parent为view对象，用于在其中查找控件，informations为存储已经读过的文章id
     *
     * @param type
     * @param parent
     * @param informations
     */
    public ArticlePageModule(String type, View parent, ArrayList<String> informations) {
        this.type = type;
        this.parent = parent;
        this.informations = informations;
        isFirstLoad = false;
        // init looks up the list inside parent, so parent has to be assigned before this call.
        init();
    }

    private void init() {
        start = 0;
        wVer = "";
        index = 0;
        dateStamp = Long.MAX_VALUE;
        // parent must contain a ListView with id article_list; the adapter and both listeners are
        // attached to it.
        mArticleList = (ListView) (parent.findViewById(R.id.article_list));
        items = new ArrayList<FineArticleItem>();
        // The adapter shares the items list, so appending to items and calling
        // notifyDataSetChanged is how new rows appear.
        adapter = new ArticleAdapter(items);
        mArticleList.setAdapter(adapter);
        mArticleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items != null && position < items.size()) {
                    // Every row inside items is posted with its position, date headers included.
                    EventBus.getDefault().post(new ArticleEvent(type,
                            items.get(position), position));
                    // Marks the row read in memory and greys its title at once, so the change
                    // shows without waiting for the adapter to rebind.
                    items.get(position).setIsLoaded(true);
                    View title = view.findViewById(R.id.article_title);
                    if (title != null) {
                        ((TextView) title).setTextColor(0xff999999);
                    }
                    //将文章id存储到本地数据库
                    if (items.get(position).Id() != null) {
                        // Only rows whose Id() is non-null are saved through InformationDao under
                        // AppConfig.UID and announced with a WeiwenEvent.
                        new InformationDao().asyncSaveInformation(items.get(position).Id(), AppConfig.UID);
                        EventBus.getDefault().post(new WeiwenEvent(items.get(position).Id()));
                    }
                }
            }
        });
        mArticleList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && items.size() > 0) {
                    // Example: with 20 items, itemCount is 19; firstVisibleItem 12 with 8 visible
                    // gives lastPosition 19, so the next page is requested.
                    int itemCount = items.size() - 1;
                    int lastPosition = firstVisibleItem + visibleItemCount - 1;
                    //滑到最后一条时加载更多数据
                    if (itemCount == lastPosition) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                firstVisibleItem = firstVisible;
                visibleItemCount = visibleCount;
            }
        });
    }

    private void loadData() {
        // Marks any earlier request stopped before the reference is replaced, so only the newest
        // task is tracked.
        if (task != null) {
            task.setStopped(true);
        }
        String tag = "";
        // If encoding throws, the trace is printed and tag stays empty, so the request goes out
        // without a filter.
        if (type != null && !ALLTAG.equals(type)) {
            try {
                tag = URLEncoder.encode(type, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Asks for 20 items from offset start. Example: start 40 with the ALLTAG type gives
        // start=40&num=20&wver=...&tag= with an empty tag.
        String url = AppUtil.getTcmUrl("ya_weiwen_list",
                "&start=" + start + "&num=" + 20 + "&wver="+(wVer==null?"":wVer)+"&tag=" + tag);
        // MedicalRecordResponseCallback wraps this module, so the reply comes back through
        // onSuccess or onFailure.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url);
        task.execute();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // The data is cast to JsonObject; a response whose code is not ok leaves items and the
        // adapter untouched.
        if (data != null) {
            JsonObject result = (JsonObject) data;
                String rcode = DefaultGsonUtil.getAsString(result, "code", null);
                if ("ok".equals(rcode)) {
                    JsonArray array = DefaultGsonUtil.getAsJsonArray(result, "content", null);
                    // wVer is replaced on every ok response before the content is read, so the
                    // next page sends the newest value.
                    wVer = DefaultGsonUtil.getAsString(result,"wver","");
                    if (array != null) {
                        for (JsonElement element : array) {
                            // result is reused for each element; the outer response object is not
                            // needed after this point.
                            result = element.getAsJsonObject();
                            String picUrl = DefaultGsonUtil.getAsString(result, "img", "");
                            String title = DefaultGsonUtil.getAsString(result, "title", "");
                            String id = DefaultGsonUtil.getAsString(result, "id", null);
                            String source = DefaultGsonUtil.getAsString(result, "account", "");
                            // Missing fields fall back to defaults; only id, actual_url and
                            // pub_day decide below whether the row is kept.
                            int readNum = DefaultGsonUtil.getAsInt(result, "read_num", 0);
                            String favorId = DefaultGsonUtil.getAsString(result, "favor_id", "0");
                            long time = DefaultGsonUtil.getAsLong(result, "pub_day", 0);
                            String dataUrl = DefaultGsonUtil.getAsString(result, "actual_url", null);
                            String shareUrl = DefaultGsonUtil.getAsString(result, "url", null);
                            //如果返回的数据有缺失或者错乱,则不显示
                            if (dataUrl != null && id != null && time > 0) {
                                // Layout 2 is chosen when img is non-empty, otherwise layout 1;
                                // header rows use 0.
                                int layoutId = 1;
                                if (!"".equals(picUrl)) {
                                    layoutId = 2;
                                }
                                FineArticleItem separator = null;
                                FineArticleItem item = null;
                                // Only a time strictly earlier than dateStamp adds a date header,
                                // takes the flagged constructor and lowers dateStamp. For pub_day
                                // 5, 5, 4, the first and third items are flagged and the second is not.
                                if (time < dateStamp) {
                                    // index is still zero only while no article has been added in
                                    // this module's lifetime.
                                    if (index == 0) {
                                        separator = new FineArticleItem(0, time, true);
                                    } else {
                                        separator = new FineArticleItem(0, time);
                                    }
                                    // A new day starts with its date-header row.
                                    items.add(separator);
                                    item = new FineArticleItem(layoutId, picUrl,
                                            title, readNum, source, time, dataUrl, id, favorId, shareUrl, true);
                                    items.add(item);
                                    dateStamp = time;
                                } else {
                                    // A later pub_day, for example 6 after 5, also lands here and
                                    // joins the current group without a header.
                                    item = new FineArticleItem(layoutId, picUrl,
                                            title, readNum, source, time, dataUrl, id, favorId, shareUrl);
                                    items.add(item);
                                }
                                // Read state comes from the informations list given at
                                // construction; ids not in it keep the constructor's default.
                                if (informations != null && id != null && item != null) {
                                    if (informations.contains(id)) {
                                        item.setIsLoaded(true);
                                    }
                                }
                                index++;
                            }
                            // start advances for every element, including skipped ones, so the
                            // next offset matches what the server has already sent.
                            start++;
                        }
                        // The adapter is refreshed once per page, and only when content was
                        // present.
                        adapter.notifyDataSetChanged();
                    }
                }
        }
    }

    /**
     * Failures change nothing; start stays the same, so the next idle scroll on the last row
     * requests the same page again.
     */
    @Override
    public void onFailure(Throwable throwable, String url, int requestCode) {

    }

    /**
     * Only the first call sends a request; later calls do nothing, and further pages are driven by
     * scrolling.
     */
    public void load() {
        if (!isFirstLoad) {
            isFirstLoad = true;
            loadData();
        }
    }

    public View getParent() {
        return parent;
    }

    /**
     * 停止任务
     */
    public void stopTask() {
        // Leaves task in place after marking it stopped.
        if(task != null){
            task.setStopped(true);
        }
    }

}
