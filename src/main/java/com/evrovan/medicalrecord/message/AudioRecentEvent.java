/*
 * Carries the recently played list to subscribers; the list is kept by reference, in whatever
 * order the sender built it.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioEntryItem;

import java.util.ArrayList;

// 最近播放列表的查询结果
public class AudioRecentEvent {
    private ArrayList<AudioEntryItem> audioEntryItems;

    public AudioRecentEvent(ArrayList<AudioEntryItem> audioEntryItems) {
        this.audioEntryItems = audioEntryItems;
    }

    public ArrayList<AudioEntryItem> getAudioEntryItems() {
        return audioEntryItems;
    }
}
