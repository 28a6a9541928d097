/*
 * Carries a list of folders read for display; the list is kept by reference, with no copy or null
 * check.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRSItem;

import java.util.List;

// 病历夹列表读取事件
public class EntryMRSDrawEvent {

    private List<EntryMRSItem> entryMRSItems;

    public EntryMRSDrawEvent(List<EntryMRSItem> entryMRSItems) {
        this.entryMRSItems = entryMRSItems;
    }

    public List<EntryMRSItem> getEntryMRSItems() {
        return entryMRSItems;
    }
}
