package com.evrovan.medicalrecord.message;

/**
 * Opens the note editor for a passage: type 1 writes the note of an underline (id), type 3 a
 * correction. start and end are positions in the whole-book text.
 */
public class NoteBookDataEvent {
    private int type;
    private int start;
    private int end;
    private String article;
    private String id;

    public NoteBookDataEvent(int type, int start, int end, String article, String id) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.article = article;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getArticle() {
        return article;
    }

    public String getId() {
        return id;
    }
}
