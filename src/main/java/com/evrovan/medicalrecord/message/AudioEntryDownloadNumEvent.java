/*
 * Carries the number of locally downloaded audio entries as a plain int.
 */
package com.evrovan.medicalrecord.message;

// 本地下载音频的个数
public class AudioEntryDownloadNumEvent {
    private int num;

    public AudioEntryDownloadNumEvent(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
