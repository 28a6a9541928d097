package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.download.DownloadTask;

import de.greenrobot.event.EventBus;

/**
 * Downloads a book's whole text; the state goes to download_entry and out as BookDownloadEvent.
 */
public class BookDownloadTask extends DownloadTask {

    public BookDownloadTask(DownloadEntry entry) {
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
        EventBus.getDefault().post(new BookDownloadEvent(entry));
    }
}
