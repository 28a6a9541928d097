/*
 * Holds an article item together with a type string and a list position, all set once by the
 * constructor and only read back through getters.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.FineArticleItem;

public class ArticleEvent {
    private String type;
    private FineArticleItem item;
    private int position;

    public ArticleEvent(String type, FineArticleItem item, int position) {
        this.type = type;
        this.item = item;
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public FineArticleItem getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }
}
