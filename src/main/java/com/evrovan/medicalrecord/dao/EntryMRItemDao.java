/*
 * Reads and writes medical records in the mritem table, most of it on DataManager's background
 * thread. Results and changes are announced through the default EventBus instead of being
 * returned. Writes and soft deletes set sync to 1. asyncQueryNoSync gathers those rows for
 * syncing, and updateSync and asyncUpdateAudioUri change the flag afterwards. Every read goes
 * through the private query, which maps the columns by index in COLUMNS order. Errors are printed
 * and swallowed.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSyncEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for records in the "mritem" table, keyed by id together with uid. A record's bagid
 * names its folder in "mrsitem"; "-1" is the default folder.
 */
public class EntryMRItemDao {
    /**
     * A shared helper instance; every read and write here goes through its databases.
     */
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    /**
     * This order must match the 18 placeholders in saveEntryMRItem and the cursor indexes 0 to 17
     * in query.
     */
    private static final String COLUMNS = "id,uid,name,age,sex,subsequent,disease,judge,show,prescription,bagid,"
            + "create_time,update_time,judge_time,sync,deleted,audio_url,audio_duration";

    /**
     * Writes one record row; REPLACE overwrites the row with the same id and uid.
     */
    public void saveEntryMRItem(EntryMRItem item) {
        try {
            String sql = "REPLACE INTO mritem (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            // The sync value is stored as the item holds it; this method does not set it.
            db.execSQL(sql, new Object[]{item.getId(), item.getUid(), item.getName(), item.getAge(), item.getSex(),
                    item.getSubSequent(), item.getDisease(), item.getJudge(), item.getShow(), item.getPrescription(),
                    item.getBagId(), item.getCreateTimestamp(), item.getUpdateTimestamp(), item.getJudgeTime(),
                    item.getSync(), item.getDelete(), item.getAudioUri(), item.getAudioDuration()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves and posts EntryMRItemDataChangedEvent(0) with the item, then EntryMRDataChangedEvent so
     * the lists reload. An item without id or uid is dropped.
     */
    public void asyncSaveEntryMRItem(final EntryMRItem item) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the worker thread; a dropped item posts no event.
                if (item != null && item.getId() != null && item.getUid() != null) {
                    saveEntryMRItem(item);
                    // The item event goes out before the list event, so a detail screen sees the
                    // new data before the lists reload.
                    EventBus.getDefault().post(new EntryMRItemDataChangedEvent(DataChangedEvent.UPDATE, item.getId(), item.getUid(), item));
                    EventBus.getDefault().post(new EntryMRDataChangedEvent());
                }
            }
        });
    }

    /**
     * The soft path marks the row deleted with sync=1 and posts EntryMRItemDataChangedEvent(1); the
     * real path removes the row.
     */
    public void delete(String id, String uid, boolean isRealDelete) {
        // Returns with no event and no database change.
        if (id == null || uid == null) {
            return;
        }
        try {
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            if (!isRealDelete) {
                // Keeps the row so the deletion can be synced; because deleted=1, every read here
                // except asyncQueryNoSync skips it.
                db.execSQL("UPDATE mritem SET sync=1,deleted=1 WHERE id=? AND uid=?", new Object[]{id, uid});
                EventBus.getDefault().post(new EntryMRItemDataChangedEvent(DataChangedEvent.DELETE, id, uid, null));
                EventBus.getDefault().post(new EntryMRDataChangedEvent());
            } else {
                // Removes the row and posts no event, so any list on screen is not told.
                db.execSQL("DELETE FROM mritem WHERE id=? AND uid=?", new Object[]{id, uid});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void asyncDelete(final String id, final String uid, final boolean isRealDelete) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                delete(id, uid, isRealDelete);
            }
        });
    }

    /**
     * All of the user's records that are not deleted, newest first, as EntryMRDrawEvent type 0.
     */
    public void asyncQuery(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // The ORDER BY rides inside the where text, which query pastes after WHERE.
                // String.valueOf turns a null uid into the text "null".
                List<EntryMRItem> items = query("uid=? AND deleted!=1 ORDER BY update_time DESC", new String[]{String.valueOf(uid)});
                EventBus.getDefault().post(new EntryMRDrawEvent(items, 0));
            }
        });
    }

    /**
     * One folder's records that are not deleted, newest first, as EntryMRDrawEvent type 1.
     */
    public void asyncQueryByBagId(final String bagId, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                List<EntryMRItem> items = query("bagid=? AND uid=? AND deleted!=1 ORDER BY update_time DESC",
                        new String[]{String.valueOf(bagId), String.valueOf(uid)});
                EventBus.getDefault().post(new EntryMRDrawEvent(items, 1));
            }
        });
    }

    /**
     * Posts EntryMRItemDrawEvent with the record and its folder's name, if the record exists.
     */
    public void asyncQueryById(final String id, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                List<EntryMRItem> items = query("id=? AND uid=? AND deleted!=1", new String[]{String.valueOf(id), String.valueOf(uid)});
                if (items.size() > 0) {
                    EntryMRItem item = items.get(0);
                    // The folder name is not stored in mritem; it is looked up in mrsitem on each
                    // call.
                    item.setBagName(queryBagName(item.getBagId(), item.getUid()));
                    EventBus.getDefault().post(new EntryMRItemDrawEvent(item));
                }
            }
        });
    }

    /**
     * The user's rows with sync=1, deleted ones too, as EntryMRSyncEvent type 1; nothing is posted
     * when none is pending.
     */
    public void asyncQueryNoSync(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // No deleted filter, so soft-deleted rows are sent to sync as well.
                List<EntryMRItem> items = query("sync=1 AND uid=?", new String[]{String.valueOf(uid)});
                if (items.size() > 0) {
                    EventBus.getDefault().post(new EntryMRSyncEvent(items, 1));
                }
            }
        });
    }

    public void updateSync(String id, String uid, int sync) {
        try {
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            // Changes only the flag; no event is posted.
            db.execSQL("UPDATE mritem SET sync=? WHERE id=? AND uid=?", new Object[]{sync, String.valueOf(id), String.valueOf(uid)});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The current user's records whose showing or prescription still holds a local file.
     */
    public List<EntryMRItem> queryPendingImgUploadEntryItems() {
        return query("uid=? AND deleted!=1 AND (show LIKE ? OR prescription LIKE ?)",
                new String[]{AppConfig.UID, "%file://%", "%file://%"});
    }

    /**
     * The current user's records whose voice file is still local.
     */
    public List<EntryMRItem> queryPendingAudioUploadEntryItems() {
        return query("uid=? AND deleted!=1 AND audio_url LIKE ?", new String[]{AppConfig.UID, "file://%"});
    }

    /**
     * Points the record at its uploaded voice file and marks it for the next sync.
     */
    public void asyncUpdateAudioUri(final String id, final String uid, final String url) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
                    // Setting sync to 1 lets asyncQueryNoSync pick up the new address; no event is
                    // posted.
                    db.execSQL("UPDATE mritem SET audio_url=?,sync=1 WHERE id=? AND uid=?", new Object[]{url, id, uid});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String queryBagName(String bagId, String uid) {
        // The default folder has no mrsitem row, so its name comes from the constant.
        if (EntryMRSItem.DEFAULT_BAG_ID.equals(bagId)) {
            return EntryMRSItem.DEFAULT_BAG_NAME;
        }
        // The default name also stands in when the folder is missing, deleted, or the lookup
        // fails.
        String name = EntryMRSItem.DEFAULT_BAG_NAME;
        try {
            Cursor cursor = dataBaseHelper.getReadableDatabase().rawQuery(
                    "SELECT name FROM mrsitem WHERE id=? AND uid=? AND deleted!=1", new String[]{bagId, uid});
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return name;
    }

    private List<EntryMRItem> query(String where, String[] args) {
        List<EntryMRItem> items = new ArrayList<EntryMRItem>();
        try {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            // Only fixed clauses should be passed as where, since it is pasted into the SQL;
            // values go in args.
            Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM mritem WHERE " + where, args);
            while (cursor.moveToNext()) {
                // The constructor takes columns out of table order: 0, 1, 5, 10, 11, 12, 2, 4, 3,
                // 6, 7, 8, 9, 13, 14. Its parameters follow its own order, so check each index
                // when COLUMNS changes.
                EntryMRItem item = new EntryMRItem(cursor.getString(0), cursor.getString(1), cursor.getInt(5),
                        cursor.getString(10), cursor.getLong(11), cursor.getLong(12), cursor.getString(2),
                        cursor.getInt(4), cursor.getInt(3), cursor.getString(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getLong(13), cursor.getInt(14));
                // Columns 15 to 17 are not constructor arguments and are set after construction.
                item.setDelete(cursor.getInt(15));
                item.setAudioUri(cursor.getString(16));
                item.setAudioDuration(cursor.getLong(17));
                items.add(item);
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }
}
