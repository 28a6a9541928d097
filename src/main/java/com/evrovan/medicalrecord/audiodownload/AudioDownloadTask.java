/*
 * Ties a generic DownloadTask to audio. Progress is saved to the audio download table under the
 * user id. Each update is announced as an AudioDownloadEvent, and a cancelled download loses both
 * its row and its file.
 */
package com.evrovan.medicalrecord.audiodownload;

import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicinelib.download.DownloadTask;

import de.greenrobot.event.EventBus;

/**
 * 音频下载任务：进度存入audio_download表并以AudioDownloadEvent通知；取消时删除记录和文件。
 */
public class AudioDownloadTask extends DownloadTask {

    /**
     * Read from AppConfig once, when the task is built, so every save and delete for this task
     * uses that user id.
     */
    private String uid = AppConfig.UID;

    public AudioDownloadTask(AudioEntryItem entryItem) {
        super(entryItem);
    }

    @Override
    protected void saveEntry() {
        // The cast holds as long as entry is the AudioEntryItem handed to the constructor.
        new AudioDownloadDao().saveAudio((AudioEntryItem) entry, uid);
    }

    @Override
    protected void deleteEntry() {
        new AudioDownloadDao().deleteAudioById(entry.getId(), uid);
        // The row goes first, then the file on disk, so a later query does not list an audio whose
        // file is gone.
        FileUtil.deleteFileByFileName(entry.getFileName());
    }

    @Override
    protected void notifyUpdate() {
        EventBus.getDefault().post(new AudioDownloadEvent(entry));
    }
}
