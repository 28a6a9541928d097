/*
 * Stores downloaded audio items and albums in two SQLite tables, with every row keyed by a uid so
 * each user's downloads are kept apart. The plain methods run on the caller's thread and return
 * their results; the async methods hand the same work to DataManager.execute and post the result
 * as an EventBus event instead. Audio rows come back ordered by album id and then index, albums by
 * newest update time first. Errors are caught and printed: a read returns the rows gathered before
 * the error, a delete returns false, the total count posts zero, and an album save posts no event.
 */
package com.evrovan.medicalrecord.audiodownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DBTable;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.AudioAlbumQueryDataEvent;
import com.evrovan.medicalrecord.message.AudioEntryDownloadNumEvent;
import com.evrovan.medicalrecord.message.LocalAlbumQueryEvent;
import com.evrovan.medicalrecord.message.LocalAlbumStorageEvent;
import com.evrovan.medicalrecord.message.LocalAlbumsQueryEvent;
import com.evrovan.medicalrecord.message.LocalAudioItemQueryEvent;
import com.evrovan.medicalrecord.message.LocalAudioQueryEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.model.AudioEntryItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 下载的音频（audio_download）和专辑（album_download），按uid保存。async方法在DataManager线程执行，结果通过EventBus发出。
 */
public class AudioDownloadDao {
    /**
     * Shared helper from DataBaseHelper.getInstance; every method opens its database through it.
     */
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    /**
     * Writes every field of the item with the uid and the current time using replace, which
     * deletes any row clashing on a unique constraint and inserts this one, so saving an item
     * again refreshes its progress and status.
     */
    public void saveAudio(AudioEntryItem item, String uid) {
        try {
            ContentValues values = new ContentValues();
            values.put(DBTable.AUDIO_DOWNLOAD_ID, item.getId());
            values.put(DBTable.AUDIO_DOWNLOAD_UID, uid);
            values.put(DBTable.AUDIO_DOWNLOAD_ALBUMID, item.getAlbumId());
            values.put(DBTable.AUDIO_DOWNLOAD_URL, item.getDataUrl());
            values.put(DBTable.AUDIO_DOWNLOAD_CLASS, item.getClassName());
            values.put(DBTable.AUDIO_DOWNLOAD_SUMMARY, item.getSummary());
            values.put(DBTable.AUDIO_DOWNLOAD_FILENAME, item.getFileName());
            values.put(DBTable.AUDIO_DOWNLOAD_TITLE, item.getTitle());
            values.put(DBTable.AUDIO_DOWNLOAD_IMG, item.getImgUrl());
            values.put(DBTable.AUDIO_DOWNLOAD_LASTID, item.getLastId());
            values.put(DBTable.AUDIO_DOWNLOAD_NEXTID, item.getNextId());
            // The time of each save goes into the row's update time, so it changes on every write.
            values.put(DBTable.AUDIO_DOWNLOAD_UPDATETIME, System.currentTimeMillis());
            values.put(DBTable.AUDIO_DOWNLOAD_DURATION, item.getDuration());
            values.put(DBTable.AUDIO_DOWNLOAD_CURRNTLENGTH, item.getCurrentLength());
            values.put(DBTable.AUDIO_DOWNLOAD_TOTALLENGTH, item.getTotalLength());
            values.put(DBTable.AUDIO_DOWNLOAD_NUM, item.getNum());
            values.put(DBTable.AUDIO_DOWNLOAD_INDEX, item.getIndex());
            values.put(DBTable.AUDIO_DOWNLOAD_STATUS, item.getStatus());
            dataBaseHelper.getWritableDatabase().replace(DBTable.AUDIO_DOWNLOAD_TABLE, null, values);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one query on the audio table with the given where clause and arguments, sorted by album
     * id and then index, and builds an AudioEntryItem from each row.
     */
    private ArrayList<AudioEntryItem> queryAudios(String where, String[] args) {
        ArrayList<AudioEntryItem> items = new ArrayList<AudioEntryItem>();
        try {
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            // Null columns select them all; str and num then pick each value by column name, so
            // the column order in the table does not matter.
            Cursor c = db.query(DBTable.AUDIO_DOWNLOAD_TABLE, null, where, args, null, null,
                    DBTable.AUDIO_DOWNLOAD_ALBUMID + "," + DBTable.AUDIO_DOWNLOAD_INDEX);
            while (c.moveToNext()) {
                // The values follow the AudioEntryItem constructor's parameter order, not the
                // table's column order; both sides must change together.
                items.add(new AudioEntryItem(
                        str(c, DBTable.AUDIO_DOWNLOAD_ID), str(c, DBTable.AUDIO_DOWNLOAD_TITLE),
                        str(c, DBTable.AUDIO_DOWNLOAD_IMG), num(c, DBTable.AUDIO_DOWNLOAD_NUM),
                        num(c, DBTable.AUDIO_DOWNLOAD_DURATION), str(c, DBTable.AUDIO_DOWNLOAD_SUMMARY),
                        str(c, DBTable.AUDIO_DOWNLOAD_CLASS), str(c, DBTable.AUDIO_DOWNLOAD_ALBUMID),
                        str(c, DBTable.AUDIO_DOWNLOAD_URL), num(c, DBTable.AUDIO_DOWNLOAD_INDEX),
                        str(c, DBTable.AUDIO_DOWNLOAD_LASTID), num(c, DBTable.AUDIO_DOWNLOAD_TOTALLENGTH),
                        num(c, DBTable.AUDIO_DOWNLOAD_CURRNTLENGTH), num(c, DBTable.AUDIO_DOWNLOAD_STATUS),
                        str(c, DBTable.AUDIO_DOWNLOAD_FILENAME), str(c, DBTable.AUDIO_DOWNLOAD_NEXTID)));
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If the query throws part way, the items built so far are still returned, which may be
        // none.
        return items;
    }

    /**
     * Reads a string column of the cursor's current row by name.
     */
    static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public AudioEntryItem queryById(String id, String uid) {
        // Takes the first row matching both id and uid, or null when none matches or the query
        // failed; String.valueOf turns a null id or uid into the text "null", so the query binds
        // that text instead of a null argument.
        ArrayList<AudioEntryItem> items = queryAudios(DBTable.AUDIO_DOWNLOAD_ID + "=? AND " + DBTable.AUDIO_DOWNLOAD_UID + "=?",
                new String[]{String.valueOf(id), String.valueOf(uid)});
        return items.size() > 0 ? items.get(0) : null;
    }

    /**
     * Every audio row of one album for this uid, in index order since all share the album id.
     */
    public ArrayList<AudioEntryItem> queryByAlbumId(String albumId, String uid) {
        return queryAudios(DBTable.AUDIO_DOWNLOAD_ALBUMID + "=? AND " + DBTable.AUDIO_DOWNLOAD_UID + "=?",
                new String[]{String.valueOf(albumId), String.valueOf(uid)});
    }

    /**
     * True only when at least one row with this id and uid was removed; also false when the delete
     * throws.
     */
    public boolean deleteAudioById(String id, String uid) {
        try {
            return dataBaseHelper.getWritableDatabase().delete(DBTable.AUDIO_DOWNLOAD_TABLE,
                    DBTable.AUDIO_DOWNLOAD_ID + "=? AND " + DBTable.AUDIO_DOWNLOAD_UID + "=?",
                    new String[]{String.valueOf(id), String.valueOf(uid)}) > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除专辑及其下的音频，有行被删除时返回true
     */
    public boolean deleteAlbumById(String albumId, String uid) {
        try {
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            // One argument array serves both deletes because each where clause names the album id
            // first and the uid second.
            String[] args = new String[]{String.valueOf(albumId), String.valueOf(uid)};
            // Audio rows are deleted before the album row; if the album delete throws, the audio
            // rows stay deleted and the method returns false.
            int audios = db.delete(DBTable.AUDIO_DOWNLOAD_TABLE,
                    DBTable.AUDIO_DOWNLOAD_ALBUMID + "=? AND " + DBTable.AUDIO_DOWNLOAD_UID + "=?", args);
            int albums = db.delete(DBTable.ALBUM_DOWNLOAD_TABLE,
                    DBTable.ALBUM_DOWNLOAD_ID + "=? AND " + DBTable.ALBUM_DOWNLOAD_UID + "=?", args);
            // For example, an album row with 3 stored audios gives 3 + 1 = 4 and true; with
            // nothing stored for that album and uid it gives 0 and false.
            return audios + albums > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the album rows matching the clause, newest update time first, each into an
     * AudioAlbumProfile.
     */
    private ArrayList<AudioAlbumProfile> queryAlbums(String where, String[] args) {
        ArrayList<AudioAlbumProfile> profiles = new ArrayList<AudioAlbumProfile>();
        try {
            Cursor c = dataBaseHelper.getReadableDatabase().query(DBTable.ALBUM_DOWNLOAD_TABLE, null, where, args,
                    null, null, DBTable.ALBUM_DOWNLOAD_UPDATETIME + " DESC");
            while (c.moveToNext()) {
                profiles.add(new AudioAlbumProfile(str(c, DBTable.ALBUM_DOWNLOAD_ID), str(c, DBTable.ALBUM_DOWNLOAD_TITLE),
                        str(c, DBTable.ALBUM_DOWNLOAD_SUMMARY), str(c, DBTable.ALBUM_DOWNLOAD_IMG),
                        num(c, DBTable.ALBUM_DOWNLOAD_TOTAL), str(c, DBTable.ALBUM_DOWNLOAD_FAVORID),
                        str(c, DBTable.ALBUM_DOWNLOAD_CLASS)));
            }
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // As with audios, a failure returns the profiles read before it.
        return profiles;
    }

    /**
     * Runs queryById through DataManager.execute and posts LocalAudioItemQueryEvent with code 0
     * and the item when found, or code 1 and null when not.
     */
    public void asyncQueryById(final String id, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                AudioEntryItem item = queryById(id, uid);
                EventBus.getDefault().post(new LocalAudioItemQueryEvent(item != null ? 0 : 1, item));
            }
        });
    }

    /**
     * Posts the first album profile for this id and uid, or null when there is no such row.
     */
    public void asyncQueryAlbumById(final String albumId, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AudioAlbumProfile> profiles = queryAlbums(DBTable.ALBUM_DOWNLOAD_ID + "=? AND " + DBTable.ALBUM_DOWNLOAD_UID + "=?",
                        new String[]{String.valueOf(albumId), String.valueOf(uid)});
                EventBus.getDefault().post(new LocalAlbumQueryEvent(profiles.size() > 0 ? profiles.get(0) : null));
            }
        });
    }

    /**
     * Posts the album's audio list, which is empty rather than null when nothing matches.
     */
    public void asyncQueryByAlbumId(final String albumId, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AudioAlbumQueryDataEvent(queryByAlbumId(albumId, uid)));
            }
        });
    }

    /**
     * Saves the album with replace, stamping the current time so the album comes first in the
     * newest-first album lists, then posts LocalAlbumStorageEvent; if anything throws, no event is
     * posted.
     */
    public void asyncSaveAlbum(final AudioAlbumProfile profile, final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put(DBTable.ALBUM_DOWNLOAD_ID, profile.getId());
                    values.put(DBTable.ALBUM_DOWNLOAD_UID, uid);
                    values.put(DBTable.ALBUM_DOWNLOAD_TITLE, profile.getName());
                    values.put(DBTable.ALBUM_DOWNLOAD_IMG, profile.getImgUrl());
                    values.put(DBTable.ALBUM_DOWNLOAD_SUMMARY, profile.getSummary());
                    values.put(DBTable.ALBUM_DOWNLOAD_CLASS, profile.getClassName());
                    values.put(DBTable.ALBUM_DOWNLOAD_FAVORID, profile.getFavorId());
                    values.put(DBTable.ALBUM_DOWNLOAD_UPDATETIME, System.currentTimeMillis());
                    values.put(DBTable.ALBUM_DOWNLOAD_TOTAL, profile.getTotalNum());
                    dataBaseHelper.getWritableDatabase().replace(DBTable.ALBUM_DOWNLOAD_TABLE, null, values);
                    // Posted after replace returns, so a listener that queries the table on this
                    // event reads after the write.
                    EventBus.getDefault().post(new LocalAlbumStorageEvent());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts this uid's audio rows with queryNumEntries and posts AudioEntryDownloadNumEvent; if
     * the count throws, 0 is posted.
     */
    public void asyncQueryTotalNum(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                int num = 0;
                try {
                    num = (int) DatabaseUtils.queryNumEntries(dataBaseHelper.getReadableDatabase(), DBTable.AUDIO_DOWNLOAD_TABLE,
                            DBTable.AUDIO_DOWNLOAD_UID + "=?", new String[]{String.valueOf(uid)});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new AudioEntryDownloadNumEvent(num));
            }
        });
    }

    /**
     * Posts every audio of this uid, grouped by album id and in index order within each album.
     */
    public void asyncQueryAll(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new LocalAudioQueryEvent(queryAudios(DBTable.AUDIO_DOWNLOAD_UID + "=?",
                        new String[]{String.valueOf(uid)})));
            }
        });
    }

    /**
     * Posts every album of this uid, newest update time first.
     */
    public void asyncQueryAllAlbums(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new LocalAlbumsQueryEvent(queryAlbums(DBTable.ALBUM_DOWNLOAD_UID + "=?",
                        new String[]{String.valueOf(uid)})));
            }
        });
    }
}
