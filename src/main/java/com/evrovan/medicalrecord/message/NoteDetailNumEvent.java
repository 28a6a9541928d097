/*
 * Event carrying one number, the user's note count, fixed at construction.
 */
package com.evrovan.medicalrecord.message;

/**
 * 用户的笔记数
 */
public class NoteDetailNumEvent {
    private int num;

    public NoteDetailNumEvent(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
