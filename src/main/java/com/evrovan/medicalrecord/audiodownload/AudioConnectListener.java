/*
 * Handles the result of connecting to an audio url. On success it makes a file path in the audio
 * cache from the entry id, records the reported length, saves the entry as IDLE in the download
 * table and posts it; if no path can be made it marks the entry STORAGE_FAILED instead, and on
 * failure it marks it NETWORK_FAILED. An AudioDownloadEvent is posted for every outcome.
 */
package com.evrovan.medicalrecord.audiodownload;

import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicinelib.download.ConnectListener;
import com.evrovan.medicinelib.download.DownloadEntry;

import de.greenrobot.event.EventBus;

/**
 * 音频连接（HEAD）的结果：成功时定下文件名和长度，存为待下载（IDLE），DownloadService收到事件后开始下载；失败时记为网络失败。
 */
public class AudioConnectListener implements ConnectListener {

    private static final AudioConnectListener instance = new AudioConnectListener();

    public static AudioConnectListener getInstance() {
        return instance;
    }

    @Override
    public void onConnectSuccess(DownloadEntry entry, int contentLength) {
        String fileName = FileUtil.createExternalFilePath(AppConfig.AUDIODISKCACHE, entry.getId() + AppConfig.AUDIOFILESUFFIX);
        // A null path means no file could be made in external storage, so the entry is marked
        // STORAGE_FAILED and nothing is saved.
        if (fileName == null) {
            entry.setStatus(DownloadEntry.STORAGE_FAILED);
        } else {
            entry.setFileName(fileName);
            entry.setTotalLength(contentLength);
            entry.setCurrentLength(0);
            // The download is set to start from zero, with the total length the connection
            // reported.
            entry.setStatus(DownloadEntry.IDLE);
            new AudioDownloadDao().saveAudio((AudioEntryItem) entry, AppConfig.UID);
        }
        EventBus.getDefault().post(new AudioDownloadEvent(entry));
    }

    @Override
    public void onConnectFailed(DownloadEntry entry) {
        entry.setStatus(DownloadEntry.NETWORK_FAILED);
        EventBus.getDefault().post(new AudioDownloadEvent(entry));
    }
}
