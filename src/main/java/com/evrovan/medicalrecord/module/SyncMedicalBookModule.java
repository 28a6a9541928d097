/*
 * Records a medical book as a favourite on the server and then queues local downloads of its text
 * and catalog. `sync` sends the request, and `onSuccess` receives the reply through a
 * `MedicalRecordResponseCallback`. On an "ok" code it stores the returned favourite id, saves the
 * book through `BookDownloadDao` and starts `DownloadService` for whichever files the DAO has no
 * record of. It then posts a `BookChangedEvent`.
 */
package com.evrovan.medicalrecord.module;

import android.content.Intent;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEntry;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 医书同步收藏记录
 * 
 */
public class SyncMedicalBookModule implements ResponseCallBack {

    /**
     * The one book this module syncs: element 0 of the list given to the constructor. No other
     * element is read in this class.
     */
    private MedicalBook medicalBook;
    private BookDownloadDao dao;
    private ArrayList<MedicalBook> medicalBooks;

    public SyncMedicalBookModule(ArrayList<MedicalBook> medicalBooks) {
        this.medicalBooks = medicalBooks;
        if (this.medicalBooks != null && this.medicalBooks.size() > 0) {
            medicalBook = this.medicalBooks.get(0);
        }
        // The DAO is used twice: to save the favourited book and to look up which of its files
        // already exist.
        dao = new BookDownloadDao();
    }

    /**
     * 同步医书收藏记录
     */
    public void sync() {
        // Sends "favou_add" with type=book and the book's id. Only `medicalBook` is sent, so the
        // constructor must have received a non-empty list.
        AsyncNetWorkTask task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("favou_add", "&type=book" + "&id=" + medicalBook.getId()));
        task.execute();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // A null reply does nothing: no save, no download and no toast.
        if (data != null) {
            JsonObject object = (JsonObject) data;
            String code = DefaultGsonUtil.getAsString(object, "code", null);

            if ("ok".equals(code)) {
                JsonObject content = DefaultGsonUtil.getAsJsonObject(object, "content", null);

                if (content != null) {
                    // If content has no "id", the favourite id is stored as "0".
                    String favId = DefaultGsonUtil.getAsString(content, "id", "0");
                    medicalBook.setFavId(favId);
                    dao.saveBook(medicalBook, AppConfig.UID);
                    download(medicalBook);

                    // The event is posted once the save is done and the downloads are requested,
                    // whether or not any download was actually needed.
                    EventBus.getDefault().post(new BookChangedEvent(0, medicalBook));
                }
            } else {
                // Any code other than "ok", including a missing one, shows the failure toast and
                // leaves the book unsaved.
                Toast.makeText(MedicalRecordApplication.getInstance(), R.string.operation_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFailure(Throwable exception, String url, int requestCode) {
    }

    /**
     * The content file and the catalog file are checked one at a time, so each is fetched only if
     * it is missing. For example, if the DAO has a content file but no catalog file, only the
     * catalog download starts.
     */
    private void download(MedicalBook book) {
        // 0: book content, 1: catalog
        String file = dao.queryFile(book.getId(), 0);

        if (file == null || file.length() == 0) {
            // The content file goes under medical_record/book_download, named by the book's entry
            // id plus ".txt".
            book.setFileName(FileUtil.createExternalFilePath("medical_record/book_download", book.getEntryId()
                    + ".txt"));
            // start=0 asks for the content from its beginning.
            book.setDataUrl(AppUtil.getTcmUrl("zyb_book_content", "&id=" + book.getId() + "&start=" + 0));
            download(book, DownloadService.BOOKTYPE);
        }

        file = dao.queryFile(book.getId(), 1);

        if (file == null || file.length() == 0) {
            // The catalog gets its own download entry, built from the book id, so it has its own
            // file name and URL in the same folder.
            BookDirDownloadEntry entry = new BookDirDownloadEntry(book.getId());
            entry.setFileName(FileUtil.createExternalFilePath("medical_record/book_download", entry.getEntryId() + ".txt"));
            entry.setDataUrl(AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + entry.getId()));
            download(entry, DownloadService.BOOKDIRTYPE);
        }
    }

    /**
     * Hands one entry to `DownloadService` as extras under the keys "type" and "data", and starts
     * the service from the application context.
     */
    private void download(DownloadEntry entry, byte type) {
        Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
        intent.putExtra("type", type);
        intent.putExtra("data", entry);
        MedicalRecordApplication.getInstance().startService(intent);
    }
}
