/*
 * Hosts three book pages (shelf, recommend, classify) in a ViewPager, with a row of header tabs
 * kept in step with the current page. Tab clicks only move the pager. The page-change listener
 * then moves the tab highlight, updates mCurrent and logs a page view. Events posted on EventBus
 * switch the edit and cancel buttons, change pages or open a book's detail screen. Registration in
 * onCreate is paired with unregistration in onDestroy, so events stop once the activity is gone.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.FragPagerAdapter;
import com.evrovan.medicalrecord.fragments.BookClassifyFragment;
import com.evrovan.medicalrecord.fragments.BookRecommendFragment;
import com.evrovan.medicalrecord.fragments.BookShelfFragment;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.common.CommonActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class MedicalBookActivity extends CommonActivity implements View.OnClickListener {

    public static final String TAG = "MedicalBookActivity";
    public static final String TAGNAME = "书籍";

    private View mBack;
    private View mEdit;
    private View mCancel;
    private View mSearch;
    private View mBookRecommend;
    private View mBookShelf;
    private View mBookClassifies;
    private View mCurrent;
    private BookRecommendFragment mRecommendFragment;
    private BookShelfFragment mShelfFragment;
    private BookClassifyFragment mClassifiesFragment;

    private ViewPager mViewPager;

    private String mTag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_book);
        EventBus.getDefault().register(this);
        // The extra "1" opens on the recommend page; any other value, including a missing one,
        // leaves the pager on the shelf page.
        mTag = getIntent().getStringExtra("tag");
        init();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void init() {
        mBack = findViewById(R.id.back);
        mEdit = findViewById(R.id.edit);
        mCancel = findViewById(R.id.cancel);
        mSearch = findViewById(R.id.search);
        mBookRecommend = findViewById(R.id.book_recommend);
        mBookShelf = findViewById(R.id.book_shelf);
        mBookClassifies = findViewById(R.id.book_classifies);
        mBack.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mBookRecommend.setOnClickListener(this);
        mBookShelf.setOnClickListener(this);
        mBookClassifies.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.fragment_container);
        // There are only three pages, so a limit of 3 keeps every fragment attached; the fragment
        // fields below then stay the ones on screen, which mShelfFragment.edit() relies on.
        mViewPager.setOffscreenPageLimit(3);
        mShelfFragment = new BookShelfFragment();
        mRecommendFragment = new BookRecommendFragment();
        mClassifiesFragment = new BookClassifyFragment();
        ArrayList<Fragment> fragments = new ArrayList<>();
        // The add order fixes the page indices: 0 shelf, 1 recommend, 2 classify. onPageSelected,
        // onClick, gotoClassify and gotoRecommend all hard-code these numbers.
        fragments.add(mShelfFragment);
        fragments.add(mRecommendFragment);
        fragments.add(mClassifiesFragment);
        FragPagerAdapter adapter = new FragPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The previous tab is cleared first, so only one tab is highlighted at a time.
                if (mCurrent != null)
                    mCurrent.setSelected(false);
                if (position == 0) {
                    mBookShelf.setSelected(true);
                    mCurrent = mBookShelf;
                    UigsUtil.pbUigsPvLog("book_tag", "BookShelfFragment", "书架", "", null);
                } else if (position == 1) {
                    mBookRecommend.setSelected(true);
                    mCurrent = mBookRecommend;
                    UigsUtil.pbUigsPvLog("book_tag", "BookRecommendFragment", "书籍推荐", "", null);
                } else {
                    mBookClassifies.setSelected(true);
                    mCurrent = mBookClassifies;
                    UigsUtil.pbUigsPvLog("book_tag", "BookClassifyFragment", "书籍分类", "", null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The shelf is already page 0, so no page change happens and the listener does not run;
        // the starting tab is therefore highlighted here by hand.
        if ("1".equals(mTag)) {
            mBookRecommend.setSelected(true);
            mViewPager.setCurrentItem(1, false);
            mCurrent = mBookRecommend;
        } else {
            mBookShelf.setSelected(true);
            mCurrent = mBookShelf;
        }
    }

    @Override
    public void onClick(View v) {
        // This map is sent only with the back, edit and cancel events; the shelf tab logs its
        // event without it.
        HashMap<String, String> keys = new HashMap<String, String>();
        keys.put("page", TAG);
        if (v == mBack) {
            MobClickAgentUtil.onEvent(this, "back", keys);
            UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "back", "返回", "", "", null);
            finish();
            return;
        }
        if (v == mEdit) {
            MobClickAgentUtil.onEvent(this, "edit", keys);
            // Edit and cancel swap visibility, so only one of them shows at a time, and the shelf
            // fragment is told to enter or leave edit mode.
            mEdit.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
            mShelfFragment.edit();
            return;
        }
        if (v == mCancel) {
            MobClickAgentUtil.onEvent(this, "cancel", keys);
            mCancel.setVisibility(View.GONE);
            mEdit.setVisibility(View.VISIBLE);
            mShelfFragment.cancelEdit();
            return;
        }
        if (v == mBookRecommend) {
            // Clicking the tab that is already current does nothing; otherwise onPageSelected
            // updates the highlight and mCurrent.
            if (mCurrent != mBookRecommend) {
                mViewPager.setCurrentItem(1);
            }
            return;
        }
        if (v == mBookShelf) {
            MobClickAgentUtil.onEvent(this, "market");
            if (mCurrent != mBookShelf) {
                mViewPager.setCurrentItem(0);
            }
            return;
        }
        if (v == mBookClassifies) {
            if (mCurrent != mBookClassifies) {
                mViewPager.setCurrentItem(2);
            }
            return;
        }
        if (v == mSearch) {
            Intent intent = new Intent(this, SuggSearchActivity.class);
            intent.putExtra("main_type", "中医典籍");
            intent.putExtra("type", "中医典籍");
            intent.putExtra("suggQuery", "");
            intent.putExtra("tag", "book_tag");
            intent.putExtra("res_type", 1);
            startActivity(intent);
            UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "search", "搜索", "", "", null);
        }

    }

    /**
     * Dispatches on the event type: 2 books loaded, 1 books deleted, 3 leave edit mode and show
     * recommend, 4 open the first changed book, 0 show the edit button. Any other type is ignored.
     */
    public void onEventMainThread(BookChangedEvent event) {
        if (event.getType() == 2) {
            onBookLoaded(event.getTotalNum());
            return;
        }
        if (event.getType() == 1) {
            onBookDeleted(event.getTotalNum());
            return;
        }
        if (event.getType() == 3) {
            // If edit mode is showing, performClick runs the cancel branch of onClick. That branch
            // restores the edit button and ends edit mode on the shelf before the page switch.
            if (mCancel.isShown()) {
                mCancel.performClick();
            }
            mViewPager.setCurrentItem(1);
            return;
        }
        if (event.getType() == 4) {
            Intent intent = new Intent(this, MedicalBookDetailActivity.class);
            // This needs at least one changed book, or this line throws.
            intent.putExtra("book_id", event.getChangedBooks().get(0).getId());
            intent.putExtra("from", TAG);
            startActivity(intent);
            return;
        }
        if (event.getType() == 0) {
            mEdit.setVisibility(View.VISIBLE);
            return;
        }

    }

    private void onBookLoaded(int num) {
        // The edit button shows only for more than one book. For example, num 2 shows it, while
        // num 1 or 0 hides it.
        if (num > 1) {
            mEdit.setVisibility(View.VISIBLE);
        } else {
            mEdit.setVisibility(View.GONE);
        }
    }

    private void onBookDeleted(int num) {
        // A deletion always hides cancel, then applies the same more-than-one threshold as
        // onBookLoaded.
        mCancel.setVisibility(View.GONE);
        if (num > 1) {
            mEdit.setVisibility(View.VISIBLE);
        } else {
            mEdit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This analytics call is paired with MobClickAgentUtil.onPause in onPause.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    /**
     * These are public ways to switch pages from outside, using index 2 for classify and 1 for
     * recommend. The page-change listener updates the tab highlight afterwards.
     */
    public void gotoClassify() {
        mViewPager.setCurrentItem(2);
    }
    public void gotoRecommend(){
        mViewPager.setCurrentItem(1);
    }
}
