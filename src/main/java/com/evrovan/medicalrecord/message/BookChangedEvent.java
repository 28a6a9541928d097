package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.MedicalBook;

import java.util.ArrayList;

/**
 * A change of the shelf. Types: 0 added (favId set), 1 deleted, 2 loaded, 3 go to the recommend page,
 * 4 open a book's detail, 5 add from the shelf's detail, 6 add from the reader. totalNum counts the
 * shelf entries.
 */
public class BookChangedEvent {
    private int type;
    private ArrayList<MedicalBook> changedBooks;
    private int totalNum;

    public BookChangedEvent(int type, MedicalBook book) {
        this(type, book, 0);
    }

    public BookChangedEvent(int type, MedicalBook book, int totalNum) {
        this.type = type;
        this.changedBooks = new ArrayList<>();
        if (book != null) {
            changedBooks.add(book);
        }
        this.totalNum = totalNum;
    }

    public BookChangedEvent(int type, ArrayList<MedicalBook> changedBooks, int totalNum) {
        this.type = type;
        this.changedBooks = changedBooks;
        this.totalNum = totalNum;
    }

    public int getType() {
        return type;
    }

    public ArrayList<MedicalBook> getChangedBooks() {
        return changedBooks;
    }

    public int getTotalNum() {
        return totalNum;
    }
}
