/*
 * Carries an album's audio list loaded from the network; the list is kept as passed, not copied.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioEntryItem;

import java.util.ArrayList;

// 专辑音频列表（网络）载入完成事件
public class AudioAlbumLoadDataEvent {
    private ArrayList<AudioEntryItem> entryItems;

    public AudioAlbumLoadDataEvent(ArrayList<AudioEntryItem> entryItems) {
        this.entryItems = entryItems;
    }

    public ArrayList<AudioEntryItem> getEntryItems() {
        return entryItems;
    }
}
