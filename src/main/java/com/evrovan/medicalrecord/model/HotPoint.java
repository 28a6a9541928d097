/*
 * Holds one acupuncture point cell as an id, title and subtitle. The two-argument constructor
 * leaves id null, so callers of getId must allow for null.
 */
package com.evrovan.medicalrecord.model;

/**
 * An acupuncture point cell: id, name and pinyin.
 */
public class HotPoint {
    private String id;
    private String title;
    private String subTitle;

    public HotPoint(String title, String subTitle) {
        this(null, title, subTitle);
    }

    public HotPoint(String id, String title, String subTitle) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
