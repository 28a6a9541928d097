/*
 * Data-change message for one EntryMRItem, holding an int event code (the base class defines 0 to
 * 3) with an optional id, uid and item; both constructors reset the inherited obsolete flag to
 * false.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRItem;

// 数据库 Entry MRItem 修改事件
public class EntryMRItemDataChangedEvent extends DataChangedEvent {

    private int eventType;
    private String id;
    private String uid;
    private EntryMRItem entryMRItem;

    /**
     * Code-only form: id, uid and entryMRItem stay null, so receivers must not assume them.
     */
    public EntryMRItemDataChangedEvent(int eventType) {
        this.eventType = eventType;
        this.obsolete = false;
    }

    public EntryMRItemDataChangedEvent(int eventType, String id, String uid, EntryMRItem entryMRItem) {
        this.eventType = eventType;
        this.id = id;
        this.uid = uid;
        this.entryMRItem = entryMRItem;
        this.obsolete = false;
    }

    public int getEventType() {
        return eventType;
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public EntryMRItem getEntryMRItem() {
        return entryMRItem;
    }

    /**
     * Reads the same inherited flag as getObsolete.
     */
    public boolean isObsolete() {
        return obsolete;
    }
}
