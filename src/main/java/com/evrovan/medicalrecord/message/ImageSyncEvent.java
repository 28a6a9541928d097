package com.evrovan.medicalrecord.message;

import java.util.HashMap;

/**
 * A record's local images were uploaded: images maps each local uri to its server url.
 */
public class ImageSyncEvent {

    private String id;
    private String uid;
    private HashMap<String, String> images;

    public ImageSyncEvent(String id, String uid, HashMap<String, String> images) {
        this.id = id;
        this.uid = uid;
        this.images = images;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public HashMap<String, String> getImages() {
        return images;
    }
}
