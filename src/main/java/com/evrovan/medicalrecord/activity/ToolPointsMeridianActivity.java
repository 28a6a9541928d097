/*
 * Shows one meridian's acupoints. The meridian name arrives as an intent extra and becomes the
 * title. The subtitle comes from a static name-to-text map. The name is URL-encoded and used as a
 * tag to request the point list, and onSuccess parses the response into the HotPoint list behind
 * the grid. Tapping a point opens its web page by id. Tapping the header container opens a web
 * page describing the meridian, and this only happens when the name is non-empty.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.HotPointsAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.HotPoint;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 经络穴位
 */
public class ToolPointsMeridianActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {

    /**
     * Request code onSuccess checks before parsing; responses with any other code are ignored.
     */
    private static final int MERIDIANREQUEST = 0;
    /**
     * Extra key that ToolPointsEntryActivity uses when it starts this screen with a meridian name.
     */
    public static final String MERIDIANTYPE = "meridian";
    public static final String TAG = "ToolPointsMeridianActivity";
    public static final String TAGNAME = "经络";
    /**
     * Holds an entry for each of the 21 names in ToolPointsEntryActivity.MERIDIANS. The twelve
     * main meridians map to an organ and time text, and the other nine map to an empty string.
     */
    private static HashMap<String,String> MERIDIANMAP = new HashMap<>();

    static {
        //经络对应的脏腑及时辰
        MERIDIANMAP.put("足太阳膀胱经","膀胱经 (申时15-17点)");
        MERIDIANMAP.put("足太阴脾经","脾 (巳时9-11点)");
        MERIDIANMAP.put("足少阴肾经","肾 (酉时17-19点)");
        MERIDIANMAP.put("足少阳胆经","胆 (子时23-1点)");
        MERIDIANMAP.put("足阳明胃经","胃 (辰时7-9点)");
        MERIDIANMAP.put("足厥阴肝经","肝 (丑时1-3点)");
        MERIDIANMAP.put("手太阳小肠经","小肠 (未时13-15点)");
        MERIDIANMAP.put("手太阴肺经","肺 (寅时3-5点)");
        MERIDIANMAP.put("手少阴心经","心 (午时11-13点)");
        MERIDIANMAP.put("手少阳三焦经","三焦 (亥时21-23点)");
        MERIDIANMAP.put("手阳明大肠经","大肠 (卯时5-7点)");
        MERIDIANMAP.put("手厥阴心包经","心包 (戌时19-21点)");
        MERIDIANMAP.put("任脉","");
        MERIDIANMAP.put("督脉","");
        MERIDIANMAP.put("带脉","");
        MERIDIANMAP.put("冲脉","");
        MERIDIANMAP.put("阴维脉","");
        MERIDIANMAP.put("阳维脉","");
        MERIDIANMAP.put("阴跷脉","");
        MERIDIANMAP.put("阳跷脉","");
        MERIDIANMAP.put("经外奇穴","");
    }

    /**
     * Never null once init has run; a missing extra becomes an empty string.
     */
    private String meridian;

    private View mBack;
    private TextView mMeridianTitle;
    private TextView mMeridianSubTitle;
    private View mMeridianContainer;
    private GridView mMeridians;

    private AsyncNetWorkTask task;

    private ArrayList<HotPoint> hotPoints;
    private HotPointsAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meridian);
        init();
        // The page-view log is sent after init, so it follows the list request that init starts.
        UigsUtil.pbUigsPvLog("points_tag", TAG, TAGNAME, "", null);
    }

    private void init() {
        meridian = getIntent().getStringExtra(MERIDIANTYPE);
        // Normalising null to an empty string keeps both setText and URLEncoder.encode away from a
        // null argument.
        if(meridian ==null){
            meridian = "";
        }
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mMeridianTitle = (TextView) findViewById(R.id.meridian_title);
        mMeridianTitle.setText(meridian);
        mMeridianSubTitle = (TextView) findViewById(R.id.meridian_sub_title);
        // A name not in the map, or one of the nine mapped to an empty string, shows a blank
        // subtitle.
        String subTitle = MERIDIANMAP.get(meridian);
        if(subTitle == null){
            subTitle = "";
        }
        mMeridianSubTitle.setText(subTitle);
        mMeridianContainer = findViewById(R.id.meridians_container);
        // The header container is clickable and opens the meridian detail page in onClick.
        mMeridianContainer.setOnClickListener(this);

        mMeridians = (GridView) findViewById(R.id.meridians_data);
        hotPoints = new ArrayList<>();
        adapter = new HotPointsAdapter(hotPoints);
        mMeridians.setAdapter(adapter);
        mMeridians.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap on a position the current list no longer has.
                if(hotPoints != null && position < hotPoints.size()){
                    MobClickAgentUtil.onEvent(getApplicationContext(), "points_meridian_item");
                    String id_ = hotPoints.get(position).getId();
                    if(id_ != null){
                        String url = AppUtil.getHtmlUrl("/zhongyibang/autognosis/point/", "&id="+id_);
                        Intent intent = new Intent(ToolPointsMeridianActivity.this,ToolbarWebViewActivity.class);
                        intent.putExtra("webview_open_url",url);
                        startActivity(intent);
                        UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                                "meridian_list", "经络列表", id_, position, hotPoints.get(position).getTitle(), url, null);
                    }
                }
            }
        });
        String meridian_ = null;
        try {
            // Percent-encodes the Chinese name as UTF-8 so it can sit in the tag query parameter.
            // If encoding throws, meridian_ stays null, no request is sent, and the grid stays
            // empty.
            meridian_ = URLEncoder.encode(meridian, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(meridian_ != null){
            // The task is kept so onDestroy can stop it.
            task =  new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_point_list","&tag="+meridian_));
            task.execute();
        }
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
        } else if(v == mMeridianContainer){
            // With no meridian name there is no tag for the detail page, so the tap does nothing.
            if(meridian != null && !"".equals(meridian)){
                MobClickAgentUtil.onEvent(getApplicationContext(), "points_meridian_container");
                String meridian_ = null;
                try{
                    meridian_ = URLEncoder.encode(meridian, "utf-8");
                }catch(Throwable e){
                    e.printStackTrace();
                }
                if(meridian_ != null){
                    // Uses the same URL-encoded tag as the list request, this time sent to the
                    // detail page path.
                    String url = AppUtil.getHtmlUrl("/zhongyibang/point/chans_detail", "&tag=" + meridian_);
                    Intent intent = new Intent(ToolPointsMeridianActivity.this,ToolbarWebViewActivity.class);
                    intent.putExtra("webview_open_url",url);
                    startActivity(intent);
                    UigsUtil.pbUigsClickLog("points_tag", TAG, "经络",
                            "meridian", "经络", meridian, url, null);
                }
            }
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if(data != null){
            if(requestCode == MERIDIANREQUEST){
                JsonObject obj = (JsonObject) data;
                String code = DefaultGsonUtil.getAsString(obj, "code", null);
                if("ok".equals(code)){
                    // The grid is made visible once an "ok" response arrives.
                    mMeridians.setVisibility(View.VISIBLE);
                    // Clearing first means a second response replaces the list instead of adding
                    // to it.
                    hotPoints.clear();
                    JsonArray jsa = DefaultGsonUtil.getAsJsonArray(obj, "points", null);
                    if(jsa != null){
                        for(JsonElement je : jsa){
                            obj = je.getAsJsonObject();
                            String id = DefaultGsonUtil.getAsString(obj, "point_id", null);
                            String title = DefaultGsonUtil.getAsString(obj, "name", "");
                            String subtitle = DefaultGsonUtil.getAsString(obj, "name_tone_py", "");
                            // Items without point_id are skipped because the click handler needs
                            // the id to build the point URL.
                            if(id != null){
                                HotPoint hp = new HotPoint(id, title, subtitle);
                                hotPoints.add(hp);
                            }
                        }
                        // The adapter is notified only when a points array was present.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the list request as stopped when the screen is destroyed.
        if(task != null){
            task.setStopped(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobClickAgentUtil.onPause in onPause, so the analytics helper sees each
        // resume matched by a pause.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
