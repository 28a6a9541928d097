/*
 * Keeps a per-user list of recently played audio in the audio_recent table and answers queries
 * about it off the calling thread. Each public method hands its work to DataManager.execute. The
 * queries post their result on the default EventBus instead of returning it: a count as
 * AudioEntryRecentNumEvent and the list as AudioRecentEvent. The list is merged with the download
 * table through AudioDownloadDao, whose str and num helpers also read the cursor columns. Every
 * write stamps the current time, which is the sort key for the list.
 */
package com.evrovan.medicalrecord.audiodownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DBTable;
import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.AudioEntryRecentNumEvent;
import com.evrovan.medicalrecord.message.AudioRecentEvent;
import com.evrovan.medicalrecord.model.AudioEntryItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 最近播放的音频（audio_recent），按uid保存，最近播放的在前。
 */
public class AudioRecentPlayDao {
    /**
     * A shared helper instance; every query and write here goes through its databases.
     */
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    public void asyncUpdateRencentAudios(final String uid, final AudioEntryItem item) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put(DBTable.AUDIO_RECENT_ID, item.getId());
                    values.put(DBTable.AUDIO_RECENT_UID, uid);
                    values.put(DBTable.AUDIO_RECENT_ALBUMID, item.getAlbumId());
                    values.put(DBTable.AUDIO_RECENT_URL, item.getDataUrl());
                    values.put(DBTable.AUDIO_RECENT_CLASS, item.getClassName());
                    values.put(DBTable.AUDIO_RECENT_SUMMARY, item.getSummary());
                    values.put(DBTable.AUDIO_RECENT_TITLE, item.getTitle());
                    values.put(DBTable.AUDIO_RECENT_IMG, item.getImgUrl());
                    values.put(DBTable.AUDIO_RECENT_LASTID, item.getLastId());
                    values.put(DBTable.AUDIO_RECENT_NEXTID, item.getNextId());
                    // A fresh time on each play is what puts this audio first in asyncQueryAll,
                    // which sorts on this column descending.
                    values.put(DBTable.AUDIO_RECENT_TIMESTAMP, System.currentTimeMillis());
                    values.put(DBTable.AUDIO_RECENT_DURATION, item.getDuration());
                    values.put(DBTable.AUDIO_RECENT_NUM, item.getNum());
                    values.put(DBTable.AUDIO_RECENT_INDEX, item.getIndex());
                    // SQLite replace inserts the row, or first removes an existing row that
                    // clashes with the table's unique key.
                    dataBaseHelper.getWritableDatabase().replace(DBTable.AUDIO_RECENT_TABLE, null, values);
                } catch (Throwable e) {
                    // A failed write is only printed; no event is posted, so nothing on screen
                    // learns of it.
                    e.printStackTrace();
                }
            }
        });
    }

    public void asyncQueryTotalNum(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 if the count fails, and the event below is still posted, so a subscriber
                // gets an answer either way.
                int num = 0;
                try {
                    // queryNumEntries returns a long, cut to int here. String.valueOf turns a null
                    // uid into the text "null", which then matches no real user.
                    num = (int) DatabaseUtils.queryNumEntries(dataBaseHelper.getReadableDatabase(), DBTable.AUDIO_RECENT_TABLE,
                            DBTable.AUDIO_RECENT_UID + "=?", new String[]{String.valueOf(uid)});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new AudioEntryRecentNumEvent(num));
            }
        });
    }

    /**
     * 已下载的音频带上其下载状态
     */
    public void asyncQueryAll(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<AudioEntryItem> items = new ArrayList<AudioEntryItem>();
                try {
                    SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
                    // Newest play first, because of the timestamp sort; each row is then looked up
                    // in the download table.
                    Cursor c = db.query(DBTable.AUDIO_RECENT_TABLE, null, DBTable.AUDIO_RECENT_UID + "=?",
                            new String[]{String.valueOf(uid)}, null, null, DBTable.AUDIO_RECENT_TIMESTAMP + " DESC");
                    AudioDownloadDao downloadDao = new AudioDownloadDao();
                    while (c.moveToNext()) {
                        String id = AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_ID);
                        // A downloaded audio comes back from the download table, so it carries its
                        // download state and file.
                        AudioEntryItem item = downloadDao.queryById(id, uid);
                        // Not downloaded: the item is rebuilt from the columns saved at play time.
                        if (item == null) {
                            item = new AudioEntryItem(id, AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_TITLE),
                                    AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_IMG), AudioDownloadDao.num(c, DBTable.AUDIO_RECENT_NUM),
                                    AudioDownloadDao.num(c, DBTable.AUDIO_RECENT_DURATION), AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_SUMMARY),
                                    AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_CLASS), AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_ALBUMID),
                                    AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_URL), AudioDownloadDao.num(c, DBTable.AUDIO_RECENT_INDEX),
                                    AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_LASTID), AudioDownloadDao.str(c, DBTable.AUDIO_RECENT_NEXTID));
                        }
                        items.add(item);
                    }
                    c.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Posted even after an error, holding whatever rows were read before it (possibly
                // none).
                EventBus.getDefault().post(new AudioRecentEvent(items));
            }
        });
    }
}
