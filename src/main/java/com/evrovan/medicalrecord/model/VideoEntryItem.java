/*
 * Holds one video episode: id, cover image URL, title, length and play count, all kept as strings
 * exactly as passed to the constructor.
 */
package com.evrovan.medicalrecord.model;

// 视频（单集）实体类
public class VideoEntryItem {
    private String id;
    private String imgUrl;
    private String title;
    /**
     * Length and play count are both strings, not numbers, so sorting or adding them needs parsing
     * first.
     */
    private String videoLength;// 时长
    private String audiences;// 播放次数

    public VideoEntryItem(String id, String imgUrl, String title, String videoLength, String audiences) {
        this.id = id;
        this.imgUrl = imgUrl;
        this.title = title;
        this.videoLength = videoLength;
        this.audiences = audiences;
    }

    public String getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public String getAudiences() {
        return audiences;
    }
}
