/*
 * Lets the user choose specialties from groups sent by the server and saves the chosen items as
 * one space-separated "major" string. init requests "get_userinfo_config", and onSuccess builds a
 * titled grid for each group, with items already in the stored major checked. On save, onClick
 * joins the checked items of all grids in grid order. It finishes if the result is unchanged and
 * otherwise sends "set_userinfo". An "ok" save reply sets the major on the shared UserInfo, posts
 * UserInfoChangeEvent and finishes. The task field holds whichever request was started last.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EditUserInfoActivity;
import com.evrovan.medicalrecord.adapter.StableIdArrayAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.SpecializeDetails;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.widgets.InterceptGridView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SpecializeFragment extends Fragment implements ResponseCallBack, View.OnClickListener {
    private UserInfo userInfo;
    private EditUserInfoActivity activity;
    private AsyncNetWorkTask task;
    /**
     * One grid per group, in the order the groups arrived; onClick reads checked items from all of
     * them.
     */
    private ArrayList<GridView> gridViews;
    /**
     * String sent by the last save; onSuccess stores it in UserInfo.
     */
    private String major;
    private View mBack;
    private View mStorage;
    private LinearLayout mSpecializeDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        activity = (EditUserInfoActivity) getActivity();
        if (activity == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(R.layout.fragment_specialize, container, false);
            init(view);
        }
        return view;
    }

    private void init(View view) {
        gridViews = new ArrayList<>();

        userInfo = activity.getUserInfo();
        mBack = view.findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mStorage = view.findViewById(R.id.storage);
        mStorage.setOnClickListener(this);
        mSpecializeDetails = (LinearLayout) view.findViewById(R.id.specializeDetails);

        // The config request starts as soon as the view is built, with no extra query.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("get_userinfo_config", ""));
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        JsonObject object = (JsonObject) data;
        String status = DefaultGsonUtil.getAsString(object, "code", null);
        if ("ok".equals(status)) {
            // A config reply builds the grids; any other "ok" reply is taken as the result of a
            // save.
            if (url.contains("get_userinfo_config")) {
                object = DefaultGsonUtil.getAsJsonObject(object, "content", null);
                // A missing content object or major array leaves the screen with no groups.
                if (object == null) {
                    return;
                }
                JsonArray majors = DefaultGsonUtil.getAsJsonArray(object, "major", null);
                if (majors == null) {
                    return;
                }
                for (JsonElement jb : majors) {
                    object = jb.getAsJsonObject();
                    String type = DefaultGsonUtil.getAsString(object, "name", null);
                    // A group without content gets an empty grid under its title.
                    JsonArray details = DefaultGsonUtil.getAsJsonArray(object, "content", new JsonArray());
                    ArrayList<String> list = new ArrayList<>();
                    for (JsonElement ja : details) {
                        list.add(ja.getAsString());
                    }
                    SpecializeDetails specializeDetails = new SpecializeDetails(type, list);
                    initSpecialDetails(specializeDetails);
                }
            } else {
                userInfo.setMajor(major);
                EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
                activity.finish();
            }
        }

    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        Toast.makeText(activity, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v==mBack) {
            activity.finish();
        } else if (v==mStorage) {
            // Checked items are joined with spaces and trimmed. For example, "A" and "B" in the
            // first grid and "C" in the second give "A B C"; nothing checked gives "".
            major = "";
            for (GridView gv : gridViews) {
                for (long l : gv.getCheckedItemIds()) {
                    // Each checked id is used as the item's position in that grid's adapter.
                    int pos = (int) l;
                    major += gv.getAdapter().getItem(pos) + " ";
                }
            }
            major = major.trim();
            // Unchanged selections close the screen without a request; a stored null major never
            // equals the built string, so it always leads to a save.
            if (major.equals(userInfo.getMajor())) {
                activity.finish();
            } else {
                if (task != null) {
                    task.setStopped(true);
                }
                JsonObject info = new JsonObject();
                info.addProperty("major", major);
                try {
                    // Same URL-encoded JSON content form as the other set_userinfo calls; an
                    // encoding or task error is only printed and the screen stays open.
                    task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("set_userinfo", "&content=" + URLEncoder.encode(info.toString(), "utf-8")));
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initSpecialDetails(SpecializeDetails specializeDetails) {
        // Inflated against mSpecializeDetails for layout params but not attached, then added by
        // hand, so each group appears in arrival order.
        View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_specialize, mSpecializeDetails, false);
        mSpecializeDetails.addView(view);
        TextView type = (TextView) view.findViewById(R.id.type);
        type.setText(specializeDetails.getType());
        InterceptGridView gv = (InterceptGridView) view.findViewById(R.id.details);
        gv.setAdapter(new StableIdArrayAdapter(activity, R.layout.herb_entry_sift_item, R.id.content, specializeDetails.getDetails()));
        gridViews.add(gv);
        // With no stored major, nothing is pre-checked.
        if (userInfo.getMajor() != null) {
            for (int i = 0; i < specializeDetails.getDetails().size(); i++) {
                String item = specializeDetails.getDetails().get(i);
                // Preselection matches whole space-separated entries of the stored major, so an
                // item is not checked merely because its text appears inside a longer item name.
                if ((" " + userInfo.getMajor() + " ").contains(" " + item + " ")) {
                    gv.setItemChecked(i, true);
                }
            }
        }
    }
}
