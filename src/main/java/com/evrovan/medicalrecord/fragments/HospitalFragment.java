/*
 * Edits the user's hospital inside EditUserInfoActivity. The text box starts from the activity's
 * UserInfo, and the back button closes the activity. Storage closes at once if the text equals the
 * stored value. Otherwise it sends set_userinfo with the URL-encoded JSON {"hospital": text},
 * keeping the text in hospital until the response arrives. An "ok" response updates the local
 * UserInfo, posts a UserInfoChangeEvent on the default EventBus and closes the activity. A failure
 * shows a network toast and leaves the screen open.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.EditUserInfoActivity;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

public class HospitalFragment extends Fragment implements View.OnClickListener, ResponseCallBack {
    private View mBack;
    private View mStorage;
    private EditText mHospitalText;
    private EditUserInfoActivity activity;
    private UserInfo userInfo;
    private String hospital;
    private AsyncNetWorkTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host activity, no layout is inflated and the superclass result is returned.
        activity = (EditUserInfoActivity) getActivity();
        if(activity == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(R.layout.fragment_hospital, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        userInfo = activity.getUserInfo();

        mBack = view.findViewById(R.id.back);
        mStorage = view.findViewById(R.id.storage);
        mBack.setOnClickListener(this);
        mStorage.setOnClickListener(this);

        mHospitalText = (EditText) view.findViewById(R.id.hospital);
        if(!TextUtils.isEmpty(userInfo.getHospital())) {
            mHospitalText.setText(userInfo.getHospital());
            // Places the caret after the existing text.
            mHospitalText.setSelection(userInfo.getHospital().length());
        } else {
            mHospitalText.setText("");
        }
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
    public void onClick(View v) {
        if(v == mBack) {
            activity.finish();
        } else if(v == mStorage) {
            hospital = mHospitalText.getText().toString();
            // Example: a stored hospital of null and an empty box do not match, because
            // "".equals(null) is false, so a request is still sent.
            if(hospital.equals(userInfo.getHospital())) {
                activity.finish();
            } else {
                // Any earlier request is marked stopped so only the latest task is kept.
                if(task != null) {
                    task.setStopped(true);
                }
                JsonObject content = new JsonObject();
                content.addProperty("hospital", hospital);
                try {
                    // If encoding or task creation throws, the error is printed and nothing is
                    // sent.
                    task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("set_userinfo", "&content=" + URLEncoder.encode(content.toString(), "utf-8")));
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object result, String url, int requestCode) {
        // A response that is null or whose code is not "ok" is ignored, so the screen stays open
        // with no message.
        if(result != null && "ok".equals(DefaultGsonUtil.getAsString((JsonObject) result, "code", null))) {
            userInfo.setHospital(hospital);
            EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
            activity.finish();
        }
    }

    @Override
    public void onFailure(Throwable error, String content, int requestCode) {
        // Reports any network failure with the same short toast.
        Toast.makeText(activity, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }
}
