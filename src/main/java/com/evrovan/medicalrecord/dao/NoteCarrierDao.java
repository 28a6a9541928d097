/*
 * Reads and writes one user's note_carrier rows. The uid passed in is stored with each row and is
 * the filter on read. Both methods catch every Throwable and only print it, so a failed write is
 * silent and a failed read returns the rows read before the failure.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.model.NoteCarrierItem;

import java.util.ArrayList;

/**
 * The books notes are written in (note_carrier).
 */
public class NoteCarrierDao {
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    public void saveNoteBookItem(NoteCarrierItem item, String uid) {
        try {
            // REPLACE INTO makes SQLite delete any existing row that clashes with a unique or
            // primary key, then insert, so saving an item again overwrites it. getDynasty() is
            // stored in note_carrier_age.
            dataBaseHelper.getWritableDatabase().execSQL("REPLACE INTO note_carrier (note_carrier_id,"
                    + "note_carrier_uid,note_carrier_name,note_carrier_img,note_carrier_author,note_carrier_age,"
                    + "note_carrier_desc,note_carrier_num,note_carrier_timestamp,note_carrier_sync,"
                    + "note_carrier_delete,note_carrier_type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{item.getId(), uid, item.getName(), item.getImg(), item.getAuthor(),
                            item.getDynasty(), item.getDesc(), item.getNum(), item.getTimestamp(), item.getSync(),
                            item.getDelete(), item.getType()});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ArrayList<NoteCarrierItem> queryAll(String uid) {
        ArrayList<NoteCarrierItem> items = new ArrayList<>();
        try {
            // Rows whose delete flag is set are not filtered out, so callers get every row of the
            // uid. The column order here must match the positional reads and constructor arguments
            // below.
            Cursor c = dataBaseHelper.getReadableDatabase().rawQuery("SELECT note_carrier_id,note_carrier_name,"
                    + "note_carrier_img,note_carrier_author,note_carrier_age,note_carrier_desc,note_carrier_num,"
                    + "note_carrier_timestamp,note_carrier_sync,note_carrier_delete,note_carrier_type"
                    + " FROM note_carrier WHERE note_carrier_uid=?", new String[]{uid});
            while (c.moveToNext()) {
                items.add(new NoteCarrierItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6), c.getLong(7), c.getInt(8), c.getInt(9),
                        c.getString(10)));
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }
}
