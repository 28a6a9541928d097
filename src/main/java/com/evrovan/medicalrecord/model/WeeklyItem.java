/*
 * Holds one weekly issue's id, publish time, image URL, issue number and numeric id, set once by
 * the constructor, with no setters.
 */
package com.evrovan.medicalrecord.model;

public class WeeklyItem {
    private String id;//id
    private long publishTime;//发布时间
    private String imgUrl;//图片url
    private int num;//期数
    private int idAsNum;//id编号
    
    public WeeklyItem(String id, long publishTime, String imgUrl, int num, int idAsNum) {
        this.id = id;
        this.publishTime = publishTime;
        this.imgUrl = imgUrl;
        this.num = num;
        this.idAsNum = idAsNum;
    }
    
    public String getId() {
        return id;
    }
    
    public long getPublishTime() {
        return publishTime;
    }
    
    /**
     * Only the image URL is null-guarded; getId can return null.
     */
    public String getImgUrl() {
        return imgUrl == null ? "" : imgUrl;
    }
    
    public int getNum() {
        return num;
    }
    
    public int getIdAsNum () {
        return idAsNum;
    }
}
