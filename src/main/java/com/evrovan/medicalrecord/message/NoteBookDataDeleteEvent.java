package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.widgets.ReadTextView;

/**
 * A note is deleted. With a page (readTextView and its plain text) the reader deletes it and redraws
 * the page; with the id alone it only tells that a note is gone.
 */
public class NoteBookDataDeleteEvent {
    private String id;
    private String content;
    private ReadTextView readTextView;

    public NoteBookDataDeleteEvent(String id) {
        this.id = id;
    }

    public NoteBookDataDeleteEvent(String id, String content, ReadTextView readTextView) {
        this.id = id;
        this.content = content;
        this.readTextView = readTextView;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public ReadTextView getReadTextView() {
        return readTextView;
    }
}
