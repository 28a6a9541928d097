package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRSItem;

import java.util.List;

/**
 * Folders waiting for the server (type 1: read from the local rows with sync=1).
 */
public class EntryMRSSyncEvent {

    private List<EntryMRSItem> entryMRSItems;
    private int type;

    public EntryMRSSyncEvent(List<EntryMRSItem> entryMRSItems, int type) {
        this.entryMRSItems = entryMRSItems;
        this.type = type;
    }

    public List<EntryMRSItem> getEntryMRSItems() {
        return entryMRSItems;
    }

    public int getType() {
        return type;
    }
}
