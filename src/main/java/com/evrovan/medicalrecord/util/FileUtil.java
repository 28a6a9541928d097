package com.evrovan.medicalrecord.util;

import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil extends com.evrovan.medicinelib.util.FileUtil {

    /**
     * Despite the name, this only reports the directory that getOwnCacheDirectory returns, and
     * answers null when that directory does not exist after the call.
     */
    public static String createExternalDirPath(String name) {
        File dir = StorageUtils.getOwnCacheDirectory(MedicalRecordApplication.getInstance(), name);
        if (!dir.exists()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    /**
     * Only the directory must exist; the returned file path may point to a file that has not been
     * created yet.
     */
    public static String createExternalFilePath(String dirname, String filename) {
        File dir = StorageUtils.getOwnCacheDirectory(MedicalRecordApplication.getInstance(),
                dirname);
        if (!dir.exists()) {
            return null;
        }
        final File file = new File(dir, filename);
        return file.getAbsolutePath();
    }

    public static File[] getExternalDirFileList(String dirname) {
        return getExternalDirFileList(dirname, null);
    }

    /**
     * Returns null when the directory is missing or listFiles fails, and an unsorted array when
     * comparator is null.
     */
    public static File[] getExternalDirFileList(String dirname, Comparator<File> comparator) {
        File dir = StorageUtils.getOwnCacheDirectory(MedicalRecordApplication.getInstance(),
                dirname);
        File[] list = null;
        if (dir != null && dir.isDirectory()) {
            list = dir.listFiles();
            if (list != null && comparator != null) {
                Arrays.sort(list, comparator);
            }
        }
        return list;
    }

    public static boolean isExists(String filepath) {

        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        File f = new File(filepath);
        return f.exists();
    }

    public static boolean isUriExists(String url) {

        boolean result = false;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("file://")) {
            try {
                File f = new File(URI.create(url));
                result = f.exists();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            // The boolean from delete is ignored, so a failed delete is silent.
            file.delete();
        }
    }

    public static void deleteFileByFileName(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void deleteFileByUri(String fileString) {
        if (!TextUtils.isEmpty(fileString) && fileString.startsWith("file://")) {
            try {
                File file = new File(URI.create(fileString));
                if (file.exists()) {
                    file.delete();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
