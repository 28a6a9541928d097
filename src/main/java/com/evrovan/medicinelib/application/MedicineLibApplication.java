package com.evrovan.medicinelib.application;

import android.app.Application;

/**
 * Base application of the library: keeps the running instance for code that needs a Context.
 */
public class MedicineLibApplication extends Application {

    private static MedicineLibApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MedicineLibApplication getInstance() {
        return instance;
    }

    /**
     * Leaves the app; a real exit also ends the process.
     */
    public void exitApp(boolean realExit) {
        if (realExit) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
