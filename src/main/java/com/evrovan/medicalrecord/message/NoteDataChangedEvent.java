package com.evrovan.medicalrecord.message;

/**
 * The notes of a book changed.
 */
public class NoteDataChangedEvent {
    private String bookId;

    public NoteDataChangedEvent(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return bookId;
    }
}
