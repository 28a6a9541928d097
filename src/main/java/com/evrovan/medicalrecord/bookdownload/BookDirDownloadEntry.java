package com.evrovan.medicalrecord.bookdownload;

import com.evrovan.medicinelib.download.DownloadEntry;

/**
 * The download of a book's directory. Its entry id ends in "_dir", beside the text's "_0".
 */
public class BookDirDownloadEntry extends DownloadEntry {

    public BookDirDownloadEntry(String bookId) {
        this.id = bookId;
    }

    @Override
    public String getEntryId() {
        return id + "_dir";
    }
}
