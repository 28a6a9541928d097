package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.download.DownloadTask;

import de.greenrobot.event.EventBus;

/**
 * Downloads a book's directory; the state goes to download_entry and out as BookDirDownloadEvent.
 */
public class BookDirDownloadTask extends DownloadTask {

    public BookDirDownloadTask(DownloadEntry entry) {
        super(entry);
    }

    @Override
    protected void saveEntry() {
        new BookDownloadDao().saveEntry(entry);
    }

    @Override
    protected void deleteEntry() {
        new BookDownloadDao().deleteEntry(entry);
    }

    @Override
    protected void notifyUpdate() {
        EventBus.getDefault().post(new BookDirDownloadEvent(entry));
    }
}
