/*
 * Builds a scrolling discovery screen from one JSON object whose "index" array names the sections
 * to show, in order; each name is dispatched to a builder that inflates that section and appends
 * it to one list container. Content comes first from a cached file, or else from the built-in
 * DEFAULT_DATA. A pull-to-refresh fetch then replaces it and rewrites the cache. The mRefresh flag
 * ties together the network reply, the cache file and onResume, which either reloads the cache or
 * only refreshes book progress and the quiz button. Article read state is kept in step through
 * EventBus events.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.activity.ToolVideoAlbumDetailActivity;
import com.evrovan.medicalrecord.activity.ToolVideoAlbumListActivity;
import com.evrovan.medicalrecord.activity.ToolWeeklyListActivity;
import com.evrovan.medicalrecord.adapter.CommonAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.InformationDao;
import com.evrovan.medicalrecord.dialog.SuggDialog;
import com.evrovan.medicalrecord.dialog.ToolDialog;
import com.evrovan.medicalrecord.dialog.WeeklyRecommDialog;
import com.evrovan.medicalrecord.message.WeiwenEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.model.WeeklyItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicalrecord.webview.ToolbarWebViewShareActivity;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 知医帮 发现 页面
 */

public class DiscoveryFragment extends Fragment implements ResponseCallBack, PtrHandler, PtrUIHandler {

    /**
     * Name of the cached home-page JSON; init() joins it to an external directory to form
     * mDataFileName, which loadFromFile reads and saveData writes.
     */
    private static final String DATA_FILE_NAME = "homepage.json";

    /**
     * Marker used as a banner "img" value; NetworkImageHolderView.UpdateUI shows the bundled
     * drawable instead of loading a URL when it meets this value.
     */
    private static final String DEFAULT_BANNER = "default_banner";

    /**
     * Section names as they appear in the "index" array and as top-level keys of the content
     * object; init(String, JsonElement) matches on them. TYPE_BOOK also serves as the tool id that
     * opens the book activity directly.
     */
    private static final String TYPE_BANNER = "banner";
    private static final String TYPE_TOOL = "tool";
    private static final String TYPE_BOOK = "book";
    private static final String TYPE_AUDIO_ALBUM = "audio_album";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_WEIWEN = "weiwen";
    private static final String TYPE_WEEKLY = "weekly";
    private static final String TYPE_QA = "qa";

    /**
     * Page identifiers passed to every analytics call in this class.
     */
    private static final String PAGE = "DiscoveryFragment";
    private static final String PAGE_NAME = "首页";

    /**
     * Request code given to the network task and checked again in onSuccess.
     */
    private static final int CODE_LOAD = 0;

    private Activity mActivity;
    private PtrFrameLayout mContent;
    private ScrollView mScrollView;

    /**
     * Container that initContent clears and that every section builder appends to, so on-screen
     * section order follows the "index" array.
     */
    private LinearLayout mDiscoveryList;
    private GridView mBookList;
    /**
     * Adapter and recommended books from the last book section built; addBooks rebuilds the grid
     * from these plus the shelf, and returns early while mRecommendBooks is still null.
     */
    private CommonAdapter mBookAdapter;
    private ArrayList<MedicalBook> mRecommendBooks;

    private View mView;

    /**
     * Preferences named by the user id; they hold the per-book reading percentages that addBooks
     * reads.
     */
    private SharedPreferences mPreferences;
    private String mDataFileName;

    private LayoutInflater mInflater;

    /**
     * View list handed to mBookAdapter; addBooks clears and refills this same list and then
     * notifies the adapter, rather than building a new adapter.
     */
    private ArrayList<View> mBookViews;

    /**
     * Current fetch; load() calls setStopped(true) on it before starting a new one.
     */
    private AsyncNetWorkTask mTask;

    /**
     * True while a refresh is waiting for its reply or after loadDefault. It is also set when a
     * reply was cached without being shown. onSuccess draws only when it is true, and onResume
     * reloads the cache when it is true.
     */
    private boolean mRefresh;

    /**
     * Allows the weekly recommendation dialog to be attempted at most once per fragment instance,
     * even though initWeekly runs again on each rebuild.
     */
    private boolean weeklyRecommShowed = false;
    private WeeklyRecommDialog dialog;

    private SuggDialog mSuggDialog;
    private ToolDialog mToolDialog;
    /**
     * Tool array from the last tool section, given to ToolDialog when gotoUrl first creates it.
     */
    private JsonArray mToolData;

    /**
     * Maps article id to its title view so onEventMainThread can grey a title that was read
     * elsewhere; informations holds the ids the current user has already read.
     */
    private HashMap<String, TextView> mWeiwens;
    private ArrayList<String> informations;

    private ImageView mRefreshImage;
    /**
     * 25 frame drawables that follow pull distance in onUIPositionChange; mRefreshAnimation is
     * non-null only after the looping animation has been started.
     */
    private int[] mRefreshBeginImages;
    private AnimationDrawable mRefreshAnimation;

    /**
     * Makes the first onResume do nothing, since init() has already loaded content and started a
     * refresh.
     */
    private boolean firstLoading = true;

    /**
     * Quiz section view, kept so addQA can update its button on resume; it stays null until a qa
     * section is built.
     */
    private View mQAView;

    /**
     * Fetched from the application instance when the class is initialised, before any fragment
     * exists; DEFAULT_DATA below is built from it at that same moment.
     */
    private static Resources resources = MedicalRecordApplication.getInstance().getResources();

    /**
     * Fallback content with only a banner section and a tool section. The banner img is
     * DEFAULT_BANNER, so the bundled picture is shown. Tool titles come from localized strings,
     * and because no tool has an img field, each tool takes its icon from the id map in initTool.
     */
    private static final String DEFAULT_DATA = "{index: [\"banner\",\"tool\"]," +
            "banner:[{\"pixel_x\":720,\"pixel_y\":370,\"img\":\"" + DEFAULT_BANNER + "\",\"url\":\"http://banner.example/default\"}], " +
            "tool:[{\"id\":\"herb\",\"title\":\"" + resources.getString(R.string.entry_herb) + "\",\"url\":\"elephant://herb/\"},{\"id\":\"presc\",\"title\":\"" + resources.getString(R.string.entry_presc) + "\",\"url\":\"elephant://presc/\"},{\"id\":\"book\",\"title\":\"" + resources.getString(R.string.entry_book) + "\",\"url\":\"elephant://book/\"},{\"id\":\"case\",\"title\":\"" + resources.getString(R.string.entry_case) + "\",\"url\":\"elephant://case/\"},{\"id\":\"video\",\"title\":\"" + resources.getString(R.string.entry_video) + "\",\"url\":\"elephant://video/\"},{\"id\":\"audio\",\"title\":\"" + resources.getString(R.string.entry_audio) + "\",\"url\":\"elephant://audio/\"},{\"id\":\"weiwen\",\"title\":\"" + resources.getString(R.string.entry_weiwen) + "\",\"url\":\"elephant://weiwen/\"},{\"id\":\"point\",\"title\":\"" + resources.getString(R.string.entry_points) + "\",\"url\":\"elephant://point/\"},{\"id\":\"patent_presc\",\"title\":\"" + resources.getString(R.string.entry_patent_presc) + "\",\"url\":\"elephant://patent_presc/\"},{\"id\":\"more\",\"title\":\"" + resources.getString(R.string.entry_more) + "\",\"url\":\"elephant://more/\"}]}";

    /**
     * Registers for EventBus delivery of WeiwenEvent to onEventMainThread; the unregister in
     * onDestroy is its pair and makes the bus drop its reference to this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the activity and inflater for the section builders before calling init(), which must
     * run after mView is inflated because it looks up child views from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();

        mView = inflater.inflate(R.layout.fragment_discovery, container, false);
        mInflater = inflater;
        init();

        //统计
        UigsUtil.pbUigsPvLog("normal", PAGE, PAGE_NAME, "", null);
        return mView;
    }

    /**
     * Wires this fragment both as the handler that decides whether a refresh may start and as the
     * listener that draws the header while pulling.
     */
    private void initPullRefresh() {
        mScrollView = (ScrollView) mView.findViewById(R.id.scrollView);
        mContent = (PtrFrameLayout) mView.findViewById(R.id.content);
        mContent.setPtrHandler(this);
        mContent.addPtrUIHandler(this);
        mRefreshImage = (ImageView) mView.findViewById(R.id.refreshImg);
        mRefreshBeginImages = new int[]{R.drawable.refresh_0, R.drawable.refresh_1, R.drawable.refresh_2, R.drawable.refresh_3, R.drawable.refresh_4, R.drawable.refresh_5, R.drawable.refresh_6, R.drawable.refresh_7, R.drawable.refresh_8, R.drawable.refresh_9, R.drawable.refresh_10, R.drawable.refresh_11, R.drawable.refresh_12, R.drawable.refresh_13, R.drawable.refresh_14, R.drawable.refresh_15, R.drawable.refresh_16, R.drawable.refresh_17, R.drawable.refresh_18, R.drawable.refresh_19, R.drawable.refresh_20, R.drawable.refresh_21, R.drawable.refresh_22, R.drawable.refresh_23, R.drawable.refresh_24};
    }

    /**
     * Order matters here: initPullRefresh assigns mContent and mScrollView before any content is
     * built. initContent ends with mContent.refreshComplete(), and the search dialog's dismiss
     * listener scrolls mScrollView.
     */
    private void init() {
        mSuggDialog = new SuggDialog(mActivity);
        mSuggDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Returns the page to the top whenever the search dialog closes.
                mScrollView.scrollTo(0, 0);
            }
        });
        mDiscoveryList = (LinearLayout) mView.findViewById(R.id.discovery_list);
        // Cache file path shared by loadFromFile and saveData.
        mDataFileName = FileUtil.createExternalFilePath("medical_record/homepage", DATA_FILE_NAME);

        //初始化下拉刷新控件
        initPullRefresh();

        //首先加载本地数据显示，如果没有再加载默认内容
        if (!loadFromFile()) {
            // Reached when the file is missing or unreadable, is not valid JSON, is refused by
            // localVideoCheck, or initContent threw while building from it.
            loadDefault();
        }
        //自动刷新结果
        mContent.autoRefresh();
    }

    /**
     * 读取本地文件
     */
    private boolean loadFromFile() {

        // Succeeds only when the cached bytes decode as UTF-8 JSON, pass localVideoCheck and build
        // without throwing; any exception is printed and reported as false.
        boolean loadSuccess = false;
        File dataFile = new File(mDataFileName);
        // A null result is treated as having no cache.
        byte[] data = IOUtil.readFromFile(dataFile);
        if (data != null) {
            try {
                String content = new String(data, "utf-8");
                JsonParser parser = new JsonParser();
                JsonObject json = parser.parse(content).getAsJsonObject();
                // A cache whose video entries lack album names is refused, so the caller falls
                // back to the defaults.
                if (localVideoCheck(json)) {
                    initContent(json);
                    loadSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return loadSuccess;
    }

    /**
     * 检查本地缓存的视频数据是否可用
     *
     * @return true 可以使用本地数据，false 不可以使用本地数据
     */
    private boolean localVideoCheck(JsonObject object) {
        // Starts at true and is only lowered by the checks below. A missing video object gives
        // false, and so does a video object without a content array. An empty content array gives
        // true, and a first entry without "album" gives false. Only the first entry is checked,
        // and a throw, such as that entry not being an object, leaves the value true.
        boolean canLocal = true;
        try {
            JsonObject video = DefaultGsonUtil.getAsJsonObject(object, TYPE_VIDEO, null);
            if (video != null) {
                JsonArray videoContent = DefaultGsonUtil.getAsJsonArray(video, "content", null);
                if (videoContent != null) {
                    if (videoContent.size() > 0) {
                        JsonElement element = videoContent.get(0);
                        //缺少album字段时不使用本地数据
                        String album = DefaultGsonUtil.getAsString(element.getAsJsonObject(), "album", null);
                        if (album == null) {
                            canLocal = false;
                        }
                    }
                } else canLocal = false;
            } else canLocal = false;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return canLocal;
    }

    /**
     * 加载默认内容
     */
    private void loadDefault() {
        //置为需要更新标识
        mRefresh = true;
        // The default string is parsed and built exactly like downloaded content; a failure is
        // printed and leaves whatever initContent had already added.
        try {
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(DEFAULT_DATA).getAsJsonObject();
            initContent(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新内容
     */
    private void load() {
        // Any earlier task is marked stopped before it is replaced, so only one fetch is tracked.
        // The request is a GET, and its reply reaches onSuccess or onFailure with CODE_LOAD
        // through the MedicalRecordResponseCallback wrapper.
        if (mTask != null) {
            mTask.setStopped(true);
        }
        mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_homepage", ""), false, AsyncNetWorkTask.GET, CODE_LOAD);
        mTask.execute();
    }

    /**
     * 初始化不同的内容
     *
     * @param type 内容类型
     * @param json json数据
     */
    private void init(String type, JsonElement json) {
        // Names not listed here match no branch and are skipped, so section types this class does
        // not know are ignored.
        if (TYPE_BANNER.equals(type)) {
            initBanner(json);
        } else if (TYPE_TOOL.equals(type)) {
            initTool(json);
        } else if (TYPE_BOOK.equals(type)) {
            initBook(json);
        } else if (TYPE_AUDIO_ALBUM.equals(type)) {
            initAudio(json);
        } else if (TYPE_VIDEO.equals(type)) {
            initVideo(json);
        } else if (TYPE_WEIWEN.equals(type)) {
            initWeiwen(json);
        } else if (TYPE_WEEKLY.equals(type)) {
            initWeekly(json);
        } else if (TYPE_QA.equals(type)) {
            initQA(json);
        }
    }

    /**
     * 初始化banner
     *
     * @param json json数据
     */
    private void initBanner(JsonElement json) {
        // An empty array adds nothing at all, not even the search box that lives in this layout.
        JsonArray banners = json.getAsJsonArray();
        if (banners.size() == 0) return;
        View bannerView = mInflater.inflate(R.layout.discovery_banner, mDiscoveryList, false);
        bannerView.findViewById(R.id.input1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSuggDialog.show();

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "search", "搜索框", "", "", null);
            }
        });
        ConvenientBanner banner = (ConvenientBanner) bannerView.findViewById(R.id.banner);
        // pixelX starts at 1 so the height division below can never divide by zero; after the loop
        // both values hold the largest width and height among the banners used.
        int pixelX = 1, pixelY = 0;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;

        ArrayList<String[]> imageUrls = new ArrayList<>();
        // At most 7 banners are used.
        for (int i = 0; i < banners.size() && i < 7; i++) {
            JsonObject bannerObject = banners.get(i).getAsJsonObject();
            String img = DefaultGsonUtil.getAsString(bannerObject, "img", "");
            String url = DefaultGsonUtil.getAsString(bannerObject, "url", "");
            int py = DefaultGsonUtil.getAsInt(bannerObject, "pixel_y", 0);
            int px = DefaultGsonUtil.getAsInt(bannerObject, "pixel_x", 0);
            if (py > pixelY) pixelY = py;
            if (px > pixelX) pixelX = px;
            imageUrls.add(new String[]{img, url});
        }

        //设置banner合适的高度
        pixelY = pixelY * displayWidth / pixelX;
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        params.height = pixelY;
        banner.setLayoutParams(params);

        //初始化ViewPager
        banner.setPages(
                new CBViewHolderCreator<NetworkImageHolderView>() {
                    @Override
                    public NetworkImageHolderView createHolder() {
                        // Each page is drawn by a NetworkImageHolderView fed one {img, url} pair
                        // from imageUrls.
                        return new NetworkImageHolderView();
                    }
                }, imageUrls);

        //如果有两个以上，显示指示器，并自动轮播，5秒一次
        if (imageUrls.size() > 1) {
            banner.setPageIndicator(new int[]{R.drawable.bg_page_unselected, R.drawable.bg_page_selected})
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            banner.startTurning(5000);
        } else {
            // With a single banner, manual paging is turned off so the page cannot be swiped.
            banner.setManualPageable(false);
        }

        mDiscoveryList.addView(bannerView);
    }

    /**
     * 初始化工具标签
     *
     * @param json 工具json
     */
    private void initTool(JsonElement json) {
        // An empty array adds no grid and leaves mToolData as it was from any earlier build.
        JsonArray tools = json.getAsJsonArray();
        if (tools.size() == 0) return;
        // Kept for the more-dialog that gotoUrl builds on first use.
        mToolData = tools;

        //关联映射表
        HashMap<String, Integer> toolIconMapping = new HashMap<>();
        // Local icons exist only for these ids; they are used when a tool has no img.
        toolIconMapping.put("herb", R.drawable.yao_icon);
        toolIconMapping.put("presc", R.drawable.fang_icon);
        toolIconMapping.put("book", R.drawable.dianji_icon);
        toolIconMapping.put("case", R.drawable.yian_icon);
        toolIconMapping.put("video", R.drawable.shiping_icon);
        toolIconMapping.put("audio", R.drawable.jiangtang_icon);
        toolIconMapping.put("weiwen", R.drawable.news_icon);
        toolIconMapping.put("point", R.drawable.xuewei_icon);
        toolIconMapping.put("patent_presc", R.drawable.zhongchengyao_icon);

        toolIconMapping.put("more", R.drawable.gengduo_icon);

        GridView list = (GridView) mInflater.inflate(R.layout.discovery_tool, mDiscoveryList, false);
        ArrayList<View> items = new ArrayList<>();
        View more = null;
        for (JsonElement element : tools) {
            JsonObject tool = element.getAsJsonObject();
            String id = DefaultGsonUtil.getAsString(tool, "id", "");
            String title = DefaultGsonUtil.getAsString(tool, "title", "");
            String img = DefaultGsonUtil.getAsString(tool, "img", "");

            //初始化标签视图
            View toolItem = mInflater.inflate(R.layout.discovery_tool_item, list, false);
            NetWorkImageView icon = (NetWorkImageView) toolItem.findViewById(R.id.tool_icon);
            TextView name = (TextView) toolItem.findViewById(R.id.tool_name);
            name.setText(title);

            //如果url为空，使用默认图片
            if (img.length() == 0) {
                icon.setImageResource(toolIconMapping.get(id));
            } else {
                icon.setUrl(img);
            }
            // The whole tool object rides on the view, so the click listener can read its id, url
            // and title.
            toolItem.setTag(tool);

            // The more entry is held aside rather than kept in its place.
            if ("more".equals(id)) {
                more = toolItem;
            } else {
                items.add(toolItem);
            }
        }

        ArrayList<View> finalTools = new ArrayList<>();
        // With more than 8 ordinary tools, the first 7 are shown followed by the more entry,
        // giving 8 cells. The default data has 9 ordinary tools plus more, so 7 plus more appear.
        // With 8 or fewer, all are shown and the more entry is left out.
        if (items.size() > 8) {
            finalTools.addAll(items.subList(0, 7));
            finalTools.add(more);
        } else {
            finalTools = items;
        }
        list.setAdapter(new CommonAdapter(finalTools));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JsonObject tool = (JsonObject) view.getTag();
                String id_ = DefaultGsonUtil.getAsString(tool, "id", "");
                // The book tool opens the book activity directly with tag "1"; every other tool,
                // the more entry included, goes through gotoUrl.
                if (!TYPE_BOOK.equals(id_)) {
                    String url = DefaultGsonUtil.getAsString(tool, "url", "");
                    gotoUrl(url);
                } else {
                    Intent intent = new Intent(getActivity(), MedicalBookActivity.class);
                    intent.putExtra("tag", "1");
                    getActivity().startActivity(intent);
                }

                //统计
                String title = DefaultGsonUtil.getAsString(tool, "title", "");
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "tool", "工具", "", position, title, "", null);
            }
        });
        mDiscoveryList.addView(list);
    }

    /**
     * 初始化书籍
     *
     * @param json 书籍json
     */
    private void initBook(JsonElement json) {
        // Unlike the other sections, an empty array still adds this section; addBooks then fills
        // it from the shelf alone.
        JsonArray books = json.getAsJsonArray();
        View bookView = mInflater.inflate(R.layout.discovery_book, mDiscoveryList, false);
        bookView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUrl("elephant://book");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "book_more", "更多书籍", "", "", null);
            }
        });
        TextView title = (TextView) bookView.findViewById(R.id.section_title);
        title.setText(resources.getString(R.string.entry_book_shelf));

        // Clicks read the book id that addBooks stores as each cell's tag.
        mBookList = (GridView) bookView.findViewById(R.id.book_list);
        mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String bookId = (String) view.getTag();
                gotoUrl("elephant://book/" + bookId);

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "book", "书籍", "", position, "", "", null);
            }
        });
        // Preferences are only assigned here, which is why addBooks can run only once a book
        // section exists; its null check on mRecommendBooks ensures that.
        mPreferences = mActivity.getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
        mRecommendBooks = new ArrayList<>();
        mBookViews = new ArrayList<>();
        // The adapter is built over mBookViews once per section; addBooks refills that list later.
        mBookAdapter = new CommonAdapter(mBookViews);
        mBookList.setAdapter(mBookAdapter);
        // Recommended books are kept in the order received; addBooks decides which of them are
        // shown.
        for (JsonElement element : books) {
            JsonObject book = element.getAsJsonObject();
            MedicalBook b = new MedicalBook();
            b.parseJson(book);
            mRecommendBooks.add(b);
        }
        addBooks();
        mDiscoveryList.addView(bookView);
    }

    /**
     * 添加书籍。规则如下：先添加已加入书架的书，依次添加推荐书籍直至四本。
     */
    private void addBooks() {
        // Runs from initBook and from onResume; it returns at once until a book section has been
        // built.
        if (mRecommendBooks == null) return;

        //获取已加入书架的书籍
        BookDownloadDao dao = new BookDownloadDao();
        // Shelf books come first, in the order the DAO returns them; a null result counts as an
        // empty shelf.
        ArrayList<MedicalBook> bookShelf = new ArrayList<>();
        ArrayList<MedicalBook> shelfBooks = dao.queryAllBook(AppConfig.UID);
        if (shelfBooks != null)
            bookShelf.addAll(shelfBooks);
        int index = 0;
        // Recommended books fill the list up to 4, skipping any already present by id. For
        // example, shelf [A] with recommended [A, B, C, D, E] gives A, B, C, D: A is skipped as a
        // duplicate and E is never reached. A shelf of 4 or more takes no recommendations.
        while (bookShelf.size() < 4 && index < mRecommendBooks.size()) {
            MedicalBook book = mRecommendBooks.get(index);
            boolean contained = false;
            for (MedicalBook sb : bookShelf) {
                if (sb.getId().equals(book.getId())) {
                    contained = true;
                    break;
                }
            }
            if (!contained)
                bookShelf.add(book);
            index++;
        }

        //初始化视图
        mBookViews.clear();
        // Only the first 4 are drawn, even when the shelf holds more.
        for (int i = 0; i < 4 && i < bookShelf.size(); i++) {
            MedicalBook book = bookShelf.get(i);
            View bookItem = mInflater.inflate(R.layout.discovery_book_item, mBookList, false);
            NetWorkImageView icon = (NetWorkImageView) bookItem.findViewById(R.id.book_img);
            TextView name = (TextView) bookItem.findViewById(R.id.book_name);
            TextView pro = (TextView) bookItem.findViewById(R.id.progress);
            icon.setUrl(book.getImg());
            name.setText(book.getBookName());

            // Progress is stored per book under the id followed by "cur_percent". A value of 0,
            // which includes a missing entry, shows the unread label; otherwise 35, for example,
            // shows as "35%".
            int percent = mPreferences.getInt(book.getId() + "cur_percent", 0);
            if (percent == 0)
                pro.setText(resources.getString(R.string.entry_book_unread));
            else
                pro.setText(percent + "%");
            // This id tag is what the grid click turns into a book URL.
            bookItem.setTag(book.getId());
            mBookViews.add(bookItem);
        }

        //更新视图
        mBookAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化音频
     *
     * @param json 音频json
     */
    private void initAudio(JsonElement json) {
        // An empty array adds nothing; at most the first 2 albums are shown.
        JsonArray audios = json.getAsJsonArray();
        if (audios.size() == 0) return;
        View audioView = mInflater.inflate(R.layout.discovery_audio, mDiscoveryList, false);
        audioView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUrl("elephant://audio");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "audio_more", "更多音频", "", "", null);
            }
        });
        TextView title = (TextView) audioView.findViewById(R.id.section_title);
        title.setText(resources.getString(R.string.entry_audio_entry));

        GridView list = (GridView) audioView.findViewById(R.id.audio_list);
        ArrayList<View> items = new ArrayList<>();
        for (int i = 0; i < 2 && i < audios.size(); i++) {
            JsonObject audio = audios.get(i).getAsJsonObject();
            String id = DefaultGsonUtil.getAsString(audio, "id", "");
            String img = DefaultGsonUtil.getAsString(audio, "img", "");
            String name = DefaultGsonUtil.getAsString(audio, "name", "");
            String summary = DefaultGsonUtil.getAsString(audio, "summary", "");

            //初始化视图
            View audioItem = mInflater.inflate(R.layout.discovery_audio_item, list, false);
            NetWorkImageView img_ = (NetWorkImageView) audioItem.findViewById(R.id.album_img);
            TextView name_ = (TextView) audioItem.findViewById(R.id.album_title);
            TextView summary_ = (TextView) audioItem.findViewById(R.id.album_info);
            img_.setUrl(img);
            name_.setText(name);
            summary_.setText(summary);
            // Album id tag, read by the click listener to build the album URL with from=1.
            audioItem.setTag(id);
            items.add(audioItem);
        }
        list.setAdapter(new CommonAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String albumId = (String) view.getTag();
                gotoUrl("elephant://audio/album/" + albumId + "?from=1");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "audio", "音频", "", position, "", "", null);
            }
        });
        mDiscoveryList.addView(audioView);
    }

    /**
     * 初始化视频
     *
     * @param json 视频json
     */
    private void initVideo(JsonElement json) {
        // Video data is an object with a content array of albums and an optional tags array;
        // without content the whole section is skipped.
        JsonObject video = json.getAsJsonObject();
        JsonArray videos = DefaultGsonUtil.getAsJsonArray(video, "content", null);
        if (videos == null) return;
        View videoView = mInflater.inflate(R.layout.discovery_video, mDiscoveryList, false);
        videoView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUrl("elephant://video");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "video_more", "更多视频", "", "", null);
            }
        });
        TextView title = (TextView) videoView.findViewById(R.id.section_title);
        title.setText(resources.getString(R.string.entry_video_entry));

        GridView list = (GridView) videoView.findViewById(R.id.video_list);
        ArrayList<View> items = new ArrayList<>();
        // Looks at the first 4 entries only, and skips entries with an empty album, so fewer than
        // 4 cells may appear.
        for (int i = 0; i < 4 && i < videos.size(); i++) {
            JsonObject audio = videos.get(i).getAsJsonObject();
            // The album name serves both as the identifier and as the visible title.
            String id = DefaultGsonUtil.getAsString(audio, "album", "");
            String img = DefaultGsonUtil.getAsString(audio, "album_img", "");
            int num = DefaultGsonUtil.getAsInt(audio, "count", 0);

            if (id == null || "".equals(id)) continue;
            //初始化视图
            View videoItem = mInflater.inflate(R.layout.discovery_video_item, list, false);
            NetWorkImageView videoIMg = (NetWorkImageView) videoItem.findViewById(R.id.video_img);
            TextView videoTitle = (TextView) videoItem.findViewById(R.id.video_title);
            TextView albumNum = (TextView) videoItem.findViewById(R.id.album_num);
            // Without album_img, the image view keeps whatever its layout gives it.
            if (img != null && !"".equals(img)) {
                videoIMg.setUrl(img);
            }
            videoTitle.setText(id);
            // Episode count, e.g. count 12 shows as 共12集; a missing count shows 0.
            albumNum.setText("共" + num + "集");

            videoItem.setTag(id);
            items.add(videoItem);
        }
        list.setAdapter(new CommonAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String albumTag = (String) view.getTag();

                if (albumTag != null) {
                    // The album name is passed as albumTag to the detail screen.
                    Intent albumIntent = new Intent(mActivity, ToolVideoAlbumDetailActivity.class);
                    albumIntent.putExtra("albumTag", albumTag);
                    mActivity.startActivity(albumIntent);
                    //统计
                    UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "video", "视频", "", position, "", "", null);
                }

            }
        });
        mDiscoveryList.addView(videoView);

        //视频标签
        videos = DefaultGsonUtil.getAsJsonArray(video, "tags", null);

        // The tags array reuses the videos variable; when it is absent, the type grid is left
        // unfilled. Up to 4 tags are shown.
        if (videos != null) {
            list = (GridView) videoView.findViewById(R.id.video_type);
            items = new ArrayList<>();
            for (int i = 0; i < 4 && i < videos.size(); i++) {
                JsonObject tag = videos.get(i).getAsJsonObject();
                String title_ = DefaultGsonUtil.getAsString(tag, "title", "");
                String url = DefaultGsonUtil.getAsString(tag, "url", "");

                //初始化视图
                TextView typeItem = (TextView) mInflater.inflate(R.layout.discovery_video_type, list, false);
                typeItem.setText(title_);
                // Each tag view carries its url, but the click below passes the visible title as
                // the "tag" extra.
                typeItem.setTag(url);
                items.add(typeItem);
            }
            list.setAdapter(new CommonAdapter(items));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Errors while launching are printed, not rethrown.
                    try {
                        TextView v = (TextView) view;
                        String tag = v.getText().toString();

                        if (mActivity != null) {
                            Intent intent = new Intent(mActivity, ToolVideoAlbumListActivity.class);
                            intent.putExtra("tag", tag);
                            mActivity.startActivity(intent);
                        }
                        //记录点击数
                        UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "video_tag", "视频分类", "", position, tag, "", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * 周刊
     *
     * @param json 周刊json
     */
    private void initWeekly(JsonElement json) {

        // A null or empty array adds nothing.
        JsonArray weeklys = json.getAsJsonArray();
        if (weeklys == null || weeklys.size() == 0) return;

        View weeklyView = mInflater.inflate(R.layout.discovery_weekly, mDiscoveryList, false);
        weeklyView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ToolWeeklyListActivity.class);
                mActivity.startActivity(intent);
                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "weekly_more", "更多周刊", "", "", null);
                MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), "entry_weekly_more");
            }
        });

        TextView title = (TextView) weeklyView.findViewById(R.id.section_title);
        title.setText(resources.getString(R.string.entry_weekly_entry));

        // Counts the valid issues added so far; its value 0 also marks the first valid issue,
        // which alone triggers the recommendation check.
        int firstWeeklyPos = 0;
        GridView list = (GridView) weeklyView.findViewById(R.id.weekly_list);
        ArrayList<View> items = new ArrayList<>();
        // Considers the first 3 entries; an entry with no id, read as -1, is skipped.
        for (int i = 0; i < 3 && i < weeklys.size(); i++) {
            JsonObject weeklyObject = weeklys.get(i).getAsJsonObject();
            if (weeklyObject != null) {
                int id = DefaultGsonUtil.getAsInt(weeklyObject, "id", -1);
                long pub_time = DefaultGsonUtil.getAsLong(weeklyObject, "pub_time", 0);
                int num = DefaultGsonUtil.getAsInt(weeklyObject, "no", 0);
                String img = DefaultGsonUtil.getAsString(weeklyObject, "img", "");
                if (id != -1) {
                    WeeklyItem weeklyItem = new WeeklyItem(String.valueOf(id), pub_time, img, num, id);
                    View v = mInflater.inflate(R.layout.discovery_weekly_item, list, false);
                    NetWorkImageView mWeeklyImg = (NetWorkImageView) v.findViewById(R.id.weekly_img);
                    TextView mNum = (TextView) v.findViewById(R.id.num);
                    mWeeklyImg.setUrl(img);
                    // Issue numbers below 10 get a leading zero: 7 shows as 07期, 12 as 12期.
                    mNum.setText(num < 10 ? "0" + num + "期" : num + "期");
                    mNum.setVisibility(View.VISIBLE);
                    ImageView bottomBanner = (ImageView) v.findViewById(R.id.bottom_banner);
                    bottomBanner.setVisibility(View.VISIBLE);
                    v.setTag(weeklyItem);
                    items.add(v);
                    if (firstWeeklyPos == 0) {
                        final WeeklyItem weeklyRecommItem = weeklyItem;
                        // Posted with a 50 ms delay through a Handler on the current thread's
                        // looper, so the dialog check runs after this build has returned rather
                        // than partway through it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                weeklyRecommendation(weeklyRecommItem);
                            }
                        }, 50);
                    }
                    firstWeeklyPos++;
                }
            }
        }

        // Blank cells with null tags pad the grid to exactly 3 cells; the click listener ignores
        // them.
        for (int i = firstWeeklyPos; i < 3; i++) {
            View v = mInflater.inflate(R.layout.discovery_weekly_item, list, false);
            v.setTag(null);
            items.add(v);
        }

        list.setAdapter(new CommonAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    WeeklyItem weeklyItem = (WeeklyItem) view.getTag();
                    if (weeklyItem != null) {
                        String weeklyItemId = weeklyItem.getId();
                        Intent intent = new Intent(mActivity, ToolbarWebViewActivity.class);
                        // Opens the issue page with its id, plus l=1 or l=0 by login state, and
                        // then tells MediaPlayService that the weekly screen is starting.
                        intent.putExtra("webview_open_url", AppUtil.getHtmlUrl("/zhongyibang/weekly", "&id=" + weeklyItemId + "&l=" + (AppConfig.LOGIN ? "1" : "0")));
                        mActivity.startActivity(intent);

                        Intent intent2 = new Intent(mActivity, MediaPlayService.class);
                        intent2.putExtra("type", MediaPlayService.FROM_WEEKLY);
                        mActivity.startService(intent2);

                        //统计
                        UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "weekly_tag", "视频分类", weeklyItemId, position, weeklyItemId, "", null);
                        MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), "entry_weekly_item");
                    }
                }

            }
        });
        mDiscoveryList.addView(weeklyView);
    }


    /**
     * Shows the recommendation dialog only when three things hold: the issue id differs from the
     * one stored under weekly_recommend_id, no dialog has yet been tried by this fragment, and the
     * activity is not finishing. The flag is set before the activity check, so a finishing
     * activity uses up the one attempt. Nothing here stores the id.
     */
    private void weeklyRecommendation(WeeklyItem recommWeeklyItem) {
        if (recommWeeklyItem != null) {
            String recommWeeklyId = recommWeeklyItem.getId();
            SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
            if (preferences != null) {
                String orgWeeklyRecommId = preferences.getString("weekly_recommend_id", "");
                if (!recommWeeklyId.equals(orgWeeklyRecommId)) {
                    if (!weeklyRecommShowed) {
                        weeklyRecommShowed = true;
                        if (mActivity != null && !mActivity.isFinishing()) {
                            dialog = new WeeklyRecommDialog(mActivity, recommWeeklyItem);
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化微文
     *
     * @param json 微文json
     */
    private void initWeiwen(JsonElement json) {
        // An empty array adds nothing; up to 3 articles are shown.
        JsonArray weiwens = json.getAsJsonArray();
        if (weiwens.size() == 0) return;

        // Ids already read by the current user, used to grey titles while building.
        informations = new InformationDao().queryInformation(AppConfig.UID);
        // Rebuilt on each build, so events only reach the titles of the current section.
        mWeiwens = new HashMap<>();
        View weiwenView = mInflater.inflate(R.layout.discovery_weiwen, mDiscoveryList, false);

        // Two separate controls both open the article list and log the same entry.
        weiwenView.findViewById(R.id.more_weiwen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUrl("elephant://weiwen");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "weiwen_more", "更多资讯", "", "", null);
            }
        });

        weiwenView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoUrl("elephant://weiwen");

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "weiwen_more", "更多资讯", "", "", null);
            }
        });

        TextView title = (TextView) weiwenView.findViewById(R.id.section_title);
        title.setText(resources.getString(R.string.entry_weiwen_entry));

        GridView list = (GridView) weiwenView.findViewById(R.id.weiwen_list);
        ArrayList<View> items = new ArrayList<>();
        for (int i = 0; i < 3 && i < weiwens.size(); i++) {
            JsonObject weiwen = weiwens.get(i).getAsJsonObject();
            String id = DefaultGsonUtil.getAsString(weiwen, "id", null);
            String name = DefaultGsonUtil.getAsString(weiwen, "title", "");
            String img = DefaultGsonUtil.getAsString(weiwen, "img", "");
            String account = DefaultGsonUtil.getAsString(weiwen, "account", "");
            View weiwenItem = mInflater.inflate(R.layout.discovery_weiwen_item, list, false);
            NetWorkImageView picView = (NetWorkImageView) weiwenItem.findViewById(R.id.article_img);
            TextView titleView = (TextView) weiwenItem.findViewById(R.id.article_title);

            TextView sourceView = (TextView) weiwenItem.findViewById(R.id.article_src);
            // Titles of read articles are drawn in grey 0xff999999, the same colour used on click
            // and by onEventMainThread.
            if (id != null && informations != null && informations.contains(id)) {
                titleView.setTextColor(0xff999999);
            }
            // With no image, the picture view is hidden entirely.
            if (img.length() > 0) {
                picView.setUrl(img);
            } else {
                picView.setVisibility(View.GONE);
            }
            titleView.setText(name);
            sourceView.setText(account);
            // The full article object is the tag, so the click can read its urls and image.
            weiwenItem.setTag(weiwen);
            items.add(weiwenItem);
            // Articles without an id are still shown but cannot be greyed later by events.
            if (id != null && titleView != null)
                mWeiwens.put(id, titleView);
        }
        list.setAdapter(new CommonAdapter(items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Greys the title at once rather than waiting for the saved read state.
                TextView title = (TextView) view.findViewById(R.id.article_title);
                if (title != null) {
                    //立即更改字体颜色吧
                    title.setTextColor(0xff999999);
                }

                JsonObject weiwen = (JsonObject) view.getTag();
                // url is passed as the share link, while actual_url is the page actually opened.
                // When an id is present, it is saved as read in the background.
                String shareUrl = DefaultGsonUtil.getAsString(weiwen, "url", "");
                String url = DefaultGsonUtil.getAsString(weiwen, "actual_url", "");
                String img = DefaultGsonUtil.getAsString(weiwen, "img", "");
                String wid = DefaultGsonUtil.getAsString(weiwen, "id", null);
                if (wid != null)
                    new InformationDao().asyncSaveInformation(wid, AppConfig.UID);
                Intent intent = new Intent(mActivity, ToolbarWebViewShareActivity.class);
                intent.putExtra("webview_open_url", url);
                intent.putExtra("shareurl", shareUrl);
                intent.putExtra("img", img);
                mActivity.startActivity(intent);

                //统计
                UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "weiwen", "微文", wid, position, "", url, null);
            }
        });
        mDiscoveryList.addView(weiwenView);
    }

    /**
     * Null data adds nothing; any throw while building is printed rather than passed on.
     */
    private void initQA(JsonElement json) {
        if (json != null) {
            try {
                mQAView = mInflater.inflate(R.layout.discovery_qa, mDiscoveryList, false);
                JsonObject qa = json.getAsJsonObject();
                boolean done = DefaultGsonUtil.getAsBoolean(qa, "done", false);
                String tips = DefaultGsonUtil.getAsString(qa, "tips", "");
                TextView qaBtn = (TextView) mQAView.findViewById(R.id.qa_btn);
                qaBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, ToolbarWebViewActivity.class);
                        intent.putExtra("webview_open_url", AppUtil.getHtmlUrl("/zhongyibang/yian/answer", ""));
                        mActivity.startActivity(intent);
                    }
                });
                // done picks both the label and the selected state; addQA applies the same mapping
                // from the stored flag.
                if (done) {
                    qaBtn.setText(resources.getString(R.string.entry_day_qa_answered));
                    qaBtn.setSelected(true);
                } else {
                    qaBtn.setText(resources.getString(R.string.entry_day_qa_answer));
                    qaBtn.setSelected(false);
                }

                // Tips replace the layout text only when non-empty.
                if (!TextUtils.isEmpty(tips)) {
                    ((TextView) mQAView.findViewById(R.id.tips)).setText(tips);
                }
                mDiscoveryList.addView(mQAView);
                // The done flag is stored under qa_done so addQA can restore it on resume without
                // a new request.
                SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
                if (preferences != null) {
                    preferences.edit().putBoolean("qa_done", done).apply();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //在onResume中使用，为了省流量，用缓存
    private void addQA() {
        // Does nothing until a quiz section exists.
        SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
        if (preferences != null && mQAView != null) {
            boolean done = preferences.getBoolean("qa_done", false);
            TextView qaBtn = (TextView) mQAView.findViewById(R.id.qa_btn);
            if (done) {
                qaBtn.setText(resources.getString(R.string.entry_day_qa_answered));
                qaBtn.setSelected(true);
            } else {
                qaBtn.setText(resources.getString(R.string.entry_day_qa_answer));
                qaBtn.setSelected(false);
            }

        }
    }

    /**
     * 跳转到url
     */
    private void gotoUrl(String url) {

        // The more-entry URL opens the full tool dialog, which is created on first use with the
        // mToolData of that moment and reused afterwards. Every other URL is handed to
        // AppUtil.gotoUrl for routing. url must not be null.
        if (url.equals("elephant://more/")) {
            if (mToolDialog == null) {
                mToolDialog = new ToolDialog(mActivity, mToolData);
            }
            mToolDialog.show();
        } else {
            AppUtil.gotoUrl(url, mActivity);
        }
    }

    /**
     * Replaces the whole list: it clears every section, builds one section per name in index order
     * from the value under that name, and then ends any refresh in progress. The object is
     * expected to carry an index array. A null object changes nothing and leaves the refresh
     * indicator as it is.
     */
    public void initContent(JsonObject object) {

        if (object != null) {
            //清空内容
            mDiscoveryList.removeAllViews();
            JsonArray indexes = DefaultGsonUtil.getAsJsonArray(object, "index", null);
            for (JsonElement element : indexes) {
                String tag = element.getAsString();
                init(tag, object.get(tag));
            }
            mContent.refreshComplete();
        }
    }

    /**
     * Creates the file when it is missing and writes only when it exists or was just created. The
     * bytes are UTF-8 to match the decoding in loadFromFile, and errors are printed.
     */
    private void saveData(String json) {
        try {
            File f = new File(mDataFileName);
            boolean isCreated = true;
            if (!f.exists()) {
                isCreated = f.createNewFile();
            }
            if (isCreated) {
                IOUtil.WriteData(json.getBytes("utf-8"), f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 网络请求成功
     *
     * @param data        返回结果
     * @param url         请求的链接
     * @param requestCode 请求码
     */
    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Non-null replies are read as Gson objects with a code field; any code other than ok
        // shows a failure toast, clears the flag and ends the refresh.
        if (data != null) {
            JsonObject object = (JsonObject) data;
            String code = DefaultGsonUtil.getAsString(object, "code", null);
            if (requestCode == CODE_LOAD) {
                if (!"ok".equals(code)) {
                    Toast.makeText(mActivity, R.string.operation_fail, Toast.LENGTH_SHORT).show();
                    mRefresh = false;
                    mContent.refreshComplete();
                } else {
                    // This content object is what gets drawn and cached, in the same shape as
                    // DEFAULT_DATA.
                    JsonObject json = DefaultGsonUtil.getAsJsonObject(object, "content", null);
                    //刷新中则直接更新界面，否则标记为需要在onResume时从文件加载
                    if (mRefresh) {
                        initContent(json);
                        mRefresh = false;
                    } else {
                        mRefresh = true;
                    }
                    // Saved in both branches, so the next cold start, or a flagged onResume, shows
                    // this reply.
                    saveData(json.toString());
                }
            }
        }
    }

    /**
     * 网络请求失败
     *
     * @param error       异常信息
     * @param url         请求的链接
     * @param requestCode 请求码
     */
    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
        // Network errors keep the current content on screen; only the flag and the spinner are
        // reset.
        Toast.makeText(mActivity, R.string.network_useless, Toast.LENGTH_SHORT).show();
        mRefresh = false;
        mContent.refreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows init(), which has already loaded content and started a refresh.
        if (firstLoading) {
            firstLoading = false;
        } else {
            //切回到前台后需要更新一下下载状态
            if (mRefresh) {
                // The flag stays set when the cache cannot be loaded, so the next resume tries
                // again.
                if (loadFromFile()) {
                    mRefresh = false;
                }
            } else {
                // Otherwise only local updates run: reading progress may have changed while away,
                // and the quiz state is taken from preferences.
                addBooks();

                //更新答题
                addQA();
            }
        }
    }

    /**
     * 内部类 自定义Holder
     */
    public class NetworkImageHolderView implements com.bigkoo.convenientbanner.holder.Holder<String[]> {
        /**
         * One holder per banner page; params carries the page position sent with the click log.
         */
        private NetWorkImageView imageView;
        private HashMap<String, String> params;

        @Override
        public View createView(Context context) {
            // Builds a full-size, centre-cropped image whose click follows the url held in its
            // tag.
            params = new HashMap<>();
            imageView = new NetWorkImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = (String) view.getTag();
                    gotoUrl(url);
                    //统计
                    UigsUtil.pbUigsClickLog("normal", PAGE, PAGE_NAME, "banner", "banner", "", url, params);
                }
            });
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, String[] data) {
            //数组成员为图片地址和页面地址
            if (data[0].equals(DEFAULT_BANNER)) {
                //如果是默认图片，直接加载本地图片
                imageView.setImageResource(R.drawable.default_banner);
            } else {
                // Any value other than the marker is treated as an image URL.
                imageView.setUrl(data[0]);
            }
            // The page url goes in the tag for the click listener; the position in params is
            // overwritten on each update.
            imageView.setTag(data[1]);

            params.put("pos", String.valueOf(position));

        }
    }

    /**
     * Passes through to the search dialog once init() has created it.
     */
    public void loadHistoryAsync() {
        if (mSuggDialog != null)
            mSuggDialog.loadHistoryAsync();
    }

    /**
     * Forwards quit handling to the search dialog, if one exists.
     */
    public void onQuit() {
        if (mSuggDialog != null) {
            mSuggDialog.onQuit();
        }
    }

    /**
     * A pull refresh may start only when the scroll view is at its top, so a downward drag
     * anywhere else scrolls the page instead.
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        //如果原始滑动距离为0，表明已经最上方了
        return mScrollView.getScrollY() <= 0;
    }

    /**
     * Called both for user pulls and for the autoRefresh in init(); the flag makes onSuccess draw
     * the reply instead of only caching it.
     */
    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        //开始刷新
        mRefresh = true;
        load();
    }

    /**
     * These header state callbacks need no work; all header drawing happens in onUIPositionChange.
     */
    @Override
    public void onUIReset(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {

    }

    /**
     * Ignored while loading. Past the release threshold, the looping animation starts once; below
     * it, a frame is chosen by pull fraction as round(25 * percent), capped at 24. A fraction of
     * 0.5 gives round(12.5) = 13, so refresh_13 is shown; 1.0 gives 25, which is capped to
     * refresh_24.
     */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (status != PtrFrameLayout.PTR_STATUS_LOADING) {
            if (ptrIndicator.getCurrentPercent() > frame.getRatioOfHeaderToHeightRefresh()) {
                //播放动画
                if (mRefreshAnimation == null) {
                    mRefreshImage.setImageResource(R.drawable.refreshing);
                    // The refreshing drawable is cast to AnimationDrawable, and holding it doubles
                    // as the started-once guard.
                    mRefreshAnimation = (AnimationDrawable) mRefreshImage.getDrawable();
                    mRefreshAnimation.start();
                }
            } else {
                int index = Math.round(mRefreshBeginImages.length * ptrIndicator.getCurrentPercent());
                if (index > mRefreshBeginImages.length - 1)
                    index = mRefreshBeginImages.length - 1;
                mRefreshImage.setImageResource(mRefreshBeginImages[index]);
                if (mRefreshAnimation != null) {
                    // Dropping the reference lets the animation start again when the pull crosses
                    // the threshold once more.
                    mRefreshAnimation = null;
                }
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each WeiwenEvent. It greys the matching title
     * when that article is in the current section and ignores ids it does not hold.
     */
    public void onEventMainThread(WeiwenEvent event) {

        //阅读后更改微文标题颜色
        if (event != null && mWeiwens != null) {
            if (mWeiwens.containsKey(event.getId())) {
                TextView title = mWeiwens.get(event.getId());
                title.setTextColor(0xff999999);
            }
        }

    }

}
