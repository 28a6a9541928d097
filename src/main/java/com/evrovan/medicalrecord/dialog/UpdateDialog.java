package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.async.AsyncDownloadTask;
import com.evrovan.medicinelib.config.AppConfig;

/**
 * Offers a new version. Update downloads the APK and opens the installer (AsyncDownloadTask);
 * "later" stores the version so that this one is not offered again.
 */
public class UpdateDialog extends DeleteDialog {

    private Activity activity;
    private int versionCode;
    private String versionName;
    private String url;

    public UpdateDialog(Activity activity, int versionCode, String versionName, String url) {
        super(activity, null, 0, R.layout.update_dialog);
        this.activity = activity;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_title)).setText("发现新版本 " + versionName);
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmit) {
            new AsyncDownloadTask(activity.getApplicationContext(), url).execute();
            Toast.makeText(activity, "正在下载新版本", Toast.LENGTH_SHORT).show();
        } else {
            // The check offers a version only while it is >= the stored one.
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putInt(AppConfig.UPDATEVERSIONCODE, versionCode + 1).apply();
        }
        dismiss();
    }
}
