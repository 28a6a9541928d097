/*
 * Carries the downloaded audio entries found locally for one album; the list is stored as passed,
 * with no copy or null check.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioEntryItem;

import java.util.ArrayList;

// 本地某专辑下已下载音频的查询结果
public class AudioAlbumQueryDataEvent {
    private ArrayList<AudioEntryItem> downloadEntries;

    public AudioAlbumQueryDataEvent(ArrayList<AudioEntryItem> downloadEntries) {
        this.downloadEntries = downloadEntries;
    }

    public ArrayList<AudioEntryItem> getDownloadEntries() {
        return downloadEntries;
    }
}
