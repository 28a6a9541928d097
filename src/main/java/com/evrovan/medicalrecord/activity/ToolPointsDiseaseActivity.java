/*
 * Shows the list of disease names returned for a disease string passed in the "disease" extra.
 * init encodes that string, sets it as the title, binds an ArrayList to a DefaultItemAdapter and
 * sends one request with no paging. onSuccess replaces the list with each entry's sub_species
 * value. Tapping a row encodes that name and opens the combine page for it in
 * ToolbarWebViewActivity.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.adapter.DefaultItemAdapter;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 穴位疾病列表页
 */
public class ToolPointsDiseaseActivity extends CommonActivity
        implements ResponseCallBack, View.OnClickListener{
    
    /**
     * Passed as the page name to the analytics and log calls in this class.
     */
    public static final String TAG="ToolPointsDiseaseActivity";
    
    public static final String TAGNAME="穴位疾病";
    
    /**
     * Intent extra key holding the disease string used as both the title and the query.
     */
    public static final String DISEASE="disease";
    
    private String name;

    private View mBack;

    private TextView mTitle;

    /**
     * Backing list shared with the adapter; onSuccess fills it, and the item click reads from it
     * by position.
     */
    private ArrayList<String> items;

    private ListView mList;

    private DefaultItemAdapter adapter;

    private AsyncNetWorkTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_disease);
        init();
    }

    private void init() {
        // A missing extra becomes an empty name, giving an empty title and an empty query.
        name = getIntent().getStringExtra(DISEASE);
        if (name == null) {
            name = "";
        }
        String query = "";
        // Encoded as UTF-8 for the query string; if encoding throws, query stays empty and the
        // request is still sent.
        try {
            query = URLEncoder.encode(name, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(name);
        mList = (ListView) findViewById(R.id.points_disease_list);
        items = new ArrayList<String>();
        adapter = new DefaultItemAdapter(items, getApplicationContext());
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Ignores taps whose position is past the end of the data list.
                if (items != null && position < items.size()) {
                    MobClickAgentUtil.onEvent(getApplicationContext(),
                            "points_disease_item");
                    String diseaseName = null;
                    try {
                        // Each row's name is encoded again for the detail URL; if encoding fails,
                        // diseaseName stays null and no page is opened.
                        diseaseName = URLEncoder.encode(items.get(position), "utf-8");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (diseaseName != null) {
                        String url = AppUtil.getHtmlUrl(
                                "/zhongyibang/point/combine/", "&name=" + diseaseName);
                        Intent intent = new Intent(
                                ToolPointsDiseaseActivity.this,
                                ToolbarWebViewActivity.class);
                        intent.putExtra("webview_open_url", url);
                        startActivity(intent);
                        // UIGS 日志
                        UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME,
                                "disease_list", "疾病列表",
                                "", position, items.get(position), url, null);
                    }
                }
            }
        });
        // Only one request is made, here in init; nothing re-requests the list later.
        String url = AppUtil.getTcmUrl("zyb_point_disease_list",
                "&name=" + query);
        task = new AsyncNetWorkTask(
                new MedicalRecordResponseCallback(this), url);

        task.execute();
        // UIGS 日志
        UigsUtil.pbUigsPvLog("points_tag", TAG, TAGNAME, url, null);
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if (data != null) {
            try {
                JsonObject object = (JsonObject) data;
                String code = DefaultGsonUtil
                        .getAsString(object, "code", null);
                if ("ok".equals(code)) {
                    // Cleared before refilling, so a response replaces the list instead of
                    // appending to it.
                    items.clear();
                    JsonArray diseases = DefaultGsonUtil.getAsJsonArray(
                            object, "content", null);
                    if (diseases != null) {
                        for (JsonElement element : diseases) {
                            object = element.getAsJsonObject();
                            // Entries without sub_species are skipped. This local name shadows the
                            // field, which keeps the original title.
                            String name = DefaultGsonUtil.getAsString(object,
                                    "sub_species", null);
                            if (name != null) {
                                items.add(name);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        
    }
    
    @Override
    public void onClick(View v) {
        // 返回点击
        if (v == mBack) {
            // Records the back event with this page's TAG before finishing.
            HashMap<String, String> keys = new HashMap<String, String>();
            keys.put("page", TAG);
            MobClickAgentUtil.onEvent(getApplicationContext(), "back", keys);
            finish();
            // UIGS 日志
            UigsUtil.pbUigsClickLog("points_tag", TAG, TAGNAME, "back", "返回", "", "", null);
        }
    }
    /**
     * Paired with onPause so the analytics helper sees this page's visible span.
     */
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

    @Override
    protected void onDestroy() {
        // Stops the pending request before the base activity is torn down.
        if (task != null) {
            task.setStopped(true);
        }
        super.onDestroy();
    }
}
