/*
 * Stores per-user EntryMRSItem rows in the "mrsitem" table and reports results through the default
 * EventBus, not through return values. The async methods hand their work to DataManager.execute,
 * while saveEntryMRSItem, updateSync and delete run on whatever thread calls them. asyncQuery
 * pairs each stored row with a count of live "mritem" rows whose bagid equals its id, and puts a
 * built DEFAULT_BAG_ID entry first. The sync and deleted columns link the methods: a soft delete
 * sets both to 1, which hides the row from asyncQuery and asyncQueryById but not from
 * asyncQueryNoSync.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSItemDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSItemDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSSyncEvent;
import com.evrovan.medicalrecord.model.EntryMRSItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EntryMRSItemDao {
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    /**
     * Runs on the calling thread. Id, uid and name are bound after String.valueOf, while both
     * timestamps and the sync and delete flags are formatted into the SQL text. Any failure is
     * caught and dropped, so the caller cannot tell whether the row was written.
     */
    public void saveEntryMRSItem(EntryMRSItem entryBag) {
        try {
            // REPLACE INTO either inserts a new row or, when the values clash with a unique key of
            // the table, replaces the clashing row.
            String sql = String.format("REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES (?,?,?,%d,%d,%d,%d)",
                    "mrsitem", "id", "uid", "name", "create_time", "update_time", "sync", "deleted",
                    entryBag.getCreateTimeStamp(),
                    entryBag.getUpdateTimeStamp(), entryBag.getSync(), entryBag.getDelete());

            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{String.valueOf(entryBag.getBagId()), String.valueOf(entryBag.getUid()),
                    String.valueOf(entryBag.getName())});
        } catch (Throwable e) {
        }
    }

    public void asyncSaveEntryMRSItem(final EntryMRSItem entryBag) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // An item with a null id or uid gets neither a write nor an event.
                if (entryBag != null && entryBag.getBagId() != null && entryBag.getUid() != null) {
                    saveEntryMRSItem(entryBag);
                    // Posted after saveEntryMRSItem returns; that method swallows errors, so the
                    // event is sent even when the write failed.
                    EventBus.getDefault().post(new EntryMRSItemDataChangedEvent(DataChangedEvent.UPDATE, entryBag.getBagId(), entryBag.getUid(), entryBag));
                }
            }
        });
    }

    /**
     * Saves a whole list and posts one EntryMRSDataChangedEvent for it. Each element must be an
     * EntryMRSItem: any other object makes the cast throw, which ends the run before the event is
     * posted.
     */
    public void asyncSyncLocalEntryMRSItems(final List<? extends Object> entryBags) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                if (entryBags != null) {
                    for (Object entryBag : entryBags) {
                        EntryMRSItem tentryBag = (EntryMRSItem) entryBag;
                        if (tentryBag.getBagId() != null && tentryBag.getUid() != null) {
                            saveEntryMRSItem(tentryBag);
                        }
                    }
                    // Sent once after the loop, even for an empty list; a null list posts nothing.
                    EventBus.getDefault().post(new EntryMRSDataChangedEvent());
                }
            }
        });
    }

    /**
     * Builds one user's list in two passes: first the default entry, then each non-deleted stored
     * row, newest update first.
     */
    public void asyncQuery(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sql = String.format("SELECT COUNT(*) as num FROM %s WHERE %s='%s' " +
                                    "AND %s=? " +
                                    "AND %s!='%s'", "mritem", "bagid", EntryMRSItem.DEFAULT_BAG_ID,
                            "uid",
                            "deleted", 1);
                    List<EntryMRSItem> entryMRSItems = new ArrayList<EntryMRSItem>();
                    SQLiteDatabase db;
                    Cursor cursor;
                    db = dataBaseHelper.getReadableDatabase();
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                    // COUNT(*) always yields one row, so exactly one default entry heads the list
                    // even when the count is 0; with three unfiled items it carries NUM 3.
                    while (cursor.moveToNext()) {
                        int NUM = cursor.getInt(0);
                        // Default bag: records not assigned to any bag
                        long now = System.currentTimeMillis();
                        // Built in memory, not read from "mrsitem": both timestamps are the
                        // current time and sync and delete are 0.
                        EntryMRSItem entryMRSItem = new EntryMRSItem(
                                EntryMRSItem.DEFAULT_BAG_ID, uid, EntryMRSItem.DEFAULT_BAG_NAME,
                                now, now, 0, 0, NUM);
                        entryMRSItems.add(entryMRSItem);
                    }
                    cursor.close();

                    // The subquery counts non-deleted "mritem" rows per (bagid, uid); the left
                    // join attaches that count to each "mrsitem" row with matching id and uid, and
                    // IFNULL turns no match into 0. Example: a row with id B owning two live items
                    // and one deleted item gets num 2.
                    sql = String.format("SELECT t1.%s,t1.%s,t1.%s,t1.%s,t1.%s,t1.%s,t1.%s,IFNULL(t2.num,0) as num FROM %s as t1 " +
                                    "LEFT OUTER JOIN " +
                                    "(SELECT COUNT(*) as num,%s,%s FROM %s WHERE %s!=%d GROUP BY %s,%s) as t2 " +
                                    "ON (t1.%s=t2.%s AND t1.%s=t2.%s) WHERE t1.%s!=%d AND t1.%s=? ORDER BY t1.%s DESC",
                            "id", "uid", "name", "create_time", "update_time", "sync", "deleted",
                            "mrsitem",
                            "bagid", "uid", "mritem", "deleted", 1, "bagid", "uid",
                            "id", "bagid", "uid", "uid",
                            "deleted", 1,
                            "uid", "update_time");
                    db = dataBaseHelper.getReadableDatabase();
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                    while (cursor.moveToNext()) {
                        String bagId = cursor.getString(0);
                        String CID = cursor.getString(1);
                        String CNAME = cursor.getString(2);
                        long CCREATETIMESTAMP = cursor.getLong(3);
                        long CUPDATETIMESTAMP = cursor.getLong(4);
                        int CSYNC = cursor.getInt(5);
                        int CDELETE = cursor.getInt(6);
                        int NUM = cursor.getInt(7);
                        EntryMRSItem entryMRSItem = new EntryMRSItem(bagId, CID, CNAME,
                                CCREATETIMESTAMP, CUPDATETIMESTAMP, CSYNC, CDELETE, NUM);
                        entryMRSItems.add(entryMRSItem);
                    }
                    cursor.close();

                    // An exception in either pass is swallowed and nothing is posted, so
                    // subscribers get a list only when both queries succeed.
                    EventBus.getDefault().post(new EntryMRSDrawEvent(entryMRSItems));
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Collects the user's rows with sync = 1, deleted ones included, so soft deletions also reach
     * the EntryMRSSyncEvent. Counts are set to 0, and the event is posted only when at least one
     * row matches.
     */
    public void asyncQueryNoSync(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s=%d AND %s=?", "id", "uid", "name", "create_time", "update_time", "sync", "deleted",
                            "mrsitem",
                            "sync", 1,
                            "uid");
                    List<EntryMRSItem> entryMRSItems = new ArrayList<EntryMRSItem>();
                    SQLiteDatabase db;
                    Cursor cursor;
                    db = dataBaseHelper.getReadableDatabase();
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
                    while (cursor.moveToNext()) {
                        String bagId = cursor.getString(0);
                        String CID = cursor.getString(1);
                        String CNAME = cursor.getString(2);
                        long CCREATETIMESTAMP = cursor.getLong(3);
                        long CUPDATETIMESTAMP = cursor.getLong(4);
                        int CSYNC = cursor.getInt(5);
                        int CDELETE = cursor.getInt(6);
                        EntryMRSItem entryMRSItem = new EntryMRSItem(bagId, CID, CNAME,
                                CCREATETIMESTAMP, CUPDATETIMESTAMP, CSYNC, CDELETE, 0);
                        entryMRSItems.add(entryMRSItem);
                    }
                    cursor.close();

                    if (entryMRSItems.size() > 0) {
                        EventBus.getDefault().post(new EntryMRSSyncEvent(entryMRSItems, 1));
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Looks up one non-deleted row by id and uid and posts the first match as an
     * EntryMRSItemDrawEvent; with no match or a failed query nothing is posted.
     */
    public void asyncQueryById(final String bagid, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s!=%d AND %s=? AND %s=?", "id", "uid", "name", "create_time", "update_time", "sync", "deleted",
                            "mrsitem",
                            "deleted", 1,
                            "id",
                            "uid");
                    List<EntryMRSItem> entryMRSItems = new ArrayList<EntryMRSItem>();
                    SQLiteDatabase db;
                    Cursor cursor;
                    db = dataBaseHelper.getReadableDatabase();
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(bagid), String.valueOf(uid)});
                    while (cursor.moveToNext()) {
                        String bagId = cursor.getString(0);
                        String CID = cursor.getString(1);
                        String CNAME = cursor.getString(2);
                        long CCREATETIMESTAMP = cursor.getLong(3);
                        long CUPDATETIMESTAMP = cursor.getLong(4);
                        int CSYNC = cursor.getInt(5);
                        int CDELETE = cursor.getInt(6);
                        EntryMRSItem entryMRSItem = new EntryMRSItem(bagId, CID, CNAME,
                                CCREATETIMESTAMP, CUPDATETIMESTAMP, CSYNC, CDELETE, 0);
                        entryMRSItems.add(entryMRSItem);
                    }
                    cursor.close();

                    if (entryMRSItems.size() > 0) {
                        EventBus.getDefault().post(new EntryMRSItemDrawEvent(entryMRSItems.get(0)));
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Synchronous; writes the given sync value into the SQL text for the row matching id and uid.
     * Failures are printed, not thrown.
     */
    public void updateSync(String bagId, String uid, int sync) {
        try {
            String sql = String.format("UPDATE %s SET %s=%d WHERE %s=? AND %s=?",
                    "mrsitem",
                    "sync", sync, "id", "uid");
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{String.valueOf(bagId), String.valueOf(uid)});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs updateSync on the DataManager executor; no event follows.
     */
    public void asyncUpateSync(final String bagId, final String uid, final int sync) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                updateSync(bagId, uid, sync);
            }
        });
    }


    /**
     * Synchronous. A null bagId or uid returns at once with no change and no event. With
     * isRealDelete false the row is kept but flagged and its items move to the default entry; with
     * true the row is removed.
     */
    public void delete(String bagId, String uid, boolean isRealDelete) {
        if (bagId == null || uid == null) {
            return;
        }

        try {
            if (!isRealDelete) {
                SQLiteDatabase db;
                String sql;

                db = dataBaseHelper.getWritableDatabase();
                sql = String.format("UPDATE %s SET %s=%d,%s=%d WHERE %s=? AND %s=?",
                        "mrsitem",
                        "sync", 1,
                        "deleted", 1,
                        "id",
                        "uid");
                db.execSQL(sql, new Object[]{bagId, uid});

                // Moves this user's items under bagId to DEFAULT_BAG_ID and flags them for sync,
                // so asyncQuery then counts them in the default entry.
                sql = String.format("UPDATE %s SET %s=%d,%s='%s' WHERE %s=? AND %s=?",
                        "mritem",
                        "sync", 1,
                        "bagid", EntryMRSItem.DEFAULT_BAG_ID,
                        "bagid",
                        "uid");
                db.execSQL(sql, new Object[]{bagId, uid});

                // Only this soft path posts the DELETE event; the hard path posts none.
                EventBus.getDefault().post(new EntryMRSItemDataChangedEvent(DataChangedEvent.DELETE, bagId, uid, null));
            } else {
                SQLiteDatabase db;
                String sql;

                db = dataBaseHelper.getWritableDatabase();
                sql = String.format("DELETE FROM %s WHERE %s=? AND %s=?",
                        "mrsitem",
                        "id",
                        "uid");
                db.execSQL(sql, new Object[]{bagId, uid});

                // Clears the sync flag on all of the user's "mritem" rows under DEFAULT_BAG_ID,
                // not only those from this entry.
                sql = String.format("UPDATE %s SET %s=%d WHERE %s='%s' AND %s=?",
                        "mritem",
                        "sync", 0,
                        "bagid", EntryMRSItem.DEFAULT_BAG_ID,
                        "uid");
                db.execSQL(sql, new Object[]{uid});
            }
        } catch (Throwable e) {
        }
    }

    public void asyncDelete(final String bagId, final String uid, final boolean isRealDelete) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                delete(bagId, uid, isRealDelete);
            }
        });
    }
}
