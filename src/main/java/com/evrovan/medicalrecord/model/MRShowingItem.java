package com.evrovan.medicalrecord.model;

/**
 * One part of a record's showing text: type 0 is text, type 1 an image url (key is its
 * placeholder in the stored text).
 */
public class MRShowingItem {

    private int type;
    private String content;
    private String key;

    public MRShowingItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public MRShowingItem(int type, String url, String key) {
        this.type = type;
        this.content = url;
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
