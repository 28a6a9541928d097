/*
 * Shows book categories fetched from the network as a vertical list of rows, each with a category
 * title and a grid of sub-items. When the view is created, the fragment starts one request and
 * registers itself, wrapped in a MedicalRecordResponseCallback, as the response callback. A
 * successful reply is parsed in onSuccess and each usable category becomes a row appended to the
 * shared container. Tapping a grid cell opens the category detail screen and logs the click. The
 * pending request is stopped when the fragment is destroyed.
 */
package com.evrovan.medicalrecord.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.activity.ToolBookClassifyDetailActivity;
import com.evrovan.medicalrecord.adapter.SiftAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.SiftData;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;

public class BookClassifyFragment extends Fragment implements View.OnClickListener, ResponseCallBack {
    public static final String TAG = "BookClassifyFragment";
    public static final String TAGNAME = "书籍分类";
    /**
     * Container that receives one inflated row per parsed category, in the order they appear in
     * the response; it is set in init before any response can arrive.
     */
    private LinearLayout mParent;
    private MedicalBookActivity activity;
    /**
     * The single outstanding request; kept so it can be stopped on re-init and on destroy.
     */
    private AsyncNetWorkTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is a MedicalBookActivity, and a different host would throw
        // here; a null host skips inflation and the request, returning whatever the base Fragment
        // gives.
        activity = (MedicalBookActivity) getActivity();
        View view = null;
        if (activity == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(R.layout.fragment_book_classify, container, false);
            init(view);
        }
        return view;
    }

    private void init(View view) {
        mParent = (LinearLayout) view.findViewById(R.id.book_classifies);
        // setStopped(true) is called on any earlier request before its reference is replaced, so a
        // recreated view does not keep two requests tied to this fragment.
        if (task != null) {
            task.setStopped(true);
        }
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                AppUtil.getTcmUrl("zyb_book_cata", "")) ;
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.setStopped(true);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onSuccess(Object result, String url, int requestNum) {
        if (result != null) {
            try {
                JsonObject jsonObject =  (JsonObject) result;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                // Only a reply whose "code" is exactly "ok" is rendered; any other value or a
                // missing code adds no rows.
                if ("ok".equals(code)) {
                    JsonArray contents = DefaultGsonUtil.getAsJsonArray(jsonObject, "content", null);
                    if (contents != null) {
                        for (JsonElement element : contents) {
                            jsonObject = element.getAsJsonObject();
                            String type = DefaultGsonUtil.getAsString(jsonObject, "cata", null);
                            String id = DefaultGsonUtil.getAsString(jsonObject, "cata_en", null);
                            // An entry needs "cata", "cata_en" and a "cata_content" array, or it
                            // is skipped. For example, a content array of two entries where the
                            // second lacks "cata_en" yields one row.
                            if (type != null && id != null) {
                                JsonArray array = DefaultGsonUtil.getAsJsonArray(jsonObject, "cata_content", null);
                                if (array != null) {
                                    ArrayList<String> siftItems = new ArrayList<>();
                                    for (JsonElement element1 : array) {
                                        siftItems.add(element1.getAsString());
                                    }
                                    initSiftContainer(new SiftData(type, siftItems, id));
                                }
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestNum) {

    }

    /**
     * Inflates with mParent as parent so layout params apply, but attaches manually, then binds
     * the title and a SiftAdapter over the item strings.
     */
    private void initSiftContainer(SiftData data) {
        View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_classify, mParent, false);
        mParent.addView(view);
        TextView tv = (TextView) view.findViewById(R.id.type);
        final String type = data.getType();
        tv.setText(type);
        final String itemId = data.getId();
        ArrayList<String> siftItems = data.getSiftItems();
        GridView mSiftItems = (GridView) view.findViewById(R.id.classifies);
        SiftAdapter adapter = new SiftAdapter(siftItems);
        mSiftItems.setAdapter(adapter);
        mSiftItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each click sends the category title, its "cata_en" id and the tapped item's
                // string, then logs the click with its grid position.
                Intent intent = new Intent(getActivity(), ToolBookClassifyDetailActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("id", itemId);
                intent.putExtra("item", (String) adapterView.getAdapter().getItem(position));
                getActivity().startActivity(intent);
                UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, itemId, type, "", position, "", "", null);
            }
        });
    }
}
