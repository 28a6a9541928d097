package com.evrovan.medicalrecord.application;

import com.evrovan.medicalrecord.manager.DataManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * The application of the tests (robolectric.properties): each test is a new process for the app, but the JVM keeps
 * static state between tests, so a test starts with a new event bus (screens an earlier test left open hear nothing
 * of it) and a new data thread (no job an earlier test left behind holds its work up).
 */
public class TestMedicalRecordApplication extends MedicalRecordApplication {

    @Override
    public void onCreate() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        DataManager.stop();
        super.onCreate();
    }
}
