/*
 * Builds the herb filter screen from three grids of fixed labels: nature (XINGS), taste (WEIS) and
 * efficacy (GONGXIAOS). Taps update the HerbQueryPredications object shared with the host
 * activity. Nature and taste are single-choice: doProcessTag remembers the current cell of each,
 * and removes the old value before adding the new one; a second tap on the same cell clears the
 * choice. Efficacy labels toggle independently, so any number may be active. The submit button
 * hands off to the activity's siftHerbShow, while doRefreshSift only clears visual selection and
 * the remembered cells, leaving the predicates untouched.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolHerbEntryActivity;
import com.evrovan.medicalrecord.adapter.HerbEntrySiftAdapter;
import com.evrovan.medicalrecord.model.HerbQueryPredications;
import com.evrovan.medicalrecord.util.UigsUtil;

public class HerbEntrySiftFragment extends Fragment implements View.OnClickListener {
    public final static String TAG = "HerbEntrySiftFragment";
    public final static String TAGNAME = "药材筛选";

    /**
     * Group selectors passed to doProcessTag to choose which predicate list and selection rule
     * apply.
     */
    private final static int XING = 0;
    private final static int WEI = 1;
    private final static int GONGXIAO = 2;

    private final static String[] XINGS = { "寒", "热", "温", "凉", "平" };
    private final static String[] WEIS = { "辛", "甘", "苦", "酸", "咸", "涩", "淡" };
    private final static String[] GONGXIAOS = { "解表", "清热", "泻火", "燥湿", "解毒", "凉血", "泻下", "祛风",
            "除湿", "化湿", "利水", "渗湿", "通淋", "退黄", "温中", "理气", "消食", "杀虫", "止血", "活血",
            "化痰", "止咳", "平喘", "安神", "平肝", "息风", "开窍", "补气", "补阳", "补血", "补阴", "止汗",
            "敛肺", "涩肠", "固精", "缩尿", "止带", "涌吐", "止痒", "拔毒", "生肌" };

    private ToolHerbEntryActivity mParentActivity;
    private HerbQueryPredications herbQueryPredications;

    private GridView mXingContainer;
    /**
     * Grid cell holding the chosen nature, or null when none is chosen; mCurrentWeiView plays the
     * same role for taste.
     */
    private View mCurrentXingView;
    private GridView mWeiContainer;
    private View mCurrentWeiView;
    private GridView mGongXiaoContainer;
    private Button mSubmitBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_herb_entry_sift, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        // In the usual lifecycle onAttach has already set mParentActivity here. If not,
        // doProcessTag fetches the predicates lazily.
        if(mParentActivity != null) {
            herbQueryPredications = mParentActivity.getHerbQueryPredications();
        }
        mSubmitBtn = (Button) view.findViewById(R.id.submit);
        mSubmitBtn.setOnClickListener(this);
        initXing(view);
        initWei(view);
        initGongXiao(view);
        UigsUtil.pbUigsPvLog("herb_tag", TAG, TAGNAME, "", null);
    }

    private void initXing(View view) {
        mXingContainer = (GridView) view.findViewById(R.id.xing_data);
        mXingContainer.setAdapter(new HerbEntrySiftAdapter(XINGS));
        mXingContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view != null) {
                    doProcessTag(XING, view);
                    // Guards the array index used only for the log label.
                    if(position < XINGS.length) {
                        UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME, "sift_list", "筛选列表", "", position, XINGS[position], "", null);
                    }
                }
            }
        });
    }

    private void initWei(View view) {
        mWeiContainer = (GridView) view.findViewById(R.id.wei_data);
        mWeiContainer.setAdapter(new HerbEntrySiftAdapter(WEIS));
        mWeiContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view != null) {
                    doProcessTag(WEI, view);
                    if(position < WEIS.length) {
                        UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME, "sift_list", "筛选列表", "", position, WEIS[position], "", null);
                    }
                }
            }
        });
    }

    private void initGongXiao(View view) {
        mGongXiaoContainer = (GridView) view.findViewById(R.id.gongxiao_data);
        mGongXiaoContainer.setAdapter(new HerbEntrySiftAdapter(GONGXIAOS));
        mGongXiaoContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view != null) {
                    doProcessTag(GONGXIAO, view);
                    if(position < GONGXIAOS.length) {
                        UigsUtil.pbUigsClickLog("herb_tag", TAG, TAGNAME, "sift_list", "筛选列表", "", position, GONGXIAOS[position], "", null);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach; a host other than ToolHerbEntryActivity throws
        // ClassCastException.
        mParentActivity = (ToolHerbEntryActivity) activity;
        super.onAttach(activity);
    }

    private void doProcessTag(int index, View v) {
        // Each cell's tag is cast to Pair<String, View>: first is the label sent to the
        // predicates, second the view whose selected state is shown. Untagged cells are ignored.
        Pair<String, View> pair = (Pair<String, View>) v.getTag();
        if(pair != null && mParentActivity != null) {
            if(herbQueryPredications == null) {
                herbQueryPredications = mParentActivity.getHerbQueryPredications();
            }
            switch(index) {
                case XING:
                    // Example: tapping 寒 selects it and adds 寒. Tapping 热 next deselects 寒,
                    // removes it, then selects and adds 热. Tapping 热 again removes it and leaves
                    // no nature chosen, because current equals v.
                    if(mCurrentXingView != null) {
                        Pair<String, View> tmp = (Pair<String, View>) mCurrentXingView.getTag();
                        if(tmp != null) {
                            tmp.second.setSelected(false);
                            herbQueryPredications.removeNature(tmp.first);
                        }
                    }
                    if(mCurrentXingView != v) {
                        mCurrentXingView = v;
                        pair.second.setSelected(true);
                        herbQueryPredications.addNature(pair.first);
                    } else {
                        mCurrentXingView = null;
                    }
                    break;
                case WEI:
                    if(mCurrentWeiView != null) {
                        Pair<String, View> tmp = (Pair<String, View>) mCurrentWeiView.getTag();
                        if(tmp != null) {
                            tmp.second.setSelected(false);
                            herbQueryPredications.removeTaste(tmp.first);
                        }
                    }
                    if(mCurrentWeiView != v) {
                        mCurrentWeiView = v;
                        pair.second.setSelected(true);
                        herbQueryPredications.addTaste(pair.first);
                    } else {
                        mCurrentWeiView = null;
                    }
                    break;
                case GONGXIAO:
                    // The view's selected state decides whether the label is added or removed,
                    // then it is flipped, so the two always move together.
                    if(!pair.second.isSelected()) {
                        herbQueryPredications.addTag(pair.first);
                    } else {
                        herbQueryPredications.removeTag(pair.first);
                    }
                    pair.second.setSelected(!pair.second.isSelected());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(mParentActivity != null && v == mSubmitBtn) {
            mParentActivity.siftHerbShow();
        }
    }

    /**
     * Returns early if the view has not been created. It then deselects the remembered nature and
     * taste cells and forgets them. Only the efficacy grid's current child views are visited, and
     * no predicate is changed here.
     */
    public void doRefreshSift() {
        if(mXingContainer == null || mWeiContainer == null || mGongXiaoContainer == null) return;
            Pair<String, View> pair = null;
            if (mCurrentXingView != null) {
                pair = (Pair<String, View>) mCurrentXingView.getTag();
                if (pair != null) {
                    pair.second.setSelected(false);
                }
                mCurrentXingView = null;
            }
            if (mCurrentWeiView != null) {
                pair = (Pair<String, View>) mCurrentWeiView.getTag();
                if (pair != null) {
                    pair.second.setSelected(false);
                }
                mCurrentWeiView = null;
            }
            int size = mGongXiaoContainer.getChildCount();
            for (int index = 0; index < size; index++) {
                View view = mGongXiaoContainer.getChildAt(index);
                if (view != null) {
                    pair = (Pair<String, View>) view.getTag();
                    if(pair != null) {
                        pair.second.setSelected(false);
                    }
                }
            }
    }
}
