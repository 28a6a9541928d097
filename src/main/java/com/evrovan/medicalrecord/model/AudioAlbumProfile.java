/*
 * Holds one audio album's summary data: id, name, summary text, image URL, chapter count,
 * favourite id and category, all set once by the constructor and exposed only through getters.
 */
package com.evrovan.medicalrecord.model;

///音频专辑的专辑简介类
public class AudioAlbumProfile {
    private String id;
    private String name;
    private String summary;//专辑简介
    private String imgUrl;//专辑简图
    private int totalNum;//总共多少章
    private String favorId;
    private String className;//分类

    public AudioAlbumProfile(String id, String name, String summary, String imgUrl, int totalNum, String favorId, String className) {
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.imgUrl = imgUrl;
        this.totalNum = totalNum;
        this.favorId = favorId;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only summary is null-guarded; the other string getters may return null.
     */
    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public String getFavorId() {
        return favorId;
    }

    public String getClassName() {
        return className;
    }
}
