/*
 * Holds the process-wide SQLiteOpenHelper for medical_record.db and creates all of the app's
 * tables the first time the file is made.
 */
package com.evrovan.medicalrecord.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database; its tables are the ones DBTable describes.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "medical_record.db";
    private static final int DB_VERSION = 1;

    /**
     * Null until init runs. The DAOs read it through getInstance() in their field initializers, so
     * init must come before any DAO is constructed.
     */
    private static DataBaseHelper instance = null;
    private final Context context;

    private DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Opens the database of this application (a new application, as in a new process, gets its own).
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Uses the application context so the helper does not hold an Activity. The helper is
        // rebuilt only when a different application context arrives.
        if (instance == null || instance.context != app) {
            instance = new DataBaseHelper(app);
        }
    }

    public static DataBaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBTable.CREATE_MRITEM_TABLE_SQL());
        db.execSQL(DBTable.CREATE_MRITEM_TABLE_INDEX_SQL());
        db.execSQL(DBTable.CREATE_MRSITEM_TABLE_SQL());
        db.execSQL(DBTable.CREATE_AUDIO_RECENT_TABLE_SQL());
        db.execSQL(DBTable.CREATE_AUDIO_DOWNLOAD_TABLE_SQL());
        db.execSQL(DBTable.CREATE_ALBUM_DOWNLOAD_TABLE_SQL());
        db.execSQL(DBTable.CREATE_BOOK_SHELF_TABLE_SQL());
        db.execSQL(DBTable.CREATE_DOWNLOAD_ENTRY_TABLE_SQL());
        db.execSQL(DBTable.CREATE_NOTE_CARRIER_SQL());
        db.execSQL(DBTable.CREATE_NOTE_SQL());
        db.execSQL(DBTable.CREATE_INFORMATION_SQL());
        db.execSQL(DBTable.CREATE_VIDEORECORD_SQL());
    }

    /**
     * SQLiteOpenHelper calls onCreate only for a new file. Once DB_VERSION is raised, any table
     * added to onCreate must also be created here for existing databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
