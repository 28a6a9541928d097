/*
 * Holds one herb of the herb list as four strings fixed at construction: id, picture, name and
 * pinyin. No setters exist, so each item is read-only once built.
 */
package com.evrovan.medicalrecord.model;

/**
 * One herb in the herb list: id, picture, name and its pinyin.
 */
public class HerbEntryItem {
    private String herbId;
    private String img;
    private String name;
    private String pinyin;

    public HerbEntryItem(String herbId, String img, String name, String pinyin) {
        this.herbId = herbId;
        this.img = img;
        this.name = name;
        this.pinyin = pinyin;
    }

    public String getHerbId() {
        return herbId;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }
}
