package com.evrovan.medicinelib.common;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens: knows whether it is in the foreground, and starts and finishes with
 * window animations.
 */
public class CommonActivity extends FragmentActivity {

    protected boolean actived = false;

    @Override
    protected void onResume() {
        super.onResume();
        actived = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        actived = false;
    }

    public void startActivityWithAnim(Intent intent, int enterAnim, int exitAnim) {
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void finishWithAnimation(int enterAnim, int exitAnim) {
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }
}
