/*
 * Describes one folder change for subscribers. The bag id and user id are stored apart from the
 * item, so a receiver can tell which folder changed without reading the item. No field is checked
 * or copied.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRSItem;

// 数据库 Entry MRSItem 修改事件: 0 保存, 1 删除
public class EntryMRSItemDataChangedEvent extends DataChangedEvent {

    private int eventType;
    private String bagId;
    private String uid;
    private EntryMRSItem entryMRSItem;

    public EntryMRSItemDataChangedEvent(int eventType, String bagId, String uid, EntryMRSItem entryMRSItem) {
        this.eventType = eventType;
        this.bagId = bagId;
        this.uid = uid;
        this.entryMRSItem = entryMRSItem;
    }

    public int getEventType() {
        return eventType;
    }

    public String getBagId() {
        return bagId;
    }

    public String getUid() {
        return uid;
    }

    public EntryMRSItem getEntryMRSItem() {
        return entryMRSItem;
    }
}
