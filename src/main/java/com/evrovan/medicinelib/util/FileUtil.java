package com.evrovan.medicinelib.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    /**
     * Free bytes on the external storage, where downloads are written; the app's data folder when
     * no external storage is mounted (measured at the nearest folder that exists).
     */
    public static long getStorageAvailableSize() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
