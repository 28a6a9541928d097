/*
 * Shows a full-screen search dialog that sends typed text to a combined suggestion endpoint and
 * lists the reply as section titles, result rows and "more" rows, falling back to a no-result view
 * when nothing is parsed. While the box is empty it shows locally stored search history instead,
 * loaded and saved through ToolHistoryUtil under the key "combine_tag". Tapping a row opens a web
 * page, a native detail screen or a further results screen, depending on the row kind and its show
 * type, and some taps also add the row to history. Views, the suggestion list and the history
 * deque are built in onCreate and shared by every listener and callback. onShow and onQuit toggle
 * isSuggShow, which gates both query handling and the back key.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookDetailActivity;
import com.evrovan.medicalrecord.activity.SuggSearchActivity;
import com.evrovan.medicalrecord.activity.ToolAudioDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.activity.ToolSearchResultActivity;
import com.evrovan.medicalrecord.adapter.ToolHistoryAdapter;
import com.evrovan.medicalrecord.adapter.UnionSuggAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.SuggCallBack;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.SearchHistoryEvent;
import com.evrovan.medicalrecord.model.UnionSuggestionItem;
import com.evrovan.medicalrecord.module.SuggModule;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.ToolHistoryUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements ResponseCallBack so onSuccess and onFailure receive the suggestion request's result,
 * and SuggCallBack so onShow, onQuit, onPostSuggQuery and onCheckNeedView can be driven by the
 * SuggModule created in initSugg.
 */
public class SuggDialog extends Dialog implements ResponseCallBack,
        SuggCallBack {
    /**
     * TAG and TAGNAME are passed to UigsUtil.pbUigsClickLog on every logged row click.
     */
    public static final String TAGNAME = "Sugg对话框";
    public static final String TAG = "SuggDialog";

    /**
     * Values of a section's "more" field; NO_MORE is also the default when the field is absent, so
     * a missing field means no trailing "more" row.
     */
    private static final int HAS_MORE = 1;
    private static final int NO_MORE = 0;

    /**
     * Created once in initSugg and reused for every post made by loadHistoryAsync.
     */
    private SearchHistoryEvent event;

    private EditText mSearchQuery;
    /**
     * Set true only by onShow and false only by onQuit; onPostSuggQuery ignores queries while it
     * is false, and the back-key listener only acts while it is true.
     */
    private boolean isSuggShow = false;
    private Button mQuitBtn;
    private View mDelete;
    private ListView mSugg;
    /**
     * Holds Objects because it is the list handed to UnionSuggAdapter; doProcessSection fills it
     * with UnionSuggestionItem rows, and the click listener casts entries back to that type.
     */
    private ArrayList<Object> items;
    private BaseAdapter adapter;
    /**
     * The latest suggestion request; it is marked stopped with setStopped(true) before a new
     * request replaces it and when the dialog quits.
     */
    private AsyncNetWorkTask toolSuggTask;
    /**
     * The last non-null query received while shown, stored before URL encoding; it is later sent
     * as "section_query" when a book full-text row is opened.
     */
    private String suggQuery;
    private Activity mActivity;
    private View mNoResult;

    protected InputMethodManager imm;
    protected ListView mHistory;
    protected ArrayList<UnionSuggestionItem> historyItems;
    protected BaseAdapter historyAdapter;
    /**
     * Backing store for history, filled, updated and cleared by ToolHistoryUtil; historyItems is a
     * list copy of it kept for the history adapter.
     */
    protected Deque<UnionSuggestionItem> historyQue;
    protected View mHistoryContainer;
    protected View mClean;

    /**
     * The activity is kept so other screens can be started from it and results returned to it.
     */
    public SuggDialog(Activity pActivity) {
        super(pActivity, R.style.dialog);
        mActivity = pActivity;
    }

    /**
     * The window fills the screen and asks for a visible soft keyboard; initSugg runs after
     * setContentView because every findViewById inside it needs the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_sugg);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        initSugg();
    }

    /**
     * Order matters here: views are looked up before SuggModule receives them, and the event is
     * created before any call to loadHistoryAsync can post it.
     */
    private void initSugg() {
        imm = (InputMethodManager) MedicalRecordApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        mSearchQuery = (EditText) findViewById(R.id.searchquery);
        // Consumes only a back key-down while suggestions are shown, clearing the text and closing
        // the dialog; otherwise it returns false so the key is handled normally.
        mSearchQuery.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && isSuggShow) {
                            mSearchQuery.setText("");
                            onQuit();
                            flag = true;
                        }
                    }
                }
                return flag;
            }
        });

        mQuitBtn = (Button) findViewById(R.id.search);
        mDelete = findViewById(R.id.delete);
        mNoResult = findViewById(R.id.no_result);

        event = new SearchHistoryEvent();

        // SuggModule receives this dialog as its callback together with the quit button, query box
        // and delete view, so init must run after those three are found.
        SuggModule suggModule = new SuggModule(this, mQuitBtn, mSearchQuery,
                mDelete);
        suggModule.init();

        // The suggestion list is set up before history, and initSearchHistory ends by loading
        // history synchronously so it is ready before onShow checks its size.
        initSuggList();
        initSearchHistory();
    }

    /**
     * The adapter is built around this exact items list, so later code clears and refills the list
     * in place and then calls notifyDataSetChanged rather than replacing it.
     */
    private void initSuggList() {
        mSugg = (ListView) findViewById(R.id.sugg);
        items = new ArrayList<Object>();
        adapter = new UnionSuggAdapter(items);
        mSugg.setAdapter(adapter);
        mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Ignores taps whose position is past the current list, for example when a reply
                // cleared the list between drawing and tapping.
                if (items == null || position >= items.size()
                        || mActivity == null) {
                    return;
                }
                UnionSuggestionItem item = (UnionSuggestionItem) items
                        .get(position);
                if (item != null) {
                    // The analytics event name combines "sugg_" with the numeric item type, so
                    // each row kind is counted separately.
                    MobClickAgentUtil.onEvent(MedicalRecordApplication
                            .getInstance(), "sugg_" + item.getItemType());

                    // Section and top-section titles do nothing; MORE and SEARCHMORE rows both
                    // open SuggSearchActivity with the same extras; NORMAL rows open a web or
                    // native target; SEARCH rows open a book at a section.
                    if (item.getItemType() == UnionSuggestionItem.SECTION
                            || item.getItemType() == UnionSuggestionItem.TOPSECTION) {
                        // 类别标题不响应点击
                    } else if (item.getItemType() == UnionSuggestionItem.MORE) {
                        // 跳转到更多结果页
                        String mainType = item.getMainType();
                        String type = item.getType();
                        // The current box text is read at tap time and passed on, so the results
                        // screen searches what is typed now.
                        String query = "";
                        if (mSearchQuery.getText() != null) {
                            query = mSearchQuery.getText().toString();
                        }
                        Intent intent = new Intent(mActivity,
                                SuggSearchActivity.class);
                        intent.putExtra("main_type", mainType);
                        intent.putExtra("type", type);
                        intent.putExtra("suggQuery", query);
                        intent
                                .putExtra("tag", "combine_tag");
                        mActivity.startActivityForResult(intent, 0);
                    } else if (item.getItemType() == UnionSuggestionItem.NORMAL) {
                        // 跳转
                        String query = "";
                        if (mSearchQuery.getText() != null) {
                            query = mSearchQuery.getText().toString();
                        }
                        // A NORMAL row whose show type is neither H5 nor NATIVE opens nothing but
                        // is still logged below.
                        int showType = item.getShowType();
                        //展现形式 web为0 native为1
                        if (showType == UnionSuggestionItem.H5) {
                            // Web rows are always written to history first, then updateHistoryData
                            // refreshes the adapter copy before the page opens.
                            ToolHistoryUtil.updateLocalHistory(item, historyQue, "combine_tag");
                            updateHistoryData();
                            onGotoWeb(item);
                        } else if (showType == UnionSuggestionItem.NATIVE) {
                            //专辑、有声讲堂、中医典籍三种途径记录历史
                            if ("专辑".equals(item.getType()) || "有声讲堂".equals(item.getType()) || "中医典籍".equals(item.getType())) {
                                ToolHistoryUtil.updateLocalHistory(item, historyQue, "combine_tag");
                                updateHistoryData();
                            }
                            onGotoNative(item);
                        }

                        // The click log carries the raw query text, the row type, its list
                        // position and its keyword.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("suggQuery", query);
                        UigsUtil.pbUigsClickLog("sugg_tag",
                                SuggDialog.TAG, SuggDialog.TAGNAME,
                                item.getType(), "", "", position, item
                                        .getKeyword(), "", params);
                    } else if (item.getItemType() == UnionSuggestionItem.SEARCH) {
                        // Only "典籍全文" search rows act; a row with a missing or empty book id is
                        // dropped silently without logging.
                        if ("典籍全文".equals(item.getType())) {
                            String bookId = item.getId();
                            if (bookId == null || "".equals(bookId)) {
                                return;
                            }
                            String query = "";
                            if (mSearchQuery.getText() != null) {
                                query = mSearchQuery.getText().toString();
                            }
                            Intent intent = new Intent(MedicalRecordApplication
                                    .getInstance(), MedicalBookDetailActivity.class);
                            intent.putExtra("book_id", bookId);
                            intent.putExtra("from", "book_search");
                            // Section number, start offset and the stored query let the book
                            // screen open at the matching passage.
                            intent.putExtra("section_num", item.getSectionNum());
                            intent.putExtra("section_query", suggQuery);
                            intent.putExtra("section_start", item.getSectionStart());

                            mActivity.startActivity(intent);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("suggQuery", query);
                            UigsUtil.pbUigsClickLog("sugg_tag",
                                    SuggDialog.TAG, SuggDialog.TAGNAME,
                                    item.getType(), "", "", position, item.getKeyword(), "", params);
                        }

                    } else if (item.getItemType() == UnionSuggestionItem.SEARCHMORE) {
                        String mainType = item.getMainType();
                        String type = item.getType();
                        String query = "";
                        if (mSearchQuery.getText() != null) {
                            query = mSearchQuery.getText().toString();
                        }
                        Intent intent = new Intent(mActivity,
                                SuggSearchActivity.class);
                        intent.putExtra("main_type", mainType);
                        intent.putExtra("type", type);
                        intent.putExtra("suggQuery", query);
                        intent
                                .putExtra("tag", "combine_tag");
                        mActivity.startActivityForResult(intent, 0);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the input method service was not obtained in initSugg.
     */
    protected void hideSoftInput() {
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reloads history into historyQue on DataManager's executor, then posts the shared event on
     * EventBus; this method does not call updateHistoryData itself, so historyItems changes only
     * when something calls it afterwards.
     */
    public void loadHistoryAsync() {
        DataManager.execute(new Runnable() {
            public void run() {
                ToolHistoryUtil.loadHistoryData(historyQue, "combine_tag");
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
            }
        });
    }

    /**
     * Copies the deque into historyItems in iteration order, so a deque holding A, B, C becomes
     * rows A, B, C; it returns early before initSearchHistory has created the three fields.
     */
    public void updateHistoryData() {
        if (historyItems == null || historyQue == null || historyAdapter == null) {
            return;
        }

        historyItems.clear();
        Iterator<UnionSuggestionItem> iterator = historyQue
                .iterator();
        while (iterator.hasNext()) {
            UnionSuggestionItem s = iterator.next();
            historyItems.add(s);
        }
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * 打开新页面的方法
     */
    protected void onGotoWeb(UnionSuggestionItem item) {
        // Rows with no URL are ignored; the extra parameters start with "&", so they extend an
        // existing query string: a URL ending in "?id=3" becomes
        // "?id=3&mid=<MID>&uid=<UID>&app=ya&os=android&ver=<VERSION>".
        String url = item.getDataUrl();
        if (url == null || "".equals(url) || mActivity == null) {
            return;
        }
        // 跳转动作
        Intent intent = new Intent(mActivity, ToolbarWebViewActivity.class);
        intent.putExtra(
                "webview_open_url",
                url
                        + "&mid="
                        + AppConfig.MID
                        + "&uid="
                        + AppConfig.UID
                        + "&app=ya"
                        + "&os=android"
                        + "&ver="
                        + AppConfig.VERSION);
        mActivity.startActivity(intent);
    }

    /**
     * 打开新页面的方法（非web）
     */
    protected void onGotoNative(UnionSuggestionItem item) {
        // Picks the target by row type: audio detail, book and album need a non-empty id, while
        // effect and case searches need a non-empty keyword; a failed check returns, and an
        // unmatched type leaves intent null so nothing starts.
        Intent intent = null;
        String id = item.getId();
        String keyword = item.getKeyword();

        if ("有声讲堂".equals(item.getType())) {
            if (id == null || "".equals(id)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), ToolAudioDetailActivity.class);
            intent.putExtra("detail_id", id);
        } else if ("中医典籍".equals(item.getType())) {
            if (id == null || "".equals(id)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), MedicalBookDetailActivity.class);
            intent.putExtra("book_id", id);
        } else if ("功效".equals(item.getType())) {
            if (keyword == null || "".equals(keyword)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), ToolSearchResultActivity.class);
            // Effect and case rows both open ToolSearchResultActivity and differ only in the
            // "from" value passed with the keyword.
            intent.putExtra("from", ToolSearchResultActivity.FROM_EFFECT);
            intent.putExtra("query", keyword);
        } else if ("名家医案".equals(item.getType())) {
            if (keyword == null || "".equals(keyword)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), ToolSearchResultActivity.class);
            intent.putExtra("from", ToolSearchResultActivity.FROM_CASE);
            intent.putExtra("query", keyword);
        } else if ("专辑".equals(item.getType())) {
            if (id == null || "".equals(id)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), ToolAudioEntryActivity.class);
            intent.putExtra("albumId", id);
            intent.putExtra("from", ToolAudioEntryActivity.FROM_SUGG);
        } else if ("有声讲堂".equals(item.getType())){
            if (id == null || "".equals(id)) {
                return;
            }
            intent = new Intent(MedicalRecordApplication.getInstance(), ToolAudioDetailActivity.class);
            intent.putExtra("detail_id", id);
        }
        if (intent != null) {
            mActivity.startActivity(intent);
        }
    }

    /**
     * The deque is created first because the clean listener, loadHistoryData and updateHistoryData
     * all read it.
     */
    private void initSearchHistory() {
        historyQue = new LinkedList<UnionSuggestionItem>();
        mHistory = (ListView) findViewById(R.id.history);
        historyItems = new ArrayList<UnionSuggestionItem>();
        historyAdapter = new ToolHistoryAdapter(historyItems);
        mHistory.setAdapter(historyAdapter);
        mHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // History rows reopen their target through the same web or native paths but are
                // not recorded again.
                if (position < historyItems.size()) {
                    UnionSuggestionItem item = historyItems
                            .get(position);
                    MobClickAgentUtil.onEvent(MedicalRecordApplication
                            .getInstance(), "sugg_" + item.getItemType() + "_history");

                    int showType = item.getShowType();
                    if (showType == UnionSuggestionItem.H5) {
                        onGotoWeb(item);
                    } else if (showType == UnionSuggestionItem.NATIVE) {
                        onGotoNative(item);
                    }
                }
            }
        });
        mHistoryContainer = findViewById(R.id.history_container);
        mClean = findViewById(R.id.clean);
        // Clears stored history, empties the adapter copy and hides the history section in one
        // tap.
        mClean.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ToolHistoryUtil.cleanHistory(historyQue, "combine_tag");
                updateHistoryData();
                mHistoryContainer.setVisibility(View.GONE);
            }
        });

        // Loads history synchronously on this thread, unlike loadHistoryAsync.
        ToolHistoryUtil.loadHistoryData(historyQue, "combine_tag");

        updateHistoryData();
    }

    /**
     * @Title: onQuit @Description: 关闭sugg模块
     */
    @Override
    public void onQuit() {
        // Closes in a fixed order: hide the keyboard, leave the shown state, stop the request,
        // hide every section, clear the text, then dismiss; isSuggShow is false before the text is
        // cleared, so any onPostSuggQuery that the change triggers returns early.
        hideSoftInput();
        isSuggShow = false;
        if (toolSuggTask != null) {
            toolSuggTask.setStopped(true);
        }
        if (mQuitBtn != null) {
            mQuitBtn.setVisibility(View.GONE);
        }
        if (mSugg != null) {
            mSugg.setVisibility(View.GONE);
        }
        if(mNoResult!=null){
            mNoResult.setVisibility(View.GONE);
        }
        if(mSearchQuery!=null){
            mSearchQuery.setText("");
        }
        if (mHistoryContainer != null) {
            mHistoryContainer.setVisibility(View.GONE);
        }
        dismiss();
    }

    /**
     * @Title: onShow @Description: 显示sugg模块
     */
    @Override
    public void onShow() {
        // Needs the views from onCreate; history becomes visible only when the box is empty and at
        // least one history row exists.
        if (mQuitBtn == null || mSearchQuery == null) {
            return;
        }
        isSuggShow = true;
        mQuitBtn.setVisibility(View.VISIBLE);
        mSearchQuery.requestFocus();
        if (mSearchQuery.getText() == null
                || "".equals(mSearchQuery.getText().toString())) {
            if (historyItems != null) {
                if (historyItems.size() > 0 && mHistoryContainer != null) {
                    mHistoryContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPostSuggQuery(String pSuggQuery) {
        // Null queries and queries arriving while hidden are ignored; otherwise any previous
        // request is stopped and the old list hidden before the new query is handled.
        if (pSuggQuery == null || isSuggShow == false) {
            return;
        }

        suggQuery = pSuggQuery;
        if (toolSuggTask != null) {
            toolSuggTask.setStopped(true);
        }
        mSugg.setVisibility(View.GONE);
        // An empty query shows history when some exists and hides the no-result view; with no
        // history both views keep their previous state.
        if ("".equals(pSuggQuery)) {
            if (historyItems.size() > 0) {
                mHistoryContainer.setVisibility(View.VISIBLE);
                mNoResult.setVisibility(View.GONE);
            }
        } else {
            mHistoryContainer.setVisibility(View.GONE);

            String query = "";
            // URL-encodes the query as UTF-8, so "cold fever" becomes "cold+fever"; if encoding
            // throws, no request is sent.
            try {
                query = URLEncoder.encode(pSuggQuery, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            // Requests "zyb_suggestion" with the combined tool type, res=1 and format=1, routing
            // the reply through MedicalRecordResponseCallback back to onSuccess or onFailure here.
            toolSuggTask = new AsyncNetWorkTask(
                    new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl(
                    "zyb_suggestion", "&type="
                            + "ya_yian_tool_combine" + "&query="
                            + query + "&res="
                            + "1"
                            + "&format=1"));
            toolSuggTask.execute();
        }
    }

    @Override
    public boolean onCheckNeedView() {
        return true;
    }

    /**
     * 处理单个类别的sugg返回
     */
    protected void doProcessSection(JsonObject section) {
        JsonArray contents = DefaultGsonUtil
                .getAsJsonArray(section, "content", null);
        if (contents != null) {
            int index = 0;
            for (JsonElement element : contents) {
                JsonObject sectionObj = element.getAsJsonObject();

                int more = DefaultGsonUtil.getAsInt(sectionObj, "more",
                        NO_MORE);
                String type = DefaultGsonUtil.getAsString(sectionObj, "type",
                        null);
                String mainType = DefaultGsonUtil.getAsString(sectionObj,
                        "main_type", null);

                int total = DefaultGsonUtil.getAsInt(sectionObj, "total", 0);
                // Sections lacking type or main type, or with total 0 or less, are skipped without
                // advancing index, so with sections A (total 0), B (total 3) and C (total 2), B
                // becomes the top section and C a plain section.
                if (type != null && mainType != null && total > 0) {
                    int itemType = UnionSuggestionItem.SECTION;
                    if (index == 0) {
                        itemType = UnionSuggestionItem.TOPSECTION;
                    }

                    // The title is added before its results are checked, so a section whose
                    // results are all filtered out still shows a title.
                    UnionSuggestionItem title = new UnionSuggestionItem(
                            itemType, "", type, type, mainType,
                            1);
                    items.add(title);

                    // 从content中拿具体数据
                    JsonArray suggs = DefaultGsonUtil.getAsJsonArray(
                            sectionObj, "content", null);
                    if (suggs != null) {
                        for (JsonElement sugg : suggs) {
                            JsonObject suggObj = sugg.getAsJsonObject();

                            // Book full-text results keep their fields under "_source"; rows with
                            // no book id, summary or section number, or with section_start missing
                            // (default -1), are skipped.
                            if("典籍全文".equals(type)){

                                String keyword = "";
                                JsonObject contentObj = DefaultGsonUtil
                                        .getAsJsonObject(suggObj, "_source", null);
                                if (contentObj == null) {
                                    continue;
                                }
                                keyword = DefaultGsonUtil.getAsString(contentObj,
                                        "book_name", "");
                                String idBook = DefaultGsonUtil.getAsString(contentObj,
                                        "book_id", "");
                                String summaryBook = DefaultGsonUtil.getAsString(contentObj,
                                        "content", "");
                                String sectionNum =  DefaultGsonUtil.getAsString(contentObj,
                                        "section_num", "");
                                int sectionStart =  DefaultGsonUtil.getAsInt(contentObj,
                                        "section_start", -1);
                                String sectionTitle =  DefaultGsonUtil.getAsString(contentObj,
                                        "section_title", "");

                                if (TextUtils.isEmpty(idBook) || TextUtils.isEmpty(summaryBook)
                                        || TextUtils.isEmpty(sectionNum) || sectionStart == -1) {
                                    continue;
                                }
                                UnionSuggestionItem sugg_book = new UnionSuggestionItem(
                                        UnionSuggestionItem.SEARCH, idBook, keyword, type,
                                        mainType, 1, "",summaryBook, -1);
                                sugg_book.setSectionNum(sectionNum);
                                sugg_book.setSectionStart(sectionStart);
                                sugg_book.setSectionTitle(sectionTitle);
                                items.add(sugg_book);
                            }else{
                                String keyword = "";
                                String id = "";
                                int show_type = -1;
                                String dataUrl = "";

                                // Ordinary results need a keyword and a show type of NATIVE or H5;
                                // the URL may stay null and is checked only when a web row is
                                // tapped.
                                id = DefaultGsonUtil.getAsString(suggObj, "id",
                                        "");
                                keyword = DefaultGsonUtil.getAsString(suggObj,
                                        "keyword", null);
                                show_type = DefaultGsonUtil.getAsInt(suggObj,
                                        "show_type", -1);
                                dataUrl = DefaultGsonUtil.getAsString(suggObj,
                                        "url", null);
                                if (id == null || keyword == null || (show_type != UnionSuggestionItem.NATIVE && show_type != UnionSuggestionItem.H5)) {
                                    continue;
                                }
                                UnionSuggestionItem sugg_item = new UnionSuggestionItem(
                                        UnionSuggestionItem.NORMAL, id, keyword, type,
                                        mainType, show_type, dataUrl);
                                items.add(sugg_item);
                            }
                        }
                    }

                    // 有更多结果
                    if (more == HAS_MORE) {
                        int moreType = UnionSuggestionItem.MORE;
                        if("典籍全文".equals(mainType)){
                            moreType = UnionSuggestionItem.SEARCHMORE;
                        }
                        UnionSuggestionItem feedBack = new UnionSuggestionItem(
                                moreType, "", type, type, mainType,
                                1);
                        items.add(feedBack);
                    }
                    index++;
                }
            }
        }
    }

    /**
     * A reply whose code is "ok" rebuilds the list; any other code clears it, so the no-result
     * view appears; any exception is printed and the visibility update is skipped.
     */
    @Override
    public void onSuccess(Object pData, String pOriginalUrl, int pStatusCode) {
        if (pData != null) {
            try {
                JsonObject jsonObject = (JsonObject) pData;
                String result = DefaultGsonUtil.getAsString(jsonObject, "code",
                        null);
                if ("ok".equals(result)) {
                    items.clear();
                    doProcessSection(jsonObject);
                } else {
                    items.clear();
                }
                adapter.notifyDataSetChanged();
                // The list and the no-result view are shown one at a time, chosen by whether
                // parsing produced any row, title rows included.
                if(items.size()>0){
                    mSugg.setVisibility(View.VISIBLE);
                    mNoResult.setVisibility(View.GONE);
                }else{
                    mSugg.setVisibility(View.GONE);
                    mNoResult.setVisibility(View.VISIBLE);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed request changes nothing, so the list hidden by onPostSuggQuery stays hidden.
     */
    @Override
    public void onFailure(Throwable pError, String pOriginalUrl, int pStatusCode) {

    }

    /**
     * On first use super.show() runs onCreate, so the views onShow needs exist before it is
     * called.
     */
    public void show() {
        super.show();
        onShow();
    }

}
