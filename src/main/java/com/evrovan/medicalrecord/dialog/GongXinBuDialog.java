/*
 * Shows a notice that only its submit button can close. Pressing it stores AppConfig.VERSIONCODE
 * under AppConfig.GONGXINBUVERSION in the default shared preferences.
 */
package com.evrovan.medicalrecord.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.config.AppConfig;

/**
 * The "gongxinbu" channel's notice, shown once per version: confirming stores the version code.
 */
public class GongXinBuDialog extends Dialog implements View.OnClickListener {

    private Activity activity;

    public GongXinBuDialog(Activity activity) {
        super(activity, R.style.dialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gongxinbu_dialog);
        // Back and outside taps do nothing, so the preference is written only by confirming.
        setCancelable(false);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // apply() writes to disk asynchronously, so the dialog closes without waiting for the
        // write.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putInt(AppConfig.GONGXINBUVERSION, AppConfig.VERSIONCODE).apply();
        dismiss();
    }
}
