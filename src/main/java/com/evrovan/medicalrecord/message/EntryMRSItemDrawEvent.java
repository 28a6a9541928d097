/*
 * Carries one folder read from storage; the reference is stored as given, null included.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRSItem;

// 单个病历夹读取事件
public class EntryMRSItemDrawEvent {

    private EntryMRSItem entryMRSItem;

    public EntryMRSItemDrawEvent(EntryMRSItem entryMRSItem) {
        this.entryMRSItem = entryMRSItem;
    }

    public EntryMRSItem getEntryMRSItem() {
        return entryMRSItem;
    }
}
