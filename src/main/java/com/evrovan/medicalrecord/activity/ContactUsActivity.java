/*
 * Shows a static contact page styled with R.style.theme; the back button is the only view wired to
 * a listener, and its click closes the activity.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicinelib.common.CommonActivity;

/**
 * 联系我们：a page of contact text with a back button.
 */
public class ContactUsActivity extends CommonActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so the layout inflates with this theme.
        setTheme(R.style.theme);
        setContentView(R.layout.activity_contact_us);
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Only the back view registers this listener, so any click here finishes the activity.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
