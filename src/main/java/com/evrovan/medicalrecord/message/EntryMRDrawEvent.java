package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRItem;

import java.util.List;

/**
 * Records read for a list: type 0 all of the user's records, type 1 one folder's.
 */
public class EntryMRDrawEvent {

    private List<EntryMRItem> entryMRItems;
    private int type;

    public EntryMRDrawEvent(List<EntryMRItem> entryMRItems, int type) {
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
