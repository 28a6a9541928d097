/*
 * Event posted when a video album is clicked, carrying the clicked album and its position in the
 * list, both fixed at construction.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.VideoAlbumItem;

// 点击视频专辑事件
public class VideoAlbumEvent {
    private VideoAlbumItem albumItem;
    private int position;

    public VideoAlbumEvent(VideoAlbumItem albumItem, int position) {
        this.albumItem = albumItem;
        this.position = position;
    }

    public VideoAlbumItem getAlbumItem() {
        return albumItem;
    }

    public int getPosition() {
        return position;
    }
}
