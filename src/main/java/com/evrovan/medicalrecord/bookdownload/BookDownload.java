/*
 * Downloads a book's content file and its directory file through DownloadService, skipping any
 * part for which BookDownloadDao already holds a path. The lookups run in the task given to
 * DataManager.execute. Each missing part gets a file name and a request URL, and a post to the
 * main looper then starts the service. An already stored directory file instead yields a FINISHED
 * BookDirDownloadEvent on the default EventBus, while an already stored content file yields
 * nothing.
 */
package com.evrovan.medicalrecord.bookdownload;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicinelib.download.DownloadEntry;

import de.greenrobot.event.EventBus;

public class BookDownload {
    /**
     * A null book is ignored. The content check and the directory check are independent, so
     * either, both or neither may start a download.
     */
    public void download(final MedicalBook book) {
        if (book == null) {
            return;
        }
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                BookDownloadDao bookDownloadDao = new BookDownloadDao();
                // Part 0 is the content file and part 1 the directory file; an empty or null path
                // means none is stored yet.
                String path = bookDownloadDao.queryFile(book.getId(), 0);
                if (TextUtils.isEmpty(path)) {
                    // Example: entry id 42 gives 42.txt under medical_record/book_download; the
                    // file name uses getEntryId while the URL query uses getId.
                    book.setFileName(FileUtil.createExternalFilePath(AppConfig.SECONDARYDIR + AppConfig.FILESEPARATOR + AppConfig.BOOK_DISK_CACHE, book.getEntryId() + AppConfig.BOOK_FILE_SUFFIX));
                    book.setDataUrl(AppUtil.getTcmUrl(AppConfig.OP_BOOK_CONTENT, "&id=" + book.getId() + "&start=0"));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            download(book, DownloadService.BOOKTYPE);
                        }
                    });
                }

                path = bookDownloadDao.queryFile(book.getId(), 1);
                final BookDirDownloadEntry bookDirDownloadEntry = new BookDirDownloadEntry(book.getId());
                if (TextUtils.isEmpty(path)) {
                    bookDirDownloadEntry.setFileName(FileUtil.createExternalFilePath(AppConfig.SECONDARYDIR + AppConfig.FILESEPARATOR + AppConfig.BOOK_DISK_CACHE, bookDirDownloadEntry.getEntryId() + AppConfig.BOOK_FILE_SUFFIX));
                    bookDirDownloadEntry.setDataUrl(AppUtil.getTcmUrl(AppConfig.OP_BOOK_DIR, "&id=" + bookDirDownloadEntry.getId()));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            download(bookDirDownloadEntry, DownloadService.BOOKDIRTYPE);
                        }
                    });
                } else {
                    // The entry is marked FINISHED with the stored path before posting, so
                    // subscribers receive a usable file name.
                    bookDirDownloadEntry.setFileName(path);
                    bookDirDownloadEntry.setStatus(DownloadEntry.FINISHED);
                    EventBus.getDefault().post(new BookDirDownloadEvent(bookDirDownloadEntry));
                }
            }
        });
    }

    /**
     * Passes the entry as extra "data" and BOOKTYPE or BOOKDIRTYPE as "type", then starts
     * DownloadService from the application object.
     */
    private void download(DownloadEntry entry, byte type) {
        Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
        intent.putExtra("type", type);
        intent.putExtra("data", entry);
        MedicalRecordApplication.getInstance().startService(intent);
    }
}
