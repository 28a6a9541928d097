/*
 * Lets the user edit their nickname and save it to the server with a "set_userinfo" request.
 * onCreateView inflates the layout only when there is a host activity, and init fills the EditText
 * from the activity's UserInfo. Tapping the save view checks the text. If the nickname is
 * unchanged the screen just closes; otherwise the request is sent. On an "ok" reply, onSuccess
 * writes the nickname to the SharedPreferences file named by AppConfig.UID, updates the shared
 * UserInfo, posts a UserInfoChangeEvent and finishes the activity.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.message.UserInfoChangeEvent;
import com.evrovan.medicalrecord.model.UserInfo;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

public class NickNameFragment extends Fragment implements View.OnClickListener, ResponseCallBack {
    /**
     * Host cast in onCreateView; init, onClick and both callbacks call it, so they only work after
     * onCreateView found a host.
     */
    private EditUserInfoActivity activity;
    /**
     * Current save request; a new save stops the previous one with setStopped(true) before
     * replacing it.
     */
    private AsyncNetWorkTask task;
    private UserInfo userInfo;
    private SharedPreferences mPreferences;

    private View mBack;
    private View mStorage;

    private EditText mNickNameText;
    /**
     * Value sent by the last save tap; onSuccess stores this rather than the live EditText text,
     * so edits typed while the request runs are not saved.
     */
    private String nickname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        activity = (EditUserInfoActivity) getActivity();
        // Without a host the superclass view is returned and init is skipped, leaving every field
        // null.
        if (activity == null) {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Preferences are opened here but only written in onSuccess.
            mPreferences = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
            view = inflater.inflate(R.layout.fragment_nick_name, container, false);
            init(view);
        }
        return view;
    }

    private void init(View view) {
        userInfo = activity.getUserInfo();

        mBack = view.findViewById(R.id.back);
        mStorage = view.findViewById(R.id.storage);

        mBack.setOnClickListener(this);
        mStorage.setOnClickListener(this);

        mNickNameText = (EditText) view.findViewById(R.id.nickname);

        // Puts the cursor after the existing nickname, e.g. "Li" sets the selection to index 2.
        if (!TextUtils.isEmpty(userInfo.getNickname())) {
            mNickNameText.setText(userInfo.getNickname());
            mNickNameText.setSelection(userInfo.getNickname().length());
        } else {
            mNickNameText.setText("");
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
        if (v==mBack) {
            activity.finish();
        } else if (v==mStorage) {
            nickname = mNickNameText.getText().toString();
            // Empty text, or text whose AppUtil character length exceeds 16, is dropped silently
            // with no message; a blank-looking string of spaces passes.
            if ("".equals(nickname) || AppUtil.getLengthByCharacter(nickname) > 16) {
                return;
            }
            // An unchanged nickname closes the screen without a network round trip.
            if (nickname.equals(userInfo.getNickname())) {
                activity.finish();
            } else {
                if (task != null) {
                    task.setStopped(true);
                }
                JsonObject info = new JsonObject();
                info.addProperty("nickname", nickname);
                try {
                    // The content parameter is the JSON {"nickname":...} URL-encoded as UTF-8; an
                    // encoding or task error is only printed and the screen stays open.
                    task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("set_userinfo", "&content=" + URLEncoder.encode(info.toString(), "utf-8")));
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // Any reply whose code is not "ok" leaves everything unchanged and the screen open.
        if (data != null) {
            JsonObject object = (JsonObject) data;
            String status = DefaultGsonUtil.getAsString(object, "code", null);
            if ("ok".equals(status)) {
                // commit writes synchronously, so the stored nickname is in place before the event
                // is posted and the activity finishes.
                mPreferences.edit().putString("nickname", nickname).commit();
                userInfo.setNickname(nickname);
                EventBus.getDefault().post(new UserInfoChangeEvent(userInfo));
                activity.finish();
            }
        }
    }

    @Override
    public void onFailure(Throwable e, String url, int requestCode) {
        // Every failure shows the same network toast; the screen stays open so the user can tap
        // save again.
        Toast.makeText(activity, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }
}
