/*
 * Searches prescription templates as the user types and returns the chosen template's herb array
 * as a JSON string. Each text change starts a new network task and flags the previous one stopped.
 * A response with code "ok" refills two parallel lists: mNames, which the list displays, and
 * mHerbs, which is returned, so a row index addresses both. An empty query is searched once at
 * start to fill the list. Failures are ignored and leave the previous results on screen.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Picks a prescription template (ya_presc_search) and returns its herbs in "herbs", as
 * EntryMRItem.herbsToJson writes them.
 */
public class MedicalTemplateActivity extends CommonActivity implements ResponseCallBack {

    private EditText mQuery;
    private ListView mList;
    /**
     * Entry i of mHerbs holds the herbs JSON of the template named by entry i of mNames; the two
     * lists are cleared and refilled together.
     */
    private ArrayList<String> mNames = new ArrayList<String>();
    private ArrayList<String> mHerbs = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;
    private AsyncNetWorkTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_template);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mList = (ListView) findViewById(R.id.template_list);
        // The adapter wraps mNames itself, so refreshing needs only notifyDataSetChanged after the
        // list is changed in place.
        mAdapter = new ArrayAdapter<String>(this, R.layout.simple_item_text, mNames);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click is ignored unless a herbs entry exists for the clicked row.
                if (position < mHerbs.size()) {
                    Intent data = new Intent();
                    data.putExtra("herbs", mHerbs.get(position));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        mQuery = (EditText) findViewById(R.id.searchquery);
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including deletions down to an empty query.
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search("");
    }

    private void search(String query) {
        if (mTask != null) {
            // The earlier request is flagged stopped before mTask is replaced by the one for the
            // new query.
            mTask.setStopped(true);
        }
        mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                AppUtil.getSuggUrl(AppConfig.SUGG_TEMPLATE_SEARCH, query));
        mTask.execute();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        JsonObject obj = (JsonObject) data;
        if (obj != null && "ok".equals(DefaultGsonUtil.getAsString(obj, "code", null))) {
            mNames.clear();
            mHerbs.clear();
            // A missing "content" array gives an empty list, which clears the results.
            JsonArray contents = DefaultGsonUtil.getAsJsonArray(obj, "content", new JsonArray());
            for (JsonElement e : contents) {
                JsonObject template = e.getAsJsonObject();
                mNames.add(DefaultGsonUtil.getAsString(template, "keyword", ""));
                // The herbs array is kept as its JSON text, the same form the result extra
                // carries; a template without herbs yields "[]".
                mHerbs.add(DefaultGsonUtil.getAsJsonArray(template, "herbs", new JsonArray()).toString());
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any pending request is flagged stopped when the screen is destroyed.
        if (mTask != null) {
            mTask.setStopped(true);
        }
    }
}
