/*
 * Shows a screen of article category tabs, each tied to one page of articles. On creation it reads
 * a local list through InformationDao and starts a network request for category names. A
 * successful reply goes to onSuccess, which collects the strings and has initArticles build a
 * leading ALL entry plus one entry per category. Each entry is a tab in the horizontal strip, an
 * item in the pop-up sift panel and an ArticlePageModule page in the pager, all at the same index.
 * Tapping a tab or sift item moves the pager; a page change then highlights the matching tab and
 * sift item and scrolls the strip. Article taps arrive as ArticleEvent through EventBus and open a
 * web view.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.ArticlePagerAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.InformationDao;
import com.evrovan.medicalrecord.message.ArticleEvent;
import com.evrovan.medicalrecord.module.ArticlePageModule;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewShareActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;
import com.evrovan.medicinelib.widgets.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolFineArticleEntryActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {
    /**
     * TAG and TAGNAME are the page identifiers passed to every UigsUtil log call in this class.
     */
    public static final String TAG = ToolFineArticleEntryActivity.class.getSimpleName();
    public static final String TAGNAME = "咨询";
    private LinearLayout mTagContainer;
    private View mCurrentTag;
    private View mBack;

    private ViewPager mArticlePager;
    private ArrayList<ArticlePageModule> articlePageModules;

    private View mSiftBtn;
    private View mSift;
    private View mMask;
    private FlowLayout mFlowLayout;
    private View mCurrentAttr;
    private HorizontalScrollView horizontalScrollView;

    private ArticlePagerAdapter adapter;

    /**
     * Number of tabs that fit across the screen; each tab gets one fifth of the screen width.
     */
    private static final int MINIMUMNUM = 5;

    /**
     * Width of one tab in pixels, for example 1080 / 5 = 216 on a 1080 px wide screen; also the
     * unit used by smoothScroll.
     */
    private float width;

    private ArrayList<String> informations;

    private AsyncNetWorkTask task;

    private static final String ALL = "全部";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fine_article);
        // Registration lets onEventMainThread receive ArticleEvent; onDestroy unregisters to
        // match.
        EventBus.getDefault().register(this);
        init();
        UigsUtil.pbUigsPvLog("article_tag", TAG, TAGNAME, "", null);
    }

    private void init() {
        // The float cast keeps the fraction; integer division would drop it before the (int) casts
        // in the item builders.
        width = DeviceUtil.ScreenWidthInPixels / (float) MINIMUMNUM;

        // back
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        // banner
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.banner);
        mSiftBtn = findViewById(R.id.sift_btn);
        mSiftBtn.setOnClickListener(this);

        mMask = findViewById(R.id.mask);
        mMask.setOnClickListener(this);
        mSift = findViewById(R.id.sift);

        mTagContainer = (LinearLayout) findViewById(R.id.tags_container);
        mFlowLayout = (FlowLayout) findViewById(R.id.banner_attrs_container);

        // article pager
        mArticlePager = (ViewPager) findViewById(R.id.article_pager);
        articlePageModules = new ArrayList<>();
        // The adapter is built over the still-empty list; initArticles fills it later and then
        // notifies the adapter.
        adapter = new ArticlePagerAdapter(articlePageModules);
        mArticlePager.setAdapter(adapter);
        mArticlePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears the previous highlight first so that only one tab is selected at a time.
                if (mCurrentTag != null) {
                    mCurrentTag.setSelected(false);
                }
                // Position doubles as a child index because initArticles adds tab, sift item and
                // page in the same order; the check skips highlighting when no tab exists at that
                // index.
                if (position < mTagContainer.getChildCount()) {
                    mCurrentTag = mTagContainer.getChildAt(position);
                    mCurrentTag.setSelected(true);
                    smoothScroll(position);
                }
                if (mCurrentAttr != null) {
                    mCurrentAttr.setSelected(false);
                }
                // Same index mapping and guard as for the tabs, applied to the sift panel items.
                if (position < mFlowLayout.getChildCount()) {
                    mCurrentAttr = mFlowLayout.getChildAt(position);
                    mCurrentAttr.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The same list is handed to every ArticlePageModule built in initArticles.
        informations = new InformationDao().queryInformation(AppConfig.UID);

        // The callback wraps this activity, so the reply is handled by onSuccess or onFailure
        // below.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_information_cate", ""));
        // The task is kept in a field so that onDestroy can stop it.
        task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            HashMap<String, String> keys = new HashMap<>();
            keys.put("page", ToolFineArticleEntryActivity.class.getSimpleName());
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
            finish();
            UigsUtil.pbUigsClickLog("article_tag", TAG, TAGNAME,
                    "back", "返回", "", "", null);
        } else if (v == mSiftBtn) {
            // The button's selected state records whether the panel is open; opening and closing
            // switch the mask, flow layout, sift view and button state together.
            if (!mSiftBtn.isSelected()) {
                mMask.setVisibility(View.VISIBLE);
                mFlowLayout.setVisibility(View.VISIBLE);
                mSiftBtn.setSelected(true);
                mSift.setVisibility(View.VISIBLE);
            } else {
                mMask.setVisibility(View.GONE);
                mFlowLayout.setVisibility(View.GONE);
                mSiftBtn.setSelected(false);
                mSift.setVisibility(View.GONE);
            }
        } else if (v == mMask) {
            mMask.setVisibility(View.GONE);
            mFlowLayout.setVisibility(View.GONE);
            mSiftBtn.setSelected(false);
            mSift.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Pages are built only for a non-null reply whose "code" is "ok" and which has a "content"
        // array; in every other case the screen keeps no tabs and no pages.
        if (data != null) {
            JsonObject object = (JsonObject) data;
            String code = DefaultGsonUtil.getAsString(object, "code", null);
            if ("ok".equals(code)) {
                JsonArray contents = DefaultGsonUtil.getAsJsonArray(object, "content", null);
                if (contents != null) {
                    ArrayList<String> tags = new ArrayList<>();
                    for (JsonElement element : contents) {
                        String tag = element.getAsString();
                        tags.add(tag);
                    }
                    initArticles(tags);
                }
            }
        }
    }

    /**
     * Failures are ignored: no pages are built and no retry is made.
     */
    @Override
    public void onFailure(Throwable e, String url, int requestCode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops the category request so that a late reply does not build views for a finished
        // activity.
        if (task != null) {
            task.setStopped(true);
        }
        if (articlePageModules != null) {
            // Each page runs its own task, so each one is stopped here as well.
            for (ArticlePageModule articlePageModule : articlePageModules) {
                articlePageModule.stopTask();
            }
        }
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

    /**
     * Builds one strip tab. It is inflated against mTagContainer without attaching, so it gets
     * layout params whose width can be set to the tab width. A Pair of name and page index is
     * stored as the view tag for the click handler.
     */
    private View initTagItem(float width, Pair<String, Integer> tag, String name) {
        RelativeLayout mTagItem = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.weiwen_entry_tag_item, mTagContainer, false);
        ViewGroup.LayoutParams params = mTagItem.getLayoutParams();
        params.width = (int) width;
        mTagItem.setTag(tag);

        TextView mTitle = (TextView) mTagItem.findViewById(R.id.tag_title);
        mTitle.setText(name);

        mTagItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read from the view tag, so one listener shape serves every tab; for
                // example, tag ("ALL", 0) selects page 0.
                Pair<String, Integer> tag = (Pair<String, Integer>) v.getTag();
                if (tag != null) {
                    mArticlePager.setCurrentItem(tag.second);
                }
            }
        });
        return mTagItem;
    }

    /**
     * Builds one sift panel item from the same layout as a tab, but with the underline hidden and
     * a fixed 40 dp height. Clicking it also closes the panel.
     */
    private View initAttrItem(float width, Pair<String, Integer> tag, String name) {
        RelativeLayout mTagItem = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.weiwen_entry_tag_item, mFlowLayout, false);
        mTagItem.findViewById(R.id.tab_line).setVisibility(View.GONE);
        ViewGroup.LayoutParams params = mTagItem.getLayoutParams();
        params.width = (int) width;
        params.height = DeviceUtil.dip2px(40);
        mTagItem.setTag(tag);

        TextView mTitle = (TextView) mTagItem.findViewById(R.id.tag_title);
        mTitle.setText(name);

        mTagItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Pair<String, Integer> tag = (Pair<String, Integer>) v.getTag();
                if (tag != null) {
                    mArticlePager.setCurrentItem(tag.second);
                }

                mMask.setVisibility(View.GONE);
                mFlowLayout.setVisibility(View.GONE);
                mSiftBtn.setSelected(false);
                mSift.setVisibility(View.GONE);
            }
        });
        return mTagItem;
    }

    /**
     * Index 0 is always the ALL entry; for example, tags [A, B] give entries ALL=0, A=1 and B=2,
     * with three pages. Nothing is cleared first, so each call appends to what is already there.
     */
    private void initArticles(ArrayList<String> tags) {
        // init the banner
        int index = 0;
        View mTag = initTagItem(width, new Pair<String, Integer>(ALL, index), ALL);
        // The pager shows page 0 without a page change, so the first tab and sift item are marked
        // selected here directly.
        mCurrentTag = mTag;
        mCurrentTag.setSelected(true);
        mTagContainer.addView(mTag);
        View mAttr = initAttrItem(width, new Pair<String, Integer>(ALL, index), ALL);
        mCurrentAttr = mAttr;
        mCurrentAttr.setSelected(true);
        mFlowLayout.addView(mAttr);
        articlePageModules.add(new ArticlePageModule(ALL, LayoutInflater.from(getApplicationContext()).inflate(R.layout.article_page, mArticlePager, false), informations));

        for (String tag :tags) {
            index++;
            // init the tag
            mTag = initTagItem(width, new Pair<String, Integer>(tag, index), tag);
            mTagContainer.addView(mTag);
            // init attr item
            mAttr = initAttrItem(width, new Pair<String, Integer>(tag, index), tag);
            mFlowLayout.addView(mAttr);
            // init articlepage
            articlePageModules.add(new ArticlePageModule(tag, LayoutInflater.from(getApplicationContext()).inflate(R.layout.article_page, mArticlePager, false), informations));
        }

        // The adapter is notified once, after every page has been added, so the pager picks up the
        // whole list together.
        adapter.notifyDataSetChanged();
    }

    private void smoothScroll(int position) {
        // Places the selected tab about two tab widths from the left edge: with width 216 and
        // position 4, x = 864 − 432 = 432. Positions 0 and 1 give a negative x, so the strip stays
        // at its start.
        horizontalScrollView.smoothScrollTo((int) (position * width - 2 * width), 0);
    }

    /**
     * EventBus calls this method on the main thread because of its name. A URL is opened only when
     * the item has a data URL, but the click is logged in every case.
     */
    public void onEventMainThread(ArticleEvent event) {
        if (event != null) {
            // pingback
            MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), "article_entry_item");

            String url = event.getItem().getDataUrl();
            String img = event.getItem().getImg();
            String shareUrl = event.getItem().getShareUrl();

            if (url != null) {
                Intent intent = new Intent(this, ToolbarWebViewShareActivity.class);
                intent.putExtra("webview_open_url", url);
                intent.putExtra("shareurl", shareUrl);
                intent.putExtra("img", img);
                startActivity(intent);
            }

            UigsUtil.pbUigsClickLog("article_tag", TAG, TAGNAME,
                    "articleList", "微文列表", event.getItem().Id(),
                    event.getPosition(), event.getItem().getTitle(),
                    shareUrl, null);
        }
    }
}
