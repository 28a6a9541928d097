/*
 * Holds one int type for subscribers; values other than 0 and 1 are stored without any check.
 */
package com.evrovan.medicalrecord.message;

// 删除本地下载事件，type 0 音频，1 专辑
public class DeleteLocalAudioEvent {
    private int type;

    public DeleteLocalAudioEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
