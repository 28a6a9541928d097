package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;

/**
 * Progress of a directory download; status FINISHED (1) means the file is ready.
 */
public class BookDirDownloadEvent {
    private DownloadEntry entry;

    public BookDirDownloadEvent(DownloadEntry entry) {
        this.entry = entry;
    }

    public DownloadEntry getEntry() {
        return entry;
    }
}
