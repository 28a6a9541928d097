/*
 * Application object. On start it records itself as a process-wide singleton, initialises the app,
 * image and database managers, and sets a flag for traditional-character display from the device
 * locale. On exit it stops the data manager and the background image upload service, and it clears
 * the image cache first when the exit is real.
 */
package com.evrovan.medicalrecord.application;

import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.imageuploader.BackGroundImageUploaderService;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.manager.ImageManager;
import com.evrovan.medicinelib.application.MedicineLibApplication;
import com.evrovan.medicinelib.manager.AppManager;

import java.util.Locale;

public class MedicalRecordApplication extends MedicineLibApplication implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the manager init calls, so they and any code calling getInstance() see a
        // non-null application.
        instance = this;

        AppManager.init(this);
        ImageManager.init(this);
        DataBaseHelper.init(this);

        // Traditional Chinese locales switch the app to traditional characters
        Locale mLocale = getResources().getConfiguration().locale;
        // getDisplayName() renders the name in the default display language, so the markers below
        // match only when the name comes out in Chinese. An empty name leaves
        // AppConfig.TRADITIONAL unchanged.
        String mCountry = mLocale.getDisplayName();
        if (!TextUtils.isEmpty(mCountry)) {
            if ((mCountry.indexOf("繁體") != -1) || (mCountry.indexOf("繁体") != -1) || (mCountry.indexOf("台湾") != -1) || (mCountry.indexOf("台灣") != -1) || (mCountry.indexOf("香港") != -1)) {
                AppConfig.TRADITIONAL = 1;
            } else {
                AppConfig.TRADITIONAL = 0;
            }
        }

    }

    public static MedicalRecordApplication getInstance() {
        return instance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions, int[] grantResults) {

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void exitApp(boolean realExit) {
        // Only a real exit clears the image cache. Stopping the uploader service and calling the
        // superclass happen in both cases.
        if (realExit) {
            ImageManager.clearCahce(this);
            DataManager.stop();
        }
        DataManager.stop();
        stopService(new Intent(getApplicationContext(), BackGroundImageUploaderService.class));
        super.exitApp(realExit);
    }

    /**
     * Null until onCreate runs, so getInstance() returns null before that.
     */
    private static MedicalRecordApplication instance = null;
}
