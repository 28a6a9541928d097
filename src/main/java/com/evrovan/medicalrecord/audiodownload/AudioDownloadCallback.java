/*
 * Callbacks a list uses to report a download tap, either for one audio item or for the whole
 * album.
 */
package com.evrovan.medicalrecord.audiodownload;

import com.evrovan.medicalrecord.model.AudioEntryItem;

// 列表中点击下载的回调
public interface AudioDownloadCallback {

    void downloadAudioCallback(AudioEntryItem entryItem);

    void downloadAlbumCallback();
}
