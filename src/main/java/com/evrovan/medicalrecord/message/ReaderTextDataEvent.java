package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.widgets.ReadTextView;

/**
 * From a reader page: type 1 its text was set (underline its notes), type 2 underline the passage
 * [start, end) of the page text as a new note.
 */
public class ReaderTextDataEvent {
    private int type;
    private ReadTextView readTextView;
    private String content;
    private String article;
    private int start;
    private int end;

    public ReaderTextDataEvent(int type, ReadTextView readTextView, String content, String article, int start,
                               int end) {
        this.type = type;
        this.readTextView = readTextView;
        this.content = content;
        this.article = article;
        this.start = start;
        this.end = end;
    }

    public int getType() {
        return type;
    }

    public ReadTextView getReadTextView() {
        return readTextView;
    }

    public String getContent() {
        return content;
    }

    public String getArticle() {
        return article;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
