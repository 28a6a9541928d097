/*
 * Shows a video home screen with a horizontal strip of category tabs, a swipeable pager of pages
 * and a pop-up "sift" grid listing the same categories. onCreate starts a network request for the
 * category names, and onSuccess passes the parsed list to initTag, which builds one tab, one grid
 * item and one page module per category. A fixed recommended page always comes first, and the
 * category requested through the intent is moved to second place. Tabs, grid items and pages share
 * one index, stored in each view's tag, so tapping either control moves the pager, and the pager
 * listener then moves the highlight in both controls. EventBus events open album screens, and
 * onDestroy stops the category request and every page's task.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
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
import com.evrovan.medicalrecord.adapter.VideoPagerAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.VideoAlbumEvent;
import com.evrovan.medicalrecord.message.VideoEvent;
import com.evrovan.medicalrecord.module.VideoEntryPageModule;
import com.evrovan.medicalrecord.module.VideoPageModule;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;
import com.evrovan.medicinelib.widgets.FlowLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 视频首页
 */
public class VideoListActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {
    public static final String TAG = "VideoListActivity";

    private HorizontalScrollView mTagContainerScroll;
    private LinearLayout mTagContainer;
    private ViewPager mVideoPager;

    private View mSearch;
    private View mSiftContainer, mContentContainer, mErrorView;
    private View mSiftBtn, mSift, mMask;
    private View mVideoRecord;
    private View mBack;
    private FlowLayout mFlowLayout;
    private VideoPagerAdapter adapter;
    private ArrayList<VideoPageModule> videoPageModules;
    /**
     * Currently highlighted tab and grid item; the page listener clears them before selecting the
     * views at the new position, so only one of each is ever selected.
     */
    private View mCurrent, mCurrentAttr;

    /**
     * Fixed width given to every tab and grid item, one MINIMUMNUM-th of the screen width, so five
     * tabs fit across the strip.
     */
    private float width;

    private AsyncNetWorkTask tagsTask;

    private String initTag;
    private static final String ALL = "推荐";
    private static final String MAINTYPE = "经典视频";
    public static final String TAGNAME = "视频首页";

    /**
     * Request code for the category request; onSuccess switches on it to recognise the response.
     */
    private static final int TAGNAMEREQUEST = 0;

    public static final String VIDEO_TAG = "tag";

    private static final int MINIMUMNUM = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_video_list);
        init();
    }

    private void init() {
        // For example, a 1080 px wide screen gives 1080 / 5 = 216 px per tab.
        width = DeviceUtil.ScreenWidthInPixels / MINIMUMNUM;

        // The response arrives later through onSuccess or onFailure; until then the pager has no
        // pages and the tab strip is empty.
        tagsTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                AppUtil.getTcmUrl("zyb_video_cate", ""), false, AsyncNetWorkTask.GET, TAGNAMEREQUEST);
        tagsTask.execute();
        initTag = getIntent().getStringExtra(VIDEO_TAG);
        // Without a requested category the recommended page at index 0 stays selected.
        if (initTag == null) initTag = ALL;

        mSiftContainer = findViewById(R.id.sift_container);
        mContentContainer = findViewById(R.id.content_container);
        mErrorView = findViewById(R.id.error_view);
        mTagContainerScroll = (HorizontalScrollView) findViewById(R.id.tags_container_scroll);
        mTagContainer = (LinearLayout) findViewById(R.id.tags_container);

        mSiftBtn = findViewById(R.id.sift_btn);
        mSiftBtn.setOnClickListener(this);
        mMask = findViewById(R.id.mask);
        mMask.setOnClickListener(this);
        mSift = findViewById(R.id.sift);
        mFlowLayout = (FlowLayout) findViewById(R.id.banner_attrs_container);

        mVideoPager = (ViewPager) findViewById(R.id.video_pager);
        videoPageModules = new ArrayList<>();

        adapter = new VideoPagerAdapter(videoPageModules);
        mVideoPager.setAdapter(adapter);

        // Keeps the tab strip and the sift grid in step with the pager, whether a page is reached
        // by swiping or through setCurrentItem.
        mVideoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                if (mCurrent != null) mCurrent.setSelected(false);

                // The bounds checks skip highlighting if a position has no matching child; tabs
                // and grid items are added together with the pages in initTag, so normally the
                // counts agree.
                if (position < mTagContainer.getChildCount()){
                    mCurrent = mTagContainer.getChildAt(position);
                    mCurrent.setSelected(true);
                    if (mTagContainerScroll != null){
                        // Scrolls so the selected tab sits in the third slot from the left:
                        // position 4 with 216 px tabs gives 4 * 216 - 2 * 216 = 432 px. Positions
                        // 0 and 1 give negative offsets, which the scroll view clamps to its left
                        // edge.
                        mTagContainerScroll.smoothScrollTo((int) (position * width - 2.0f * width), 0);
                    }
                }

                if (mCurrentAttr != null) mCurrentAttr.setSelected(false);

                if (position < mFlowLayout.getChildCount()){
                    mCurrentAttr = mFlowLayout.getChildAt(position);
                    mCurrentAttr.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mSearch = findViewById(R.id.search);
        mSearch.setOnClickListener(this);

        mVideoRecord = findViewById(R.id.video_record_container);
        mVideoRecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            HashMap<String, String> keys = new HashMap<>();
            keys.put("page", TAG);
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);

            finish();
        } else if (v == mSearch) {
            MobClickAgentUtil.onEvent(getApplicationContext(), "video_entry_sugg");

            Intent intent = new Intent(this, SuggSearchActivity.class);
            intent.putExtra("main_type", MAINTYPE);
            intent.putExtra("type", MAINTYPE);
            intent.putExtra("suggQuery", "");
            intent.putExtra("tag", "video_tag");

            startActivity(intent);
        } else if (v == mVideoRecord) {
            Intent intent = new Intent(this, ToolVideoRecordActivity.class);
            startActivity(intent);
        } else if (v == mSiftBtn){
            // The button's selected state records whether the sift panel is open, so each tap
            // toggles the mask, grid and panel together.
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
        } else if (v == mMask){
            mMask.setVisibility(View.GONE);
            mFlowLayout.setVisibility(View.GONE);
            mSiftBtn.setSelected(false);
            mSift.setVisibility(View.GONE);
        }
    }

    /**
     * Builds tabs, grid items and pages in one pass, with i as their shared index. For list [A, B,
     * C] and a requested tag B, the order is recommended, B, A, C at indices 0 to 3.
     */
    private void initTag(ArrayList<String> list) {

        int i = 0;

        boolean tagIsFirst = true;

        View mTag = initTagItem(width, "", ALL, i);
        mTagContainer.addView(mTag);

        View mAttr = initAttrItem(width, "", ALL, i);
        mFlowLayout.addView(mAttr);

        i++;

        // The recommended page uses an empty tag and a different page module class from the
        // category pages.
        videoPageModules.add(new VideoEntryPageModule(
                "",
                LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_entry_new_page, mVideoPager, false)));

        // the requested tag is moved right after the recommended page
        if (ALL.equals(initTag)){
            mCurrent = mTag;
            mCurrentAttr = mAttr;
        } else if (list.contains(initTag)){
            tagIsFirst = false;
            list.remove(initTag);

            mTag = initTagItem(width, initTag, initTag, i);
            mTagContainer.addView(mTag);

            mAttr = initAttrItem(width, initTag, initTag, i);
            mFlowLayout.addView(mAttr);
            i++;

            mCurrent = mTag;
            mCurrentAttr = mAttr;

            videoPageModules.add(new VideoPageModule(
                    initTag,
                    LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_entry_page, mVideoPager, false)));
        } else {
            mCurrent = mTag;
            mCurrentAttr = mAttr;
        }
        mCurrent.setSelected(true);
        mCurrentAttr.setSelected(true);

        for(String item : list) {
            mTag = initTagItem(width, item, item, i);
            mTagContainer.addView(mTag);

            mAttr = initAttrItem(width, item, item, i);
            mFlowLayout.addView(mAttr);

            i++;

            videoPageModules.add(new VideoPageModule(
                    item,
                    LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_entry_page, mVideoPager, false)));
        }

        // The adapter is notified only once, after every module has been added to the list it
        // shares with this activity.
        adapter.notifyDataSetChanged();

        // Moving the pager to index 1 fires the page listener, which keeps the highlight on the
        // requested category.
        if (!tagIsFirst){
            mVideoPager.setCurrentItem(1);
        }
    }

    /**
     * tag is the value stored for logging (empty for the recommended page) and name is the visible
     * text; the pair of tag and index is read back by the click listener.
     */
    private View initTagItem(float width, String tag, String name, int i){
        RelativeLayout mTagItem = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_entry_tag_item, mTagContainer, false);
        ViewGroup.LayoutParams ttParams = mTagItem.getLayoutParams();
        ttParams.width = (int)width;

        mTagItem.setTag(new Pair<>(tag, i));

        TextView mTitle = (TextView) mTagItem.findViewById(R.id.tag_title);
        mTitle.setText(name);

        mTagItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickAgentUtil.onEvent(getApplicationContext(), "video_entry_tab");

                // Tapping the tab that is already current does nothing, not even logging.
                if (v != mCurrent) {
                    @SuppressWarnings("unchecked")
                    Pair<String, Integer> pair = (Pair<String, Integer>) v.getTag();
                    if (pair != null) {
                        // Only the pager is moved here; the page listener updates the highlight
                        // and scrolls the strip.
                        mVideoPager.setCurrentItem(pair.second);

                        UigsUtil.pbUigsClickLog("video_tag",
                                TAG,
                                TAGNAME,
                                "videoTag",
                                "专辑类别",
                                pair.first,
                                "",
                                null
                        );
                    }
                }
            }
        });

        return mTagItem;
    }

    /**
     * Builds the sift grid entry for one category at a fixed 40 dp height, with the tab underline
     * hidden and the same tag and index pair as the tab.
     */
    private View initAttrItem(float width, String tag, String name, int i){
        RelativeLayout mTagItem = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.weiwen_entry_tag_item, mFlowLayout, false);
        mTagItem.findViewById(R.id.tab_line).setVisibility(View.GONE);
        ViewGroup.LayoutParams ttParams = mTagItem.getLayoutParams();
        ttParams.width = (int)width;
        ttParams.height = DeviceUtil.dip2px(40.0f);
        TextView mTitle = (TextView) mTagItem.findViewById(R.id.tag_title);
        mTitle.setText(name);

        mTagItem.setTag(new Pair<>(tag, i));

        mTagItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                @SuppressWarnings("unchecked")
                Pair<String, Integer> pair = (Pair<String, Integer>) v.getTag();
                if (pair != null) {
                    mVideoPager.setCurrentItem(pair.second);
                }

                // The panel closes on every tap, including a tap on the entry that is already
                // current.
                mMask.setVisibility(View.GONE);
                mFlowLayout.setVisibility(View.GONE);
                mSiftBtn.setSelected(false);
                mSift.setVisibility(View.GONE);
            }
        });

        return mTagItem;
    }

    @Override
    public void onSuccess(Object object, String url, int requestCode) {
        // Builds the tabs only when the response has code "ok" and a non-empty content array of
        // names; in any other case the screen keeps its empty pager.
        if (object != null) {
            JsonObject rootJson = (JsonObject) object;
            switch (requestCode) {
                case TAGNAMEREQUEST: {
                    String code = DefaultGsonUtil.getAsString(rootJson, "code", null);
                    if ("ok".equals(code)) {
                        JsonArray contentArray = DefaultGsonUtil.getAsJsonArray(rootJson, "content", null);
                        if (contentArray != null) {
                            ArrayList<String> list = new ArrayList<>();
                            for (JsonElement element : contentArray) {
                                list.add(element.getAsString());
                            }
                            if (list.size() > 0) {
                                initTag(list);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Hides the sift and content containers so the empty pager and panel are not shown after the
     * category request fails.
     */
    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        e.printStackTrace();
        mSiftContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Marks the category request as stopped and asks every page module to stop its task, since
        // a late response would otherwise reach a destroyed activity.
        super.onDestroy();
        if (tagsTask != null) {
            tagsTask.setStopped(true);
        }

        if(videoPageModules != null) {
            for (VideoPageModule videoPageModule : videoPageModules) {
                videoPageModule.stopTask();
            }
        }
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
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
     * Called by EventBus on the main thread when an album item is posted; opens that album's
     * detail screen and logs the click, and does nothing if the event, its item or the album name
     * is null.
     */
    public void onEventMainThread(VideoAlbumEvent event){
        if (event != null && event.getAlbumItem() != null){
            String albumTag = event.getAlbumItem().getAlbum();
            if (albumTag != null){
                Intent intent = new Intent(this, ToolVideoAlbumDetailActivity.class);
                intent.putExtra("albumTag", albumTag);

                startActivity(intent);

                MobClickAgentUtil.onEvent(this, "album_item");

                UigsUtil.pbUigsClickLog("video_tag",
                        TAG,
                        TAGNAME,
                        event.getAlbumItem().getTag(),
                        event.getAlbumItem().getTag(),
                        albumTag,
                        event.getPosition(),
                        albumTag,
                        "",
                        null
                );
            }
        }
    }

    /**
     * Called by EventBus on the main thread for a video entry event; opens the album list for the
     * entry tag and logs it with the same tag in three fields.
     */
    public void onEventMainThread(VideoEvent event){
        if (event != null && event.getEntryTag() != null){
            String albumTag = event.getEntryTag();
            if (albumTag != null){
                Intent intent = new Intent(this, ToolVideoAlbumListActivity.class);
                intent.putExtra("tag", albumTag);

                startActivity(intent);

                MobClickAgentUtil.onEvent(this, "album_video");

                UigsUtil.pbUigsClickLog("video_tag",
                        TAG,
                        TAGNAME,
                        event.getEntryTag(),
                        event.getEntryTag(),
                        event.getEntryTag(),
                        "",
                        null
                );
            }
        }
    }

}
