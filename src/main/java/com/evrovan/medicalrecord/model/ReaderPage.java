package com.evrovan.medicalrecord.model;

import java.util.ArrayList;

/**
 * One laid-out page of a section: its lines, where it starts inside the section (sectionOffset) and
 * where the section starts in the book. The first page of a section also carries the book name and
 * section title.
 */
public class ReaderPage {
    private ArrayList<String> lineList;
    private int sectionOffset;
    private int setctionStart;
    private String bookName;
    private String sectionTitle;

    public ReaderPage(ArrayList<String> lineList) {
        this.lineList = lineList;
    }

    public ArrayList<String> getLineList() {
        return lineList;
    }

    public int getSectionOffset() {
        return sectionOffset;
    }

    public void setSectionOffset(int sectionOffset) {
        this.sectionOffset = sectionOffset;
    }

    public int getSetctionStart() {
        return setctionStart;
    }

    public void setSetctionStart(int setctionStart) {
        this.setctionStart = setctionStart;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }
}
