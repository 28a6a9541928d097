/*
 * Pairs a found flag with an audio entry. Nothing ties the two together, so receivers should test
 * type rather than whether the entry is null.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioEntryItem;

// 本地单个音频的查询结果，type 0 找到，1 没有
public class LocalAudioItemQueryEvent {
    private int type;
    private AudioEntryItem entryItem;

    public LocalAudioItemQueryEvent(int type, AudioEntryItem entryItem) {
        this.type = type;
        this.entryItem = entryItem;
    }

    public int getType() {
        return type;
    }

    public AudioEntryItem getEntryItem() {
        return entryItem;
    }
}
