/*
 * Persists one user's notes and corrections in note_detail and tracks which rows still have to
 * reach the server. Every save writes sync=1, and a soft delete writes delete=1 and sync=1.
 * asyncQueryNoSync collects all sync=1 rows, deleted ones included, so the sync code can push
 * them; a hard delete then removes the row. Reads go through the private query, which orders rows
 * newest first, and the user-facing queries skip rows with delete=1. Database errors are printed
 * and swallowed.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.NoteDetailNumEvent;
import com.evrovan.medicalrecord.message.NoteDetailSyncEvent;
import com.evrovan.medicalrecord.model.NoteDetailItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Notes and corrections (note_detail). A local save or delete marks the row sync=1 until the server
 * confirms it; a deleted row stays (delete=1) until then.
 */
public class NoteDetailDao {
    /**
     * This column order fixes both the VALUES positions in saveNoteDetail and the cursor indexes 0
     * to 13 in query, so a column can only be added or moved by changing all three together.
     */
    private static final String COLUMNS = "note_detail_id,note_detail_carrier_id,note_detail_chapter_num,"
            + "note_detail_chapter_position,note_detail_book_position,note_detail_chapter_end_position,"
            + "note_detail_book_end_position,note_detail_article,note_detail_content,note_detail_timestamp,"
            + "note_detail_sync,note_detail_delete,note_detail_type,note_detail_carrier_type";

    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    public void saveNoteDetail(NoteDetailItem item, String uid) {
        try {
            // The eleventh value is the literal 1 for note_detail_sync, so item.getSync() is
            // ignored and every save marks the row as waiting for the server. The 14 bound
            // arguments fill the other columns in COLUMNS order, with uid last.
            dataBaseHelper.getWritableDatabase().execSQL("REPLACE INTO note_detail (" + COLUMNS
                            + ",note_detail_uid) VALUES (?,?,?,?,?,?,?,?,?,?,1,?,?,?,?)",
                    new Object[]{item.getId(), item.getCarrierId(), item.getChapterNum(),
                            item.getChapterStartPosition(), item.getBookStartPosition(), item.getChapterEndPosition(),
                            item.getBookEndPosition(), item.getArticle(), item.getContent(), item.getTimestamp(),
                            item.getDelete(), item.getType(), item.getCarrierType(), uid});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * realDelete removes the row (the server has it deleted); otherwise the row is marked deleted and
     * waits for the sync.
     */
    public void deleteNoteDetailById(String id, String uid, boolean realDelete) {
        try {
            if (realDelete) {
                dataBaseHelper.getWritableDatabase().execSQL(
                        "DELETE FROM note_detail WHERE note_detail_id=? AND note_detail_uid=?", new Object[]{id, uid});
            } else {
                // The row is kept with delete=1, so queryAll and queryById stop returning it while
                // asyncQueryNoSync still reports it for the server.
                dataBaseHelper.getWritableDatabase().execSQL("UPDATE note_detail SET note_detail_delete=1,"
                        + "note_detail_sync=1 WHERE note_detail_id=? AND note_detail_uid=?", new Object[]{id, uid});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public NoteDetailItem queryById(String id, String uid) {
        ArrayList<NoteDetailItem> items = query("note_detail_id=? AND note_detail_uid=? AND note_detail_delete=0",
                new String[]{id, uid});
        // query sorts newest first, so if several live rows share the id and uid, the newest is
        // returned; null when there is none.
        return items.size() > 0 ? items.get(0) : null;
    }

    /**
     * The notes (not corrections) of a book's section that overlap [from, to) of the book text.
     */
    public ArrayList<NoteDetailItem> queryByCarrierIdWithRange(String carrierId, String uid, int chapterNum, int from,
                                                               int to) {
        // Overlap test: a note that starts before to and ends after from. With from=100 and
        // to=200, a note spanning 150–250 matches (150<200, 250>100). One spanning 200–300 does
        // not, because 200<200 is false, and one ending exactly at 100 does not either.
        return query("note_detail_carrier_id=? AND note_detail_uid=? AND note_detail_chapter_num=?"
                        + " AND note_detail_chapter_position<? AND note_detail_chapter_end_position>?"
                        + " AND note_detail_delete=0 AND note_detail_type=?",
                new String[]{carrierId, uid, String.valueOf(chapterNum), String.valueOf(to), String.valueOf(from),
                        NoteDetailItem.TYPE_NOTE});
    }

    /**
     * The user's notes and corrections, the newest first.
     */
    public ArrayList<NoteDetailItem> queryAll(String uid) {
        return query("note_detail_uid=? AND note_detail_delete=0", new String[]{uid});
    }

    public void asyncQueryNum(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // Counts by loading every live row. The count reaches subscribers as a
                // NoteDetailNumEvent on the default EventBus, not as a return value.
                EventBus.getDefault().post(new NoteDetailNumEvent(queryAll(uid).size()));
            }
        });
    }

    public void asyncQueryNoSync(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<NoteDetailItem> items = query("note_detail_uid=? AND note_detail_sync=1", new String[]{uid});
                // No event is posted when nothing is pending, so subscribers only ever receive
                // non-empty batches.
                if (items.size() > 0) {
                    EventBus.getDefault().post(new NoteDetailSyncEvent(items));
                }
            }
        });
    }

    private ArrayList<NoteDetailItem> query(String where, String[] args) {
        ArrayList<NoteDetailItem> items = new ArrayList<>();
        try {
            Cursor c = dataBaseHelper.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM note_detail WHERE "
                    + where + " ORDER BY note_detail_timestamp DESC", args);
            while (c.moveToNext()) {
                items.add(new NoteDetailItem(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), c.getInt(6), c.getString(7), c.getString(8), c.getLong(9), c.getInt(10),
                        c.getInt(11), c.getString(12), c.getString(13)));
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }
}
