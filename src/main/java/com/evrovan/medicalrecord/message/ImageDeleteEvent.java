/*
 * Reports a deleted image by url, along with the sender's request code, so a receiver can match it
 * to its own request.
 */
package com.evrovan.medicalrecord.message;

// 图片浏览页删除了一张图片
public class ImageDeleteEvent {

    private String url;
    private int requestCode;

    public ImageDeleteEvent(String url, int requestCode) {
        this.url = url;
        this.requestCode = requestCode;
    }

    public String getUrl() {
        return url;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
