/*
 * Gson model of a record's showing. It nests the text and image map in a private Content object
 * under the key content.
 */
package com.evrovan.medicalrecord.imageuploader;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A record's showing as stored: {"type":t,"content":{"text":..,"imgs":{"<i>":url}}}.
 */
public class EntryItemShowing {

    @Expose
    @SerializedName("type")
    private int type;
    @Expose
    @SerializedName("content")
    private Content content;

    public EntryItemShowing(String text, HashMap<String, String> imgs, int type) {
        this.type = type;
        this.content = new Content();
        this.content.text = text;
        this.content.imgs = imgs;
    }

    public HashMap<String, String> getImgUrls() {
        // A deserialized object with no content key leaves content null, so this returns null
        // instead of throwing.
        return content == null ? null : content.imgs;
    }

    /**
     * Private and static, yet Gson can still fill it through reflection.
     */
    private static class Content {
        @Expose
        @SerializedName("text")
        private String text;
        @Expose
        @SerializedName("imgs")
        private HashMap<String, String> imgs;
    }
}
