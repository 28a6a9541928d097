package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;

/**
 * Progress of a book text download; status FINISHED (1) means the file is ready.
 */
public class BookDownloadEvent {
    private DownloadEntry entry;

    public BookDownloadEvent(DownloadEntry entry) {
        this.entry = entry;
    }

    public DownloadEntry getEntry() {
        return entry;
    }
}
