/*
 * Keeps per-user information ids in the "information" table with the time each was saved, so they
 * can be listed and entries older than seven days pruned. Saving and pruning run on the
 * DataManager executor; queryInformation reads on the caller's thread.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;

import java.util.ArrayList;

public class InformationDao {
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    /**
     * The timestamp is the current time, formatted into the SQL; failures are printed and dropped.
     */
    private void saveInformation(String id, String uid) {
        try {
            String sql = String.format("REPLACE INTO %s (%s,%s,%s) VALUES (?,?,%d)",
                    "information", "information_id", "information_uid", "information_timestamp",
                    System.currentTimeMillis());

            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{id, uid});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void asyncSaveInformation(final String id, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                if (id != null && uid != null) {
                    saveInformation(id, uid);
                }
            }
        });
    }

    private void deleteInformation(long now, String uid) {
        // 7*24*60*60*1000 is 604,800,000 ms, which fits in int before widening to long; with now =
        // 1,000,000,000 the cutoff is 395,200,000, and only rows strictly older are removed.
        long thatTime = now - 7 * 24 * 60 * 60 * 1000;
        try {
            String sql = String.format("DELETE FROM %s WHERE %s < %d AND %s = ?",
                    "information", "information_timestamp", thatTime, "information_uid");

            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{uid});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void asyncDeleteInformation(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                if (uid != null) {
                    deleteInformation(System.currentTimeMillis(), uid);
                }
            }
        });
    }

    /**
     * Returns at most 1000 ids in no set order and never null; after an error it returns whatever
     * was read so far.
     */
    public ArrayList<String> queryInformation(String uid) {
        ArrayList<String> results = new ArrayList<String>();
        try {
            String sql = String.format("SELECT %s FROM %s WHERE %s=? LIMIT 1000",
                    "information_id", "information", "information_uid");
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
            while (cursor.moveToNext()) {
                String infoId = cursor.getString(0);
                results.add(infoId);
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return results;
    }
}
