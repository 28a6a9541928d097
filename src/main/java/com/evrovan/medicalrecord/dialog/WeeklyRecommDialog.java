/*
 * Shows a centered card promoting one weekly issue with its image, zero-padded issue number and
 * formatted publish date, and touching outside it does not close it. Both the close button and the
 * main button store the item's id in shared preferences under weekly_recommend_id. The main button
 * also logs the click, opens the issue page in ToolbarWebViewActivity and starts MediaPlayService
 * with the weekly type. When weeklyItem is null, no view is filled and no listener is attached.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.WeeklyItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

public class WeeklyRecommDialog extends Dialog {
    private static final String TAG = "WeeklyRecommDialog";
    private static final String TAGNAME = "周刊首页推荐";
    private Activity mActivity;
    private WeeklyItem weeklyItem;

    public WeeklyRecommDialog(Activity activity, WeeklyItem weeklyItem) {
        super(activity, R.style.dialog);
        this.weeklyItem = weeklyItem;
        mActivity = activity;
        // Outside touches are ignored; the close and main buttons each call dismiss.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_recomm_dialog);
        Window window = getWindow();
        window.setWindowAnimations(R.style.top_in_top_out);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        if (weeklyItem != null) {
            final int num = weeklyItem.getNum();// 期数
            long publishTime = weeklyItem.getPublishTime();// 发布时间
            NetWorkImageView mRecommImg = (NetWorkImageView) findViewById(R.id.recomm_img);
            mRecommImg.setUrl(weeklyItem.getImgUrl());
            TextView mNum = (TextView) findViewById(R.id.num);
            // Pads single-digit numbers: 7 shows as "07" and 12 as "12".
            mNum.setText(num < 10 ? "0" + num : String.valueOf(num));
            TextView mDate = (TextView) findViewById(R.id.date);
            mDate.setText(AppUtil.getUpdateTime3(publishTime));

            View weeklyClose = findViewById(R.id.weekly_close);// 关闭按钮
            weeklyClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Private preferences file named by AppConfig.MID; the main button handler
                    // repeats the same write.
                    SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(
                            AppConfig.MID, Context.MODE_PRIVATE);
                    if (preferences != null) {
                        // apply writes asynchronously, so the dismiss that follows does not wait
                        // on disk.
                        preferences.edit().putString("weekly_recommend_id", weeklyItem.getId()).apply();
                    }
                    dismiss();
                }
            });
            Button mBtn = (Button) findViewById(R.id.weekly_btn);
            mBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = WeeklyRecommDialog.this.weeklyItem.getId();
                    // 友盟点击事件
                    MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), "entry_weekly_recomm");
                    // Logged before the activity check, so the click is recorded even when
                    // mActivity is null.
                    UigsUtil.pbUigsClickLog("weekly_tag", TAG, "周刊首页推荐", "weekly_recomm",
                            "周刊推荐", id, "", null);

                    if (mActivity != null) {
                        // 跳转周刊文章
                        Intent intent = new Intent(mActivity, ToolbarWebViewActivity.class);
                        // Query passed with the path to AppUtil.getHtmlUrl; id "15" while
                        // AppConfig.LOGIN is true gives "&id=15&l=1", and "&id=15&l=0" when logged
                        // out.
                        intent.putExtra("webview_open_url",
                                AppUtil.getHtmlUrl("/zhongyibang/weekly", "&id=" + id + "&l="
                                        + (AppConfig.LOGIN ? "1" : "0")));
                        mActivity.startActivity(intent);
                        // 启动服务
                        Intent intent1 = new Intent(mActivity, MediaPlayService.class);
                        intent1.putExtra("type", MediaPlayService.FROM_WEEKLY);
                        mActivity.startService(intent1);
                    }
                    // Dismissed whether or not there was an activity to navigate from.
                    dismiss();

                    // Stored after dismiss, recording the id in the same way as the close button
                    // does.
                    SharedPreferences preferences = MedicalRecordApplication.getInstance().getSharedPreferences(
                            AppConfig.MID, Context.MODE_PRIVATE);
                    if (preferences != null) {
                        preferences.edit().putString("weekly_recommend_id", weeklyItem.getId()).apply();
                    }
                }
            });
        }
    }
}
