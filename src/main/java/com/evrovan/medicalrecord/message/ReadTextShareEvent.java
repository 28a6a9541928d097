/*
 * Event carrying the selected original text to share, fixed at construction.
 */
package com.evrovan.medicalrecord.message;

/**
 * 分享所选原文
 */
public class ReadTextShareEvent {
    private String text;

    public ReadTextShareEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
