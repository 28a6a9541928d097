/*
 * Builds the acupoint home screen: two grids of fixed category names, meridians and disease
 * groups, and a third grid of hot points that is filled from a network response. The search fields
 * come from the superclass; initParams sets them, and init calls super.init() before wiring this
 * screen's views. Tapping a meridian or disease cell opens a list screen with that name as an
 * extra. Tapping a hot point opens its web page by point id. The hot-points request carries
 * HOTPOINTSREQUEST, and onSuccess handles only that code itself, passing other responses to the
 * superclass.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.HotPointsAdapter;
import com.evrovan.medicalrecord.adapter.PointsEntryAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.HotPoint;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 穴位首页
 */
public class ToolPointsEntryActivity extends ToolSearchWithSuggActivity implements View.OnClickListener{

    /**
     * Request code attached to the hot-points fetch, so onSuccess can tell its response from
     * others that reach the same callback.
     */
    private static final int HOTPOINTSREQUEST = 1;
    public static final String TAG = "ToolPointsEntryActivity";
    public static final String TAGNAME = "穴位首页";
    //经络穴位
    private static final String MAINTYPE = "经络穴位";
    /**
     * The grid shows these in array order, so a tapped position indexes straight into this array.
     * Each name is sent to ToolPointsMeridianActivity, where it must match a MERIDIANMAP key for a
     * subtitle to appear.
     */
    private static final String[] MERIDIANS = {"手太阴肺经","手阳明大肠经","足阳明胃经","足太阴脾经","手少阴心经",
            "手太阳小肠经","足太阳膀胱经","足少阴肾经","手厥阴心包经","手少阳三焦经","足少阳胆经","足厥阴肝经","任脉","督脉"
            ,"带脉","冲脉","阴维脉","阳维脉","阴跷脉","阳跷脉","经外奇穴"};
    //病症穴位
    private static final String[] DISEASE = {"头面五官","四肢","腰脊背胁","胸腹","杂病","妇儿"};
    //热门穴位
    private static final HotPoint[] HOTPOINTS = {new HotPoint("肚子","duzi"),new HotPoint("肚子","duzi"),
    new HotPoint("肚子","duzi"),new HotPoint("肚子","duzi"),new HotPoint("肚子","duzi"),new HotPoint("肚子","duzi")};

    private GridView mMeridian;
    private GridView mDisease;
    private GridView mHotPoints;
    private View mBack;

    private AsyncNetWorkTask task;

    /**
     * Backing list for the hot-points grid: onSuccess clears and refills it in place, then calls
     * notifyDataSetChanged on the adapter that was given this list.
     */
    private ArrayList<HotPoint> hotPoints;
    private HotPointsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_points_entry);

        // init calls findViewById, so it must run after setContentView has inflated the layout.
        init();
    }

    @Override
    protected void initParams() {
        // Sets the inherited search settings; type starts equal to mainType, the meridian category
        // label.
        suggOp = "point_combine";
        res = SECTION_TYPE;
        mainType = MAINTYPE;
        type = mainType;
        tag = "points_tag";
    }

    @Override
    protected void init() {
        // Runs the superclass's search setup before this screen's own views and listeners are
        // wired.
        super.init();

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mMeridian = (GridView) findViewById(R.id.meridians_data);
        mMeridian.setAdapter(new PointsEntryAdapter(MERIDIANS));
        mMeridian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores any position past the end of the fixed array.
                if(position < MERIDIANS.length){
                    MobClickAgentUtil.onEvent(getApplicationContext(), "points_entry_meridian_item");
                    Intent intent = new Intent(ToolPointsEntryActivity.this,ToolPointsMeridianActivity.class);
                    intent.putExtra(ToolPointsMeridianActivity.MERIDIANTYPE,MERIDIANS[position]);
                    startActivity(intent);
                    UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                            "meridian", "经络", "", position, MERIDIANS[position], "ToolPointsMeridianActivity", null);
                }
            }
        });

        mDisease = (GridView) findViewById(R.id.disease_data);
        mDisease.setAdapter(new PointsEntryAdapter(DISEASE));
        mDisease.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position < DISEASE.length){
                    MobClickAgentUtil.onEvent(getApplicationContext(), "points_entry_disease_item");
                    Intent intent = new Intent(ToolPointsEntryActivity.this,ToolPointsDiseaseActivity.class);
                    // The disease name goes under the literal key "disease", while the meridian
                    // name uses the public MERIDIANTYPE constant.
                    intent.putExtra("disease", DISEASE[position]);
                    startActivity(intent);
                    UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                            "disease", "疾病", "", position, DISEASE[position], "ToolPointsDiseaseActivity", null);
                }
            }
        });

        hotPoints = new ArrayList<>();
        mHotPoints = (GridView) findViewById(R.id.hot_data);
        adapter = new HotPointsAdapter(hotPoints);
        mHotPoints.setAdapter(adapter);
        mHotPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list may still be empty or may have been refilled by a response, so an
                // out-of-range position is ignored.
                if(hotPoints == null || position >= hotPoints.size()){
                    return;
                }
                // Each stored item has a non-null id, because onSuccess skips entries without
                // point_id; this check guards against that changing.
                String id_ = hotPoints.get(position).getId();
                if(id_ != null){
                    MobClickAgentUtil.onEvent(getApplicationContext(), "points_entry_hot_points_item");
                    String url = AppUtil.getHtmlUrl("/zhongyibang/autognosis/point/", "&id="+id_);
                    Intent intent = new Intent(ToolPointsEntryActivity.this, ToolbarWebViewActivity.class);
                    intent.putExtra("webview_open_url", url);
                    startActivity(intent);
                    UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                            "hotpoints", "热门穴位", id_, position, hotPoints.get(position).getTitle(), url, null);
                }
            }
        });
        // The list is fetched once, when the screen is built; the response arrives in onSuccess
        // tagged with HOTPOINTSREQUEST.
        String url = AppUtil.getTcmUrl("zyb_point_homepage", "");
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET, HOTPOINTSREQUEST);
        task.execute();
        UigsUtil.pbUigsPvLog("points_tag", TAG, TAGNAME, url, null);
    }

    @Override
    public void onClick(View v) {
        if(v == mBack){
            HashMap<String,String> map = new HashMap<>();
            map.put("page", TAG);
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", map);
            finish();
            UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                    "back", "返回", "", "", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the pending fetch as stopped when the screen is destroyed.
        if(task != null){
            task.setStopped(true);
        }
        System.gc();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Null data is ignored for every request code, including those the superclass would
        // handle.
        if(data!=null){
            if(requestCode == HOTPOINTSREQUEST){
                try{
                    JsonObject obj = (JsonObject) data;
                    String code = DefaultGsonUtil.getAsString(obj, "code", null);
                    if("ok".equals(code)){
                        JsonArray jsa = DefaultGsonUtil.getAsJsonArray(obj, "content", null);
                        // The list is cleared before parsing, so an "ok" response with no content
                        // array leaves the grid empty after the notify below.
                        hotPoints.clear();
                        if(jsa != null){
                            for(JsonElement je : jsa){
                                obj = je.getAsJsonObject();
                                String id = DefaultGsonUtil.getAsString(obj, "point_id", null);
                                String title = DefaultGsonUtil.getAsString(obj, "name", "");
                                String subtitle = DefaultGsonUtil.getAsString(obj, "name_tone_py", "");
                                // Entries without point_id are dropped because a tap needs the id
                                // to build its URL; a missing name or pinyin becomes an empty
                                // string.
                                if(id != null){
                                    hotPoints.add(new HotPoint(id, title, subtitle));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                }
            } else {
                // Responses with other request codes are left to the superclass.
                super.onSuccess(data, url, requestCode);
            }
        }
    }
}
