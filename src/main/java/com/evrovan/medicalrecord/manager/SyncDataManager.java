/*
 * Keeps local records, folders and notes in step with the server through one shared single-thread
 * executor, so requests run one at a time in the order they were queued. Each sync method checks
 * its ids and builds the request body on the caller's thread, then queues a job that calls send.
 * Only an "ok" reply leads to the local follow-up, either marking the row synced or deleting it
 * for real, and any failure leaves the row as it was. loadRemoteData pages through the list ops
 * with list, saves what comes back and posts change events. url, request and encode hold the URL
 * and HTTP work shared by all of them.
 */
package com.evrovan.medicalrecord.manager;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.imageuploader.NetWorkTask;
import com.evrovan.medicalrecord.message.EntryMRDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDataChangedEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.model.NoteDetailItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends records, folders and notes that carry sync=1 to the server, one request after another off
 * the main thread, and sets sync=0 once the server answers "ok". loadRemoteData pulls a user's
 * records and folders.
 */
public class SyncDataManager {

    /**
     * One thread for every job: a delete queued after an update of the same item is sent after it,
     * and loadRemoteData waits behind any uploads already queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void loadRemoteData(final String uid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                EntryMRSItemDao mrsItemDao = new EntryMRSItemDao();
                // Folders are saved before records, each marked synced. An empty or failed list
                // skips the loop, but the event is still posted.
                for (JsonElement e : list(AppConfig.OP_MRS_LIST, uid)) {
                    EntryMRSItem item = EntryMRSItem.getEntryMRSItem(e.getAsJsonObject());
                    // Entries the parser turns into null are skipped.
                    if (item != null) {
                        item.setSync(EntryMRSItem.SYNCED);
                        mrsItemDao.saveEntryMRSItem(item);
                    }
                }
                EventBus.getDefault().post(new EntryMRSDataChangedEvent());
                EntryMRItemDao mrItemDao = new EntryMRItemDao();
                for (JsonElement e : list(AppConfig.OP_MR_LIST, uid)) {
                    EntryMRItem item = EntryMRItem.getEntryMRItem(e.getAsJsonObject());
                    if (item != null) {
                        // Records are saved as parsed; no sync flag is set here.
                        mrItemDao.saveEntryMRItem(item);
                    }
                }
                EventBus.getDefault().post(new EntryMRDataChangedEvent());
            }
        });
    }

    /**
     * A null list is ignored. Each item queues its own job, so N items mean N requests, sent in
     * list order.
     */
    public static void syncLocalMRItems(List<EntryMRItem> items) {
        if (items != null) {
            for (EntryMRItem item : items) {
                if (item.getDelete() == EntryMRItem.DELETED) {
                    syncDeleteMRItem(item.getId(), item.getUid());
                } else {
                    syncUpdateMRItem(item);
                }
            }
        }
    }

    public static void syncLocalMRSItems(List<EntryMRSItem> items) {
        if (items != null) {
            for (EntryMRSItem item : items) {
                if (item.getDelete() == EntryMRSItem.DELETED) {
                    syncDeleteMRSItem(item.getBagId(), item.getUid());
                } else {
                    syncUpdateMRSItem(item);
                }
            }
        }
    }

    public static void syncUpdateMRItem(final EntryMRItem item) {
        // A missing id or uid drops the item without queueing anything.
        if (item == null || item.getId() == null || item.getUid() == null) {
            return;
        }
        // Serialised now on the caller's thread, so the body reflects the item as it was when
        // queued. The id and uid are read again when the job runs.
        final String content = AppUtil.toJson(item);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // When send returns false nothing changes locally, and the row keeps its unsynced
                // flag.
                if (send(AppConfig.OP_MR_UPDATE, item.getUid(), "&content=" + encode(content))) {
                    new EntryMRItemDao().updateSync(item.getId(), item.getUid(), EntryMRItem.SYNCED);
                }
            }
        });
    }

    public static void syncDeleteMRItem(final String id, final String uid) {
        if (id == null || uid == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The local row is removed only after the server confirms the delete.
                if (send(AppConfig.OP_MR_DELETE, uid, "&id=" + encode(id))) {
                    new EntryMRItemDao().delete(id, uid, true);
                }
            }
        });
    }

    public static void syncUpdateMRSItem(final EntryMRSItem item) {
        if (item == null || item.getBagId() == null || item.getUid() == null) {
            return;
        }
        final String content = AppUtil.toJson(item);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (send(AppConfig.OP_MRS_UPDATE, item.getUid(), "&content=" + encode(content))) {
                    new EntryMRSItemDao().updateSync(item.getBagId(), item.getUid(), EntryMRSItem.SYNCED);
                }
            }
        });
    }

    /**
     * The server moves the folder's records to the default folder itself, so the real delete that
     * follows "ok" also marks the local default-folder rows synced.
     */
    public static void syncDeleteMRSItem(final String bagId, final String uid) {
        // A missing bag id or uid drops the request without queueing.
        if (bagId == null || uid == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (send(AppConfig.OP_MRS_DELETE, uid, "&id=" + encode(bagId))) {
                    new EntryMRSItemDao().delete(bagId, uid, true);
                }
            }
        });
    }

    public static void syncUpdateNoteDetailItems(List<NoteDetailItem> items, String uid) {
        if (items != null) {
            for (NoteDetailItem item : items) {
                syncUpdateNoteDetailItem(item, uid);
            }
        }
    }

    /**
     * A live note is added (sf_note_add); a deleted one is sent as an update with delete=1 and then
     * removed locally.
     */
    public static void syncUpdateNoteDetailItem(final NoteDetailItem item, final String uid) {
        if (item == null || item.getId() == null || uid == null) {
            return;
        }
        // Decided at call time; only a delete value of exactly 1 counts as deleted.
        final boolean deleted = item.getDelete() == 1;
        JsonObject note = new JsonObject();
        note.addProperty("id", item.getId());
        note.addProperty("carrier_id", item.getCarrierId());
        note.addProperty("carrier_type", item.getCarrierType());
        note.addProperty("type", item.getType());
        note.addProperty("chapter_num", item.getChapterNum());
        note.addProperty("chapter_start", item.getChapterStartPosition());
        note.addProperty("chapter_end", item.getChapterEndPosition());
        note.addProperty("book_start", item.getBookStartPosition());
        note.addProperty("book_end", item.getBookEndPosition());
        note.addProperty("article", item.getArticle());
        note.addProperty("content", item.getContent());
        note.addProperty("time", item.getTimestamp());
        note.addProperty("delete", item.getDelete());
        // Built on the caller's thread, so the note's fields are captured when queued.
        final String content = note.toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String op = deleted ? AppConfig.OP_NOTE_UPDATE : AppConfig.OP_NOTE_ADD;
                if (send(op, uid, "&content=" + encode(content))) {
                    if (deleted) {
                        new NoteDetailDao().deleteNoteDetailById(item.getId(), uid, true);
                    } else {
                        // The sync column is set to 0 by direct SQL on the shared database helper
                        // rather than through the DAO.
                        markNoteSynced(item.getId(), uid);
                    }
                }
            }
        });
    }

    public static void syncDeleteNoteDetailItem(final String id, final String uid) {
        if (id == null || uid == null) {
            return;
        }
        // The body carries only the id and delete=1 and goes out through the same update op a
        // deleted note uses.
        JsonObject note = new JsonObject();
        note.addProperty("id", id);
        note.addProperty("delete", 1);
        final String content = note.toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (send(AppConfig.OP_NOTE_UPDATE, uid, "&content=" + encode(content))) {
                    new NoteDetailDao().deleteNoteDetailById(id, uid, true);
                }
            }
        });
    }

    private static void markNoteSynced(String id, String uid) {
        // Any failure is logged and swallowed, and the row keeps its sync value.
        try {
            DataBaseHelper.getInstance().getWritableDatabase().execSQL(
                    "UPDATE note_detail SET note_detail_sync=0 WHERE note_detail_id=? AND note_detail_uid=?", new Object[]{id, uid});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static String url(String op, String uid, String params) {
        // uid is encoded here, while params must arrive already encoded and start with "&".
        // Example: url(op, "a b", "&id=7") gives servicePath + "&uid=a+b&op=" + op + "&id=7".
        return AppUtil.getServicePath(MedicalRecordApplication.getInstance()) + "&uid=" + encode(uid) + "&op=" + op + params;
    }

    /**
     * True when the server answered with code "ok".
     */
    private static boolean send(String op, String uid, String params) {
        JsonObject reply = request(url(op, uid, params));
        // A network error, an unreadable reply or any code other than "ok" all give false.
        return reply != null && "ok".equals(DefaultGsonUtil.getAsString(reply, "code", null));
    }

    /**
     * Every item of a _list op, page by page.
     */
    private static JsonArray list(String op, String uid) {
        JsonArray all = new JsonArray();
        // start counts the items received so far. Example with LOAD_NUM 20: pages of 20, 20 and 7
        // are fetched at start=0, 20 and 40, and the loop ends after the third with 47 items. A
        // full last page is followed by one more request whose empty page ends the loop.
        int start = 0;
        while (true) {
            JsonObject reply = request(url(op, uid, "&start=" + start + "&num=" + AppConfig.LOAD_NUM));
            // A failed page ends the loop but keeps the earlier pages, so a partial list comes
            // back with no error.
            if (reply == null || !"ok".equals(DefaultGsonUtil.getAsString(reply, "code", null))) {
                break;
            }
            JsonArray page = DefaultGsonUtil.getAsJsonArray(reply, "content", null);
            if (page == null) {
                break;
            }
            all.addAll(page);
            if (page.size() < AppConfig.LOAD_NUM) {
                break;
            }
            start += page.size();
        }
        return all;
    }

    private static JsonObject request(String url) {
        try {
            // NetWorkTask.execute returns the bytes directly, so this call blocks the executor
            // thread until the reply arrives.
            byte[] data = new NetWorkTask(url).execute();
            if (data != null) {
                // A reply that is not a JSON object throws in getAsJsonObject and ends up as null,
                // the same as a network failure.
                return new JsonParser().parse(new String(data, "utf-8")).getAsJsonObject();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String encode(String s) {
        try {
            // Null becomes the empty string. Example: "a b&c" encodes to "a+b%26c".
            return URLEncoder.encode(s == null ? "" : s, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }
}
