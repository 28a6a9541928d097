/*
 * Carries the number of recently played audio entries as an int.
 */
package com.evrovan.medicalrecord.message;

// 最近播放音频的个数
public class AudioEntryRecentNumEvent {
    private int num;

    public AudioEntryRecentNumEvent(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
