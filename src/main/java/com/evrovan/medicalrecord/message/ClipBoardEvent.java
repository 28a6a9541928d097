/*
 * Holds one text string for subscribers; the constructor stores it without a null check.
 */
package com.evrovan.medicalrecord.message;

/**
 * 复制所选原文到剪贴板
 */
public class ClipBoardEvent {
    private String article;

    public ClipBoardEvent(String article) {
        this.article = article;
    }

    public String getArticle() {
        return article;
    }
}
