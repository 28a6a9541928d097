/*
 * Holds a video album's name, image URL, number and tag, set once by the constructor, with no
 * setters.
 */
package com.evrovan.medicalrecord.model;

public class VideoAlbumItem {
    private String album;
    private String imgUrl;
    private int num;
    private String tag;
    
    public VideoAlbumItem(String album, String imgUrl, int num, String tag) {
        this.album = album;
        this.imgUrl = imgUrl;
        this.num = num;
        this.tag = tag;
    }
    
    public int getNum() {
        return num;
    }
    
    public String getAlbum() {
        return album == null ? "" : album;
    }
    
    /**
     * Unlike getAlbum, returns null when no URL was given.
     */
    public String getImgUrl() {
        return imgUrl;
    }
    
    public String getTag() {
        return tag;
    }
}
