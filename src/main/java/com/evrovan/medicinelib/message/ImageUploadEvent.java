package com.evrovan.medicinelib.message;

import java.util.ArrayList;

/**
 * Posted by ImagePickerActivity: the uploaded image urls (or the local file uri when the upload
 * failed) and the request code its starter passed in.
 */
public class ImageUploadEvent {

    private ArrayList<String> urls;
    private int requestCode;

    public ImageUploadEvent(ArrayList<String> urls, int requestCode) {
        this.urls = urls;
        this.requestCode = requestCode;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
