/*
 * Carries the DownloadEntry of an audio download whose state changed, for subscribers on the
 * EventBus.
 */
package com.evrovan.medicalrecord.audiodownload;

import com.evrovan.medicinelib.download.DownloadEntry;

// 音频下载状态变化事件
public class AudioDownloadEvent {
    private DownloadEntry entry;

    public AudioDownloadEvent(DownloadEntry entry) {
        this.entry = entry;
    }

    public DownloadEntry getEntry() {
        return entry;
    }
}
