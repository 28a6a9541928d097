/*
 * Carries a single record read from the database; a null record is stored as it is.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.EntryMRItem;

// 数据库 Entry MRItem 读取事件
public class EntryMRItemDrawEvent {

    private EntryMRItem entryMRItem;

    public EntryMRItemDrawEvent(EntryMRItem entryMRItem) {
        this.entryMRItem = entryMRItem;
    }

    public EntryMRItem getEntryMRItem() {
        return entryMRItem;
    }
}
