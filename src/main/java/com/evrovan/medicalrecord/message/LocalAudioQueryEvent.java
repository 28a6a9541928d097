/*
 * Carries the result of a query for all locally downloaded audio entries; the list given to the
 * constructor is kept and returned as the same reference.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioEntryItem;

import java.util.ArrayList;

// 本地全部下载音频的查询结果
public class LocalAudioQueryEvent {
    private ArrayList<AudioEntryItem> downloadEntries;

    public LocalAudioQueryEvent(ArrayList<AudioEntryItem> downloadEntries) {
        this.downloadEntries = downloadEntries;
    }

    public ArrayList<AudioEntryItem> getDownloadEntries() {
        return downloadEntries;
    }
}
