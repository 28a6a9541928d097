/*
 * Names, by its tag string, the entry to switch video downloading to.
 */
package com.evrovan.medicalrecord.message;

// 切换下载视频的Entry 事件
public class VideoEvent {

    private String entryTag;// entry标记

    public VideoEvent(String entryTag) {
        this.entryTag = entryTag;
    }

    public String getEntryTag() {
        return entryTag;
    }
}
