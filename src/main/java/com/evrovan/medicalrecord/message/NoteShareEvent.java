package com.evrovan.medicalrecord.message;

/**
 * Shares a note as an image: the note and the passage it is written on.
 */
public class NoteShareEvent {
    private String noteContent;
    private String articleContent;

    public NoteShareEvent(String noteContent, String articleContent) {
        this.noteContent = noteContent;
        this.articleContent = articleContent;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public String getArticleContent() {
        return articleContent;
    }
}
