/*
 * Keeps each user's latest videos in the "videorecord" table, capped at NUM rows per user.
 * asyncUpdateRencentVideos writes a video stamped with the current time, trims the oldest row when
 * the count passes NUM, then posts a VideoRecordChangeEvent; asyncQueryAll reads the newest NUM
 * and posts them as a VideoRecordEvent. The other methods run synchronously on the caller's
 * thread.
 */
package com.evrovan.medicalrecord.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.medicalrecord.db.DataBaseHelper;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.VideoRecordChangeEvent;
import com.evrovan.medicalrecord.message.VideoRecordEvent;
import com.evrovan.medicalrecord.model.VideoEntryItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class VideoRecordDao {
    /**
     * Cap on rows kept per user and on rows returned by queryAll.
     */
    private static final int NUM = 10;
    private DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();

    /**
     * Returns up to NUM items, newest first. Columns are read in table order but passed to the
     * VideoEntryItem constructor as id, image, title, duration, audience.
     */
    public ArrayList<VideoEntryItem> queryAll(String uid) {
        ArrayList<VideoEntryItem> videoEntryItems = null;
        try {
            String sql = String.format("SELECT %s,%s,%s,%s,%s FROM %s WHERE %s=? " +
                    "ORDER BY %s DESC LIMIT %d", "videorecord_id", "videorecord_title", "videorecord_img", "videorecord_duration", "videorecord_audience", "videorecord", "videorecord_uid", "videorecord_timestamp", NUM);
            videoEntryItems = new ArrayList<VideoEntryItem>();
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String title = cursor.getString(1);
                String imgUrl = cursor.getString(2);
                String videoLength = cursor.getString(3);
                String audiences = cursor.getString(4);
                VideoEntryItem videoEntryItem = new VideoEntryItem(id, imgUrl, title, videoLength, audiences);
                videoEntryItems.add(videoEntryItem);
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            // Null marks a failed query, unlike an empty list for no rows; asyncQueryAll then
            // posts nothing.
            videoEntryItems = null;
        }
        return videoEntryItems;
    }

    public void asyncQueryAll(final String uid) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoEntryItem> videoEntryItems = queryAll(uid);
                if (videoEntryItems != null)
                    EventBus.getDefault().post(new VideoRecordEvent(videoEntryItems));
            }
        });
    }

    /**
     * Does nothing for a null item. Each field goes through String.valueOf, so a null field is
     * stored as the text "null"; the current-time timestamp makes this row the user's newest.
     */
    public void addRecentVideo(String uid, VideoEntryItem videoEntryItem) {
        if (videoEntryItem != null) {
            try {
                String sql = String.format("REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES (?,?,?,?,?,?,%d)",
                        "videorecord", "videorecord_id", "videorecord_uid", "videorecord_title", "videorecord_img", "videorecord_audience", "videorecord_duration", "videorecord_timestamp",
                        System.currentTimeMillis());
                SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
                db.execSQL(sql, new Object[]{String.valueOf(videoEntryItem.getId()), String.valueOf(uid),
                        String.valueOf(videoEntryItem.getTitle()), String.valueOf(videoEntryItem.getImgUrl()),
                        String.valueOf(videoEntryItem.getAudiences()), String.valueOf(videoEntryItem.getVideoLength())});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteOldest(String uid) {
        try {
            // The subquery picks the id with the smallest timestamp for this user, and the outer
            // uid test spares other users' rows with the same id; each call removes at most one
            // id.
            String sql = String.format("DELETE FROM %s WHERE %s=? AND %s IN ( SELECT %s FROM %s WHERE %s=? ORDER BY %s LIMIT 1 )",
                    "videorecord", "videorecord_uid", "videorecord_id", "videorecord_id",
                    "videorecord", "videorecord_uid", "videorecord_timestamp");
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            db.execSQL(sql, new Object[]{String.valueOf(uid), String.valueOf(uid)});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the query fails, which makes the caller skip trimming.
     */
    public int queryTotalNum(String uid) {
        int total = 0;
        try {
            String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=?", "videorecord", "videorecord_uid");
            SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
            while (cursor.moveToNext()) {
                total = cursor.getInt(0);
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return total;
    }

    public void asyncUpdateRencentVideos(final String uid, final VideoEntryItem videoEntryItem) {
        DataManager.execute(new Runnable() {
            @Override
            public void run() {
                addRecentVideo(uid, videoEntryItem);
                // One trim per add holds the count at NUM: writing an 11th video gives 11 > 10 and
                // removes the oldest, leaving 10.
                if(queryTotalNum(uid) > NUM) {
                    deleteOldest(uid);
                }
                // Posted whether or not the write or trim succeeded, since both swallow their
                // errors.
                EventBus.getDefault().post(new VideoRecordChangeEvent());
            }
        });
    }
}
