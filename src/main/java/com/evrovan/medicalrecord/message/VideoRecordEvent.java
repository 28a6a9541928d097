/*
 * Carries a list of video entry items; the list reference given to the constructor is stored and
 * returned as is, not copied.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.VideoEntryItem;

import java.util.ArrayList;

// 视频电子病历修改/添加 事件
public class VideoRecordEvent {


    private ArrayList<VideoEntryItem> entryItems;

    public VideoRecordEvent(ArrayList<VideoEntryItem> entryItems) {
        this.entryItems = entryItems;
    }

    public ArrayList<VideoEntryItem> getEntryItems() {
        return entryItems;
    }
}
