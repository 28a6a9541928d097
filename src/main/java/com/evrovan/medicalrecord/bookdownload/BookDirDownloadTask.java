package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;

import de.greenrobot.event.EventBus;

/**
 * Downloads a book's directory; the state goes to download_entry and out as BookDirDownloadEvent.
 */
public class BookDirDownloadTask extends BookDownloadTask {

    public BookDirDownloadTask(DownloadEntry entry) {
        super(entry);
    }

    @Override
    protected void notifyUpdate() {
        EventBus.getDefault().post(new BookDirDownloadEvent(entry));
    }
}
