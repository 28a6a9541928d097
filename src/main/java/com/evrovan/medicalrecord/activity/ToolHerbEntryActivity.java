/*
 * Runs the herb browsing screen on top of the search-with-suggestions base class. initParams fills
 * the inherited search fields, and init adds the list fragment under the tag "list" unless one is
 * restored. Tapping the sift container swaps between the list fragment and a sift fragment that is
 * created on first use. siftHerbShow closes the sift view and then, after a short delay, asks the
 * list to show the filtered herbs. herbQueryPredications holds the filter criteria, which the
 * fragments reach through getHerbQueryPredications. Opening search hides the sift entry, and
 * quitting search shows it again.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.fragments.HerbEntryListFragment;
import com.evrovan.medicalrecord.fragments.HerbEntrySiftFragment;
import com.evrovan.medicalrecord.model.HerbQueryPredications;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;

import java.util.HashMap;

public class ToolHerbEntryActivity extends ToolSearchWithSuggActivity implements View.OnClickListener {
    // pingback使用
    public static final String TAG = ToolHerbEntryActivity.class.getSimpleName();
    public static final String TAGNAME = "药材";

    // 页面主类的标记
    private static final String MAINTYPE = "中药";

    private View mBack;

    private FragmentManager fm;
    private HerbEntryListFragment mListFragment;
    private HerbEntrySiftFragment mSiftFragment;
    private View mSiftContainer;

    private FrameLayout mFragmentContainer;

    // 过程中产生的数据
    private HerbQueryPredications herbQueryPredications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_herb_entry);
        // init runs after setContentView because it looks up views in that layout.
        init();
        UigsUtil.pbUigsPvLog("herb_tag", TAG, TAGNAME, "", null);
    }

    @Override
    protected void init() {
        super.init();

        // 初始化一些参数
        herbQueryPredications = new HerbQueryPredications();

        // 初始化返回按钮
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mSiftContainer = findViewById(R.id.sift_container);
        mSiftContainer.setOnClickListener(this);// 开启筛选

        mFragmentContainer = (FrameLayout) findViewById(R.id.main_container);

        // 加载fragment
        fm = getSupportFragmentManager();
        // Looking fragments up by tag reuses the ones restored after the activity is recreated,
        // instead of adding duplicates.
        mListFragment = (HerbEntryListFragment) fm.findFragmentByTag("list");
        // The sift fragment stays null until the sift view is first opened.
        mSiftFragment = (HerbEntrySiftFragment) fm.findFragmentByTag("sift");
        if (mListFragment == null) {
            mListFragment = new HerbEntryListFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.main_container, mListFragment, "list");
            transaction.commit();
        }
    }

    @Override
    protected void initParams() {
        // Fills the search fields inherited from the base class for the herb section; type starts
        // equal to mainType.
        suggOp = "herb_combine";
        res = SECTION_TYPE;
        mainType = MAINTYPE;
        type = mainType;
        tag = "herb_tag";
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {

            // pingback
            HashMap<String, String> keys = new HashMap<>();
            keys.put("page", "ToolHerbActivity");
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
            finish();
            UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME,
                    "back", "返回", "", "", null);
        } else if (v == mSiftContainer) {

            MobClickAgentUtil.onEvent(getApplicationContext(), "herb_sift");

            transferFragment(v);
            UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME,
                    "sift", "筛选", "", "", null);
        }
    }

    public HerbQueryPredications getHerbQueryPredications() {
        return herbQueryPredications;
    }

    /**
     * 切换fragment
     */
    private void transferFragment(View v) {
        hideSoftInput(); // 隐藏输入法
        // The selected state marks the sift view as open. In that case the sift fragment is hidden
        // with the top_out animation and the list is shown. Otherwise the list is hidden, and the
        // sift fragment is added or shown with the top_in animation.
        if (v.isSelected()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(0, R.anim.top_out);
            transaction.hide(mSiftFragment);
            transaction.show(mListFragment);
            transaction.commit();
        } else {

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.top_in, 0);
            transaction.hide(mListFragment);
            if (mSiftFragment == null) { // 如果为空则新建一个
                mSiftFragment = new HerbEntrySiftFragment();
                transaction.add(R.id.main_container, mSiftFragment, "sift");
            } else { // 如果已经存在则显示
                transaction.show(mSiftFragment);
            }
            transaction.commit();
        }
        // The state flips after the commit so that the next tap takes the other branch.
        v.setSelected(!v.isSelected());
    }

    /**
     * 筛选药材结果刷新
     */
    public void siftHerbShow() {
        // The sift container is selected at this point, so passing it closes the sift view and
        // brings back the list.
        transferFragment(mSiftContainer);
        // Fragment commits run asynchronously, so the list refresh is delayed 100 ms to follow the
        // switch back to the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListFragment.doSiftHerbShow();
            }
        }, 100);

    }

    /**
     * 刷新筛选条件
     */
    public void refreshSift() {
        // Relies on the sift fragment already existing, which is true only after the sift view has
        // been opened once.
        mSiftFragment.doRefreshSift();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        hideSoftInput();
    }

    /**
     * 开启搜索模块，界面变化
     */
    @Override
    public void onShow() {
        // The sift entry is hidden while the search module is on screen.
        mSiftContainer.setVisibility(View.GONE);
        super.onShow();
    }

    /**
     * 退出搜索模块，界面恢复
     */
    @Override
    public void onQuit() {
        super.onQuit();
        mSiftContainer.setVisibility(View.VISIBLE);
    }

}
