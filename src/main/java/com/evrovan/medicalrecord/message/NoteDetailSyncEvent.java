/*
 * Event carrying the notes the server has not yet confirmed; the list given to the constructor is
 * stored and returned as the same reference.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.NoteDetailItem;

import java.util.List;

/**
 * Notes not yet confirmed by the server (sync=1).
 */
public class NoteDetailSyncEvent {
    private List<NoteDetailItem> noteDetailItems;

    public NoteDetailSyncEvent(List<NoteDetailItem> noteDetailItems) {
        this.noteDetailItems = noteDetailItems;
    }

    public List<NoteDetailItem> getNoteDetailItems() {
        return noteDetailItems;
    }
}
