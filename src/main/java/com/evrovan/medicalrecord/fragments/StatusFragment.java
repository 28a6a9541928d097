/*
 * Lets the user pick one identity from a server-supplied list and save it. onCreateView builds the
 * list and starts a "get_userinfo_config" request; onSuccess fills statuses and preselects the
 * entry matching the user's stored identity. Item taps move the single selection, and the storage
 * view either closes the screen or sends "set_userinfo" with the chosen name; success of that
 * request updates the shared UserInfo, posts a UserInfoChangeEvent and finishes the host activity.
 * Both requests use the task field, which is stopped when replaced and when the fragment is
 * destroyed.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EditUserInfoActivity;
import com.evrovan.medicalrecord.adapter.StatusAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.model.UserStatus;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusFragment extends Fragment implements View.OnClickListener, ResponseCallBack {

    private View mBack;
    private View mStorage;
    /**
     * Host activity, set by a cast in onCreateView, so attaching this fragment to any other
     * activity type throws ClassCastException.
     */
    private EditUserInfoActivity activity;
    private ArrayList<UserStatus> statuses;
    private StatusAdapter adapter;
    /**
     * The one outstanding request; the config fetch and the save request both use this field.
     */
    private AsyncNetWorkTask task;
    /**
     * Name sent with the last set_userinfo request; it is copied into userInfo only when that
     * request reports "ok".
     */
    private String identity;
    private UserInfo userInfo;
    /**
     * The single entry with selected=1; null until the server list contains the stored identity or
     * the user taps an item.
     */
    private UserStatus currentStatus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (EditUserInfoActivity) getActivity();
        // Without an activity no layout is inflated and no request is started.
        if(activity == null){
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(R.layout.fragment_status,container,false);
        init(view);
        return view;
    }

    private void init(View view) {
        userInfo = activity.getUserInfo();

        mBack = view.findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mStorage = view.findViewById(R.id.storage);
        mStorage.setOnClickListener(this);
        ListView statusList = (ListView) view.findViewById(R.id.status_list);
        // Starts empty; onSuccess appends the server's identities and then calls
        // notifyDataSetChanged so the list redraws.
        statuses = new ArrayList<>();
        adapter = new StatusAdapter(statuses);
        statusList.setAdapter(adapter);
        statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position < statuses.size()){
                    UserStatus status =  statuses.get(position);
                    if(currentStatus == null) {
                        currentStatus = status;
                        currentStatus.setSelected(1);
                        adapter.notifyDataSetChanged();
                    }else{
                        // Tapping the already-selected name, or an entry with no name, changes
                        // nothing; otherwise the flag moves, e.g. current "A", tap "B" gives A=0
                        // and B=1, so at most one entry stays selected.
                        if(status.getName()!=null && !status.getName().equals(currentStatus.getName())){
                           currentStatus.setSelected(0);
                           currentStatus = status;
                            currentStatus.setSelected(1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        // The reply comes back through MedicalRecordResponseCallback to onSuccess or onFailure of
        // this fragment.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("get_userinfo_config",""));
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
        if(task!=null){
            task.setStopped(true);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mBack){
            activity.finish();
        }else if(v == mStorage){
            if(currentStatus == null) return;
            // If the chosen name equals the stored identity, nothing is sent and the screen just
            // closes.
            if(currentStatus.getName().equals(userInfo.getIdentity())){
                activity.finish();
            }else {
                if (task != null) {
                    task.setStopped(true);
                }
                identity = currentStatus.getName();
                JsonObject content = new JsonObject();
                // Payload is {"identity": name}, URL-encoded as UTF-8 into the content parameter,
                // e.g. name "X" becomes content=%7B%22identity%22%3A%22X%22%7D.
                content.addProperty("identity", identity);

                try {
                    task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                            AppUtil.getTcmUrl("set_userinfo", "&content=" + URLEncoder.encode(content.toString(), "utf-8")));
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Replies to both requests arrive here; only code "ok" is acted on, and the URL tells the
        // two apart.
        JsonObject obj = (JsonObject) data;
        String code = DefaultGsonUtil.getAsString(obj,"code",null);
        if("ok".equals(code)) {
            if (url.contains("get_userinfo_config")) {
                // The identities come from content.identity; a missing content object or array
                // leaves the list empty.
                obj = DefaultGsonUtil.getAsJsonObject(obj, "content", null);
                if (obj != null) {
                    JsonArray array = DefaultGsonUtil.getAsJsonArray(obj, "identity",null);
                    if (array == null) return;
                    Iterator<JsonElement> iterator = array.iterator();
                    while (iterator.hasNext()) {
                        JsonElement e = iterator.next();
                        statuses.add(new UserStatus(e.getAsString()));
                    }
                    // Preselects the first entry equal to the stored identity; if none matches,
                    // currentStatus stays null and saving does nothing until the user taps an
                    // entry.
                    for (UserStatus status : statuses) {
                        if (status.getName().equals(userInfo.getIdentity())) {
                            status.setSelected(1);
                            currentStatus = status;
                            break;
                        }

                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Any "ok" reply whose URL is not the config fetch is treated as the save reply.
                userInfo.setIdentity(identity);
                EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
                activity.finish();
            }
        }
    }


    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
        // Both requests report failure with the same toast and leave the selection unchanged.
        Toast.makeText(activity,R.string.network_useless,Toast.LENGTH_SHORT).show();
    }
}
