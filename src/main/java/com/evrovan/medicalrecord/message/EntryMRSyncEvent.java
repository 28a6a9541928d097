package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRItem;

import java.util.List;

/**
 * Records waiting for the server (type 1: read from the local rows with sync=1).
 */
public class EntryMRSyncEvent {

    private List<EntryMRItem> entryMRItems;
    private int type;

    public EntryMRSyncEvent(List<EntryMRItem> entryMRItems, int type) {
        this.entryMRItems = entryMRItems;
        this.type = type;
    }

    public List<EntryMRItem> getEntryMRItems() {
        return entryMRItems;
    }

    public int getType() {
        return type;
    }
}
