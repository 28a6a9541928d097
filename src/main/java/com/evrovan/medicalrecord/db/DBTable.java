/*
 * Holds the table and column names of a local database as string constants, and builds the SQL
 * text that creates, drops, indexes and alters those tables. Nothing here runs SQL: each static
 * method returns a new string for a caller to execute, and the column constants give callers one
 * place for each name. Eleven tables are described, each with a CREATE method guarded by IF NOT
 * EXISTS and a DROP method guarded by IF EXISTS, so running drop and then create rebuilds an empty
 * table. The mritem table also has an index statement and two ALTER statements, and these only
 * work once that table exists.
 */
package com.evrovan.medicalrecord.db;

/**
 * Has only static members and no mutable state, so calls do not depend on each other and each
 * method builds its string from scratch.
 */
public class DBTable {

    /**
     * Every mritem statement below reads this constant, so changing its value retargets the
     * create, drop, index and both ALTER statements together.
     */
    public static final String MRITEM_TABLE = "mritem";

    /**
     * id and uid together form the mritem primary key, so one id may appear once per uid: rows
     * ("a", "u1") and ("a", "u2") can both exist, while a second ("a", "u1") breaks the key.
     */
    public static final String MRITEM_ID = "id";
    public static final String MRITEM_UID = "uid";
    public static final String MRITEM_NAME = "name";
    public static final String MRITEM_AGE = "age";
    /**
     * sex, subsequent, sync and deleted are declared TINYINT, so these columns hold small integers
     * rather than text.
     */
    public static final String MRITEM_SEX = "sex";
    public static final String MRITEM_SUBSEQUENT = "subsequent";
    public static final String MRITEM_DISEASE = "disease";
    public static final String MRITEM_JUDGE = "judge";
    public static final String MRITEM_SHOW = "show";
    public static final String MRITEM_PRESCRIPTION = "prescription";
    public static final String MRITEM_BAGID = "bagid";
    /**
     * The three time columns are BIGINT, wide enough for a 64-bit value such as a Java long.
     */
    public static final String MRITEM_CREATETIME = "create_time";
    public static final String MRITEM_UPDATETIME = "update_time";
    public static final String MRITEM_JUDGE_TIME = "judge_time";
    public static final String MRITEM_SYNC = "sync";
    public static final String MRITEM_DELETE = "deleted";

    /**
     * Both audio columns appear in the CREATE text and in the two ALTER methods. A table made by
     * CREATE_MRITEM_TABLE_SQL already has them, so the ALTERs apply only to an mritem table that
     * lacks them. Running one against a table that already has that column fails with a duplicate
     * column error. The constant MRITEM_AUDIO_URI holds "audio_url".
     */
    public static final String MRITEM_AUDIO_URI = "audio_url";
    public static final String MRITEM_AUDIO_DURATION = "audio_duration";

    /**
     * Yields "CREATE INDEX bagIdIndex ON mritem (bagid)". The table must exist first. The
     * statement has no IF NOT EXISTS clause, so it succeeds only while no index of that name
     * exists, which is once per table unless the table is dropped and recreated.
     */
    public static String CREATE_MRITEM_TABLE_INDEX_SQL() {
        return String.format("CREATE INDEX %s ON %s (%s)", "bagIdIndex", MRITEM_TABLE, MRITEM_BAGID);
    }

    /**
     * Each column fragment ends in " , " so that the PRIMARY KEY clause can follow directly; a new
     * column goes before the PRIMARY KEY fragment in the same form. Because of IF NOT EXISTS,
     * editing this column list has no effect on a table that already exists, so an existing table
     * only gains a new column through an ALTER like the two below.
     */
    public static String CREATE_MRITEM_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(MRITEM_TABLE).append(" (")
           .append(MRITEM_ID).append(" TEXT , ")
           .append(MRITEM_UID).append(" TEXT , ")
           .append(MRITEM_NAME).append(" TEXT , ")
           .append(MRITEM_AGE).append(" SMALLINT , ")
           .append(MRITEM_SEX).append(" TINYINT , ")
           .append(MRITEM_SUBSEQUENT).append(" TINYINT , ")
           .append(MRITEM_DISEASE).append(" TEXT , ")
           .append(MRITEM_JUDGE).append(" TEXT , ")
           .append(MRITEM_SHOW).append(" TEXT , ")
           .append(MRITEM_PRESCRIPTION).append(" TEXT , ")
           .append(MRITEM_BAGID).append(" TEXT , ")
           .append(MRITEM_CREATETIME).append(" BIGINT , ")
           .append(MRITEM_UPDATETIME).append(" BIGINT , ")
           .append(MRITEM_JUDGE_TIME).append(" BIGINT , ")
           .append(MRITEM_SYNC).append(" TINYINT , ")
           .append(MRITEM_DELETE).append(" TINYINT , ")
           .append(MRITEM_AUDIO_URI).append(" TEXT , ")
           .append(MRITEM_AUDIO_DURATION).append(" BIGINT , ")
           .append("PRIMARY KEY ( ").append(MRITEM_ID).append(",").append(MRITEM_UID).append(" )")
           .append(")");

        return sql.toString();
    }

    /**
     * Removes the table together with its rows and its bagIdIndex index. IF EXISTS lets it run
     * when the table is absent, and following it with the create and index methods yields an
     * empty, indexed table.
     */
    public static String DROP_MRITEM_TABLE_SQL() {
        return "DROP TABLE IF EXISTS " + MRITEM_TABLE;
    }

    /**
     * Rows already in the table take the DEFAULT given here for the new column. This ALTER and the
     * one below are independent, so either can run alone, each once per table.
     */
    public static String ALTER_MRITEM_TABLE_SQL_ADD_AUDIO_URL() {
        return "ALTER TABLE " + MRITEM_TABLE + " ADD COLUMN " + MRITEM_AUDIO_URI + " TEXT DEFAULT '';";
    }

    /**
     * After this runs, rows that existed before read 0 for audio_duration.
     */
    public static String ALTER_MRITEM_TABLE_SQL_ADD_AUDIO_DURATION() {
        return "ALTER TABLE " + MRITEM_TABLE + " ADD COLUMN " + MRITEM_AUDIO_DURATION + " BIGINT DEFAULT 0;";
    }

    /**
     * The MRSITEM column constants have the same string values as the matching MRITEM ones, for
     * example both id constants hold "id", so only the table name decides which table a statement
     * reaches.
     */
    public static final String MRSITEM_TABLE = "mrsitem";

    public static final String MRSITEM_ID = "id";
    public static final String MRSITEM_UID = "uid";
    public static final String MRSITEM_NAME = "name";
    public static final String MRSITEM_CREATETIME = "create_time";
    public static final String MRSITEM_UPDATETIME = "update_time";
    public static final String MRSITEM_SYNC = "sync";
    public static final String MRSITEM_DELETE = "deleted";

    /**
     * Worked output: "CREATE TABLE IF NOT EXISTS mrsitem (id TEXT , uid TEXT , name TEXT ,
     * create_time BIGINT , update_time BIGINT , sync TINYINT , deleted TINYINT , PRIMARY KEY (
     * id,uid ))".
     */
    public static String CREATE_MRSITEM_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(MRSITEM_TABLE).append(" (")
           .append(MRSITEM_ID).append(" TEXT , ")
           .append(MRSITEM_UID).append(" TEXT , ")
           .append(MRSITEM_NAME).append(" TEXT , ")
           .append(MRSITEM_CREATETIME).append(" BIGINT , ")
           .append(MRSITEM_UPDATETIME).append(" BIGINT , ")
           .append(MRSITEM_SYNC).append(" TINYINT , ")
           .append(MRSITEM_DELETE).append(" TINYINT , ")
           .append("PRIMARY KEY ( ").append(MRSITEM_ID).append(",").append(MRSITEM_UID).append(" )")
           .append(")");

        return sql.toString();
    }

    public static String DROP_MRSITEM_TABLE_SQL() {
        return "DROP TABLE IF EXISTS " + MRSITEM_TABLE;
    }

    /**
     * 最近播放音频表
     */

    public static final String AUDIO_RECENT_TABLE = "audio_recent";
    /**
     * The constants declare uid before id, but the CREATE text lists id first. Positional reads of
     * a SELECT * result follow the CREATE order, not the order of these declarations.
     */
    public static final String AUDIO_RECENT_UID = "uid";
    public static final String AUDIO_RECENT_ID = "id";
    public static final String AUDIO_RECENT_CLASS = "class";
    public static final String AUDIO_RECENT_ALBUMID = "albumId";
    /**
     * Some values differ from the Java names: AUDIO_RECENT_URL holds "dataUrl" and
     * AUDIO_RECENT_INDEX holds "audioIndex", so queries must pass the constant, not a name derived
     * from the field.
     */
    public static final String AUDIO_RECENT_URL = "dataUrl";
    public static final String AUDIO_RECENT_TITLE = "title";
    public static final String AUDIO_RECENT_SUMMARY = "summary";
    public static final String AUDIO_RECENT_IMG = "img";
    public static final String AUDIO_RECENT_LASTID = "lastId";
    public static final String AUDIO_RECENT_NEXTID = "nextId";
    public static final String AUDIO_RECENT_TIMESTAMP = "timestamp";
    public static final String AUDIO_RECENT_NUM = "num";
    public static final String AUDIO_RECENT_DURATION = "duration";
    public static final String AUDIO_RECENT_INDEX = "audioIndex";

    /**
     * The CREATE order is id, uid, albumId, dataUrl, class, summary, title, img, lastId, nextId,
     * timestamp, duration, num, audioIndex. For example, timestamp sits at zero-based position 10
     * in a SELECT * row. The key is (id, uid).
     */
    public static String CREATE_AUDIO_RECENT_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append(AUDIO_RECENT_TABLE).append(" (")
                .append(AUDIO_RECENT_ID).append(" TEXT , ")
                .append(AUDIO_RECENT_UID).append(" TEXT , ")
                .append(AUDIO_RECENT_ALBUMID).append(" TEXT , ")
                .append(AUDIO_RECENT_URL).append(" TEXT , ")
                .append(AUDIO_RECENT_CLASS).append(" TEXT , ")
                .append(AUDIO_RECENT_SUMMARY).append(" TEXT , ")
                .append(AUDIO_RECENT_TITLE).append(" TEXT , ")
                .append(AUDIO_RECENT_IMG).append(" TEXT , ")
                .append(AUDIO_RECENT_LASTID).append(" TEXT , ")
                .append(AUDIO_RECENT_NEXTID).append(" TEXT , ")
                .append(AUDIO_RECENT_TIMESTAMP).append(" BIGINT , ")
                .append(AUDIO_RECENT_DURATION).append(" INT , ")
                .append(AUDIO_RECENT_NUM).append(" SMALLINT , ")
                .append(AUDIO_RECENT_INDEX).append(" SMALLINT , ")
                .append("PRIMARY KEY ( ").append(AUDIO_RECENT_ID).append(",").append(AUDIO_RECENT_UID).append(" )")
                .append(")");

        return sql.toString();
    }


    public static String DROP_AUDIO_RENCENT_TABLE_SQL(){
        return "DROP TABLE IF EXISTS " + AUDIO_RECENT_TABLE;
    }


    /**
     * audio_download reuses the audio_recent column names and adds currentLength, totalLength,
     * status and filename. The two are separate tables, so a row written to one is not visible in
     * queries on the other.
     */
    public static final String AUDIO_DOWNLOAD_TABLE = "audio_download";
    public static final String AUDIO_DOWNLOAD_UID = "uid";
    public static final String AUDIO_DOWNLOAD_ID = "id";
    public static final String AUDIO_DOWNLOAD_CLASS = "class";
    public static final String AUDIO_DOWNLOAD_ALBUMID = "albumId";
    public static final String AUDIO_DOWNLOAD_URL = "dataUrl";
    public static final String AUDIO_DOWNLOAD_TITLE = "title";
    public static final String AUDIO_DOWNLOAD_SUMMARY = "summary";
    public static final String AUDIO_DOWNLOAD_IMG = "img";
    public static final String AUDIO_DOWNLOAD_LASTID = "lastId";
    public static final String AUDIO_DOWNLOAD_NEXTID = "nextId";
    /**
     * This constant holds "timestamp", the same column name AUDIO_RECENT_TIMESTAMP uses, not
     * "update_time" as in mritem.
     */
    public static final String AUDIO_DOWNLOAD_UPDATETIME = "timestamp";
    public static final String AUDIO_DOWNLOAD_DURATION = "duration";
    public static final String AUDIO_DOWNLOAD_NUM = "num";
    public static final String AUDIO_DOWNLOAD_INDEX = "audioIndex";
    public static final String AUDIO_DOWNLOAD_CURRNTLENGTH = "currentLength";
    public static final String AUDIO_DOWNLOAD_TOTALLENGTH = "totalLength";
    public static final String AUDIO_DOWNLOAD_STATUS = "status";
    public static final String AUDIO_DOWNLOAD_FILENAME = "filename";

    /**
     * status is TINYINT in this table, while download_entry declares its status column as INT.
     * filename is created seventh, between summary and title, although it is declared last among
     * the constants.
     */
    public static String CREATE_AUDIO_DOWNLOAD_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append(AUDIO_DOWNLOAD_TABLE).append(" (")
                .append(AUDIO_DOWNLOAD_ID).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_UID).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_ALBUMID).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_URL).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_CLASS).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_SUMMARY).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_FILENAME).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_TITLE).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_IMG).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_LASTID).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_NEXTID).append(" TEXT , ")
                .append(AUDIO_DOWNLOAD_UPDATETIME).append(" BIGINT , ")
                .append(AUDIO_DOWNLOAD_DURATION).append(" INT , ")
                .append(AUDIO_DOWNLOAD_CURRNTLENGTH).append(" INT , ")
                .append(AUDIO_DOWNLOAD_TOTALLENGTH).append(" INT , ")
                .append(AUDIO_DOWNLOAD_NUM).append(" SMALLINT , ")
                .append(AUDIO_DOWNLOAD_INDEX).append(" SMALLINT , ")
                .append(AUDIO_DOWNLOAD_STATUS).append(" TINYINT , ")
                .append("PRIMARY KEY ( ").append(AUDIO_DOWNLOAD_ID).append(",").append(AUDIO_DOWNLOAD_UID).append(" )")
                .append(")");

        return sql.toString();
    }


    public static String DROP_AUDIO_DOWNLOAD_TABLE_SQL(){
        return "DROP TABLE IF EXISTS " + AUDIO_DOWNLOAD_TABLE;
    }


    /**
     * album_download is keyed by (id, uid). favorId is a plain TEXT column with no key or
     * constraint on it.
     */
    public static final String ALBUM_DOWNLOAD_TABLE = "album_download";
    public static final String ALBUM_DOWNLOAD_UID = "uid";
    public static final String ALBUM_DOWNLOAD_ID = "id";
    public static final String ALBUM_DOWNLOAD_FAVORID = "favorId";
    public static final String ALBUM_DOWNLOAD_TITLE = "title";
    public static final String ALBUM_DOWNLOAD_CLASS = "class";
    public static final String ALBUM_DOWNLOAD_SUMMARY = "summary";
    public static final String ALBUM_DOWNLOAD_IMG = "img";
    public static final String ALBUM_DOWNLOAD_UPDATETIME = "timestamp";
    public static final String ALBUM_DOWNLOAD_TOTAL = "total";

    /**
     * The total fragment " INT,  " puts the comma directly after the type, which yields the same
     * column list as the " , " form used elsewhere.
     */
    public static String CREATE_ALBUM_DOWNLOAD_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append(ALBUM_DOWNLOAD_TABLE).append(" (")
                .append(ALBUM_DOWNLOAD_ID).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_UID).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_TITLE).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_IMG).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_SUMMARY).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_CLASS).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_FAVORID).append(" TEXT , ")
                .append(ALBUM_DOWNLOAD_UPDATETIME).append(" BIGINT , ")
                .append(ALBUM_DOWNLOAD_TOTAL).append(" INT,  ")
                .append("PRIMARY KEY ( ").append(ALBUM_DOWNLOAD_ID).append(",").append(ALBUM_DOWNLOAD_UID).append(" )")
                .append(")");

        return sql.toString();
    }


    public static String DROP_ALBUM_DOWNLOAD_TABLE_SQL(){
        return "DROP TABLE IF EXISTS " + ALBUM_DOWNLOAD_TABLE;
    }



    //书架表
    public static final String BOOK_SHELF_TABLE = "book_shelf";
    /**
     * book_shelf names its key as (uid, id), with uid first, unlike the other two-column keys
     * here. The same pairs are allowed either way; only the column order of the key differs.
     */
    public static final String BOOK_UID = "uid";
    /**
     * BOOK_FAV_ID is declared second but created sixth. The CREATE order is uid, id, type, info,
     * author, fav_id, img, num, abs, name, name1, create_time, grade, dynasty.
     */
    public static final String BOOK_FAV_ID = "fav_id";
    public static final String BOOK_ID = "id";
    public static final String BOOK_TYPE = "type";
    public static final String BOOK_INFO = "info";
    public static final String BOOK_AUTHOR = "author";
    public static final String BOOK_IMG = "img";
    public static final String BOOK_NUM = "num";
    public static final String BOOK_ABS = "abs";
    public static final String BOOK_NAME = "name";
    public static final String BOOK_NAME1 = "name1";
    public static final String BOOK_CREATE_TIME = "create_time";
    public static final String BOOK_GRADE = "grade";
    public static final String BOOK_DYNASTY = "dynasty";

    /**
     * The drop and create methods do not depend on each other; only the order in which a caller
     * runs them decides whether existing rows survive.
     */
    public static String DROP_BOOK_SHELF_TABLE_SQL(){
        return "DROP TABLE IF EXISTS "+ BOOK_SHELF_TABLE;
    }

    /**
     * num and grade are INT and create_time is BIGINT; all other book columns are TEXT.
     */
    public static String CREATE_BOOK_SHELF_TABLE_SQL(){
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append(BOOK_SHELF_TABLE).append(" (")
                .append(BOOK_UID).append(" TEXT , ")
                .append(BOOK_ID).append(" TEXT , ")
                .append(BOOK_TYPE).append(" TEXT , ")
                .append(BOOK_INFO).append(" TEXT , ")
                .append(BOOK_AUTHOR).append(" TEXT , ")
                .append(BOOK_FAV_ID).append(" TEXT , ")
                .append(BOOK_IMG).append(" TEXT , ")
                .append(BOOK_NUM).append(" INT , ")
                .append(BOOK_ABS).append(" TEXT , ")
                .append(BOOK_NAME).append(" TEXT , ")
                .append(BOOK_NAME1).append(" TEXT , ")
                .append(BOOK_CREATE_TIME).append(" BIGINT , ")
                .append(BOOK_GRADE).append(" INT,  ")
                .append(BOOK_DYNASTY).append(" TEXT , ")
                .append("PRIMARY KEY ( ").append(BOOK_UID).append(",").append(BOOK_ID).append(" )")
                .append(")");
        return sql.toString();
    }


    //下载表
    public static final String DOWNLOAD_ENTRY_TABLE = "download_entry";
    /**
     * download_entry is keyed by entry_id alone and has no uid column, so the id value may repeat:
     * entries "e1" and "e2" may both carry id "a".
     */
    public static final String DOWNLOAD_ENTRY_ID = "entry_id";
    public static final String DOWNLOAD_ID = "id";
    public static final String DOWNLOAD_DATA_URL = "data_url";
    public static final String DOWNLOAD_TOTAL_LENGTH = "total_length";
    public static final String DOWNLOAD_CURRENT_LENGTH = "current_length";
    /**
     * This constant holds "status", and the CREATE text declares that column INT.
     */
    public static final String DOWNLAOD_STATUS = "status";
    public static final String DOWNLOAD_FILE_NAME = "file_name";

    public static String DROP_DOWNLOAD_ENTRY_TABLE_SQL() {
        return "DROP TABLE IF EXISTS " + DOWNLOAD_ENTRY_TABLE;
    }

    /**
     * The first column is appended on the same chained line as " (", so the text starts "CREATE
     * TABLE IF NOT EXISTS download_entry (entry_id TEXT , id TEXT , data_url TEXT , ..." and ends
     * "PRIMARY KEY ( entry_id ))".
     */
    public static String CREATE_DOWNLOAD_ENTRY_TABLE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append(DOWNLOAD_ENTRY_TABLE).append(" (").append(DOWNLOAD_ENTRY_ID).append(" TEXT , ")
                .append(DOWNLOAD_ID).append(" TEXT , ")
                .append(DOWNLOAD_DATA_URL).append(" TEXT , ")
                .append(DOWNLOAD_TOTAL_LENGTH).append(" INT , ")
                .append(DOWNLOAD_CURRENT_LENGTH).append(" INT , ")
                .append(DOWNLAOD_STATUS).append(" INT , ")
                .append(DOWNLOAD_FILE_NAME).append(" TEXT , ")
                .append("PRIMARY KEY ( ").append(DOWNLOAD_ENTRY_ID).append(" )").append(")");
        return sql.toString();
    }

    /**
     * Every note_carrier column carries the "note_carrier_" prefix, so none of its names match a
     * column of another table here. That lets a join name the columns without table qualifiers.
     */
    public static final String NOTE_CARRIER_ID = "note_carrier_id";
    public static final String NOTE_CARRIER_NAME = "note_carrier_name";
    public static final String NOTE_CARRIER_IMG = "note_carrier_img";
    public static final String NOTE_CARRIER_AUTHOR = "note_carrier_author";
    public static final String NOTE_CARRIER_AGE= "note_carrier_age";
    public static final String NOTE_CARRIER_DESC = "note_carrier_desc";
    public static final String NOTE_CARRIER_NUM = "note_carrier_num";
    public static final String NOTE_CARRIER_TIMESTAMP = "note_carrier_timestamp";
    public static final String NOTE_CARRIER_SYNC = "note_carrier_sync";
    public static final String NOTE_CARRIER_DELETE = "note_carrier_delete";
    public static final String NOTE_CARRIER_TYPE = "note_carrier_type";
    public static final String NOTE_CARRIER_UID = "note_carrier_uid";
    public static final String NOTE_CARRIER_TABLE = "note_carrier";

    public static String DROP_NOTE_CARRIER_SQL() {
        return "DROP TABLE IF EXISTS " + NOTE_CARRIER_TABLE;
    }

    /**
     * The key is note_carrier_id alone, so note_carrier_uid does not widen it: one id can exist
     * only once, whatever its uid. desc is declared VARCHAR(255) and type VARCHAR(10).
     */
    public static String CREATE_NOTE_CARRIER_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(NOTE_CARRIER_TABLE).append(" (")
           .append(NOTE_CARRIER_ID).append(" TEXT , ")
           .append(NOTE_CARRIER_UID).append(" TEXT , ")
           .append(NOTE_CARRIER_NAME).append(" TEXT , ")
           .append(NOTE_CARRIER_IMG).append(" TEXT , ")
           .append(NOTE_CARRIER_AUTHOR).append(" TEXT , ")
           .append(NOTE_CARRIER_AGE).append(" TEXT , ")
           .append(NOTE_CARRIER_DESC).append(" VARCHAR(255) , ")
           .append(NOTE_CARRIER_NUM).append(" INT , ")
           .append(NOTE_CARRIER_TIMESTAMP).append(" BIGINT , ")
           .append(NOTE_CARRIER_SYNC).append(" TINYINT , ")
           .append(NOTE_CARRIER_DELETE).append(" TINYINT , ")
           .append(NOTE_CARRIER_TYPE).append(" VARCHAR(10) , ")
           .append("PRIMARY KEY ( ").append(NOTE_CARRIER_ID).append(" )")
           .append(")");
        return sql.toString();
    }

    public static final String NOTE_DETAIL_ID = "note_detail_id";
    /**
     * note_detail_carrier_id is a plain TEXT column. No FOREIGN KEY ties it to note_carrier, so
     * dropping or deleting carrier rows leaves matching detail rows in place.
     */
    public static final String NOTE_DETAIL_CARRIER_ID = "note_detail_carrier_id";
    public static final String NOTE_DETAIL_UID = "note_detail_uid";
    public static final String NOTE_DETAIL_CHAPTER_NUM = "note_detail_chapter_num";
    /**
     * The four position columns and the chapter number are INT, so start and end offsets within a
     * chapter and within the book are stored as integers.
     */
    public static final String NOTE_DETAIL_CHAPTER_POSITION = "note_detail_chapter_position";
    public static final String NOTE_DETAIL_BOOK_POSITION = "note_detail_book_position";
    public static final String NOTE_DETAIL_CHAPTER_END_POSITION = "note_detail_chapter_end_position";
    public static final String NOTE_DETAIL_BOOK_END_POSITION = "note_detail_book_end_position";
    public static final String NOTE_DETAIL_ARTICLE = "note_detail_article";
    public static final String NOTE_DETAIL_CONTENT = "note_detail_content";
    public static final String NOTE_DETAIL_TYPE = "note_detail_type";
    public static final String NOTE_DETAIL_CARRIER_TYPE = "note_detail_carrier_type";
    public static final String NOTE_DETAIL_TABLE = "note_detail";
    public static final String NOTE_DETAIL_TIMESTAMP = "note_detail_timestamp";
    public static final String NOTE_DETAIL_SYNC = "note_detail_sync";
    public static final String NOTE_DETAIL_DELETE = "note_detail_delete";

    public static String DROP_NOTE_SQL() {
        return "DROP TABLE IF EXISTS " + NOTE_DETAIL_TABLE;
    }

    /**
     * The key is note_detail_id alone. Its clause ends in " ) " followed by ")", so the text ends
     * "PRIMARY KEY ( note_detail_id ) )".
     */
    public static String CREATE_NOTE_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(NOTE_DETAIL_TABLE).append(" (")
           .append(NOTE_DETAIL_ID).append(" TEXT , ")
           .append(NOTE_DETAIL_CARRIER_ID).append(" TEXT , ")
           .append(NOTE_DETAIL_UID).append(" TEXT , ")
           .append(NOTE_DETAIL_CHAPTER_NUM).append(" INT , ")
           .append(NOTE_DETAIL_CHAPTER_POSITION).append(" INT , ")
           .append(NOTE_DETAIL_BOOK_POSITION).append(" INT , ")
           .append(NOTE_DETAIL_CHAPTER_END_POSITION).append(" INT , ")
           .append(NOTE_DETAIL_BOOK_END_POSITION).append(" INT , ")
           .append(NOTE_DETAIL_ARTICLE).append(" TEXT , ")
           .append(NOTE_DETAIL_CONTENT).append(" TEXT , ")
           .append(NOTE_DETAIL_TIMESTAMP).append(" BIGINT , ")
           .append(NOTE_DETAIL_SYNC).append(" TINYINT , ")
           .append(NOTE_DETAIL_DELETE).append(" TINYINT , ")
           .append(NOTE_DETAIL_TYPE).append(" VARCHAR(10) , ")
           .append(NOTE_DETAIL_CARRIER_TYPE).append(" VARCHAR(10) , ")
           .append("PRIMARY KEY ( ").append(NOTE_DETAIL_ID).append(" ) ")
           .append(")");
        return sql.toString();
    }

    /**
     * information holds only a timestamp for each (information_id, information_uid) pair. Writing
     * the same pair a second time needs an update or replace, because a plain insert breaks the
     * key.
     */
    public static final String INFORMATION_TABLE = "information";
    public static final String INFORMATION_ID = "information_id";
    public static final String INFORMATION_UID = "information_uid";
    public static final String INFORMATION_TIMESTAMP = "information_timestamp";

    public static String DROP_INFORMATION_SQL() {
        return "DROP TABLE IF EXISTS " + INFORMATION_TABLE;
    }

    public static String CREATE_INFORMATION_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(INFORMATION_TABLE).append(" (")
           .append(INFORMATION_ID).append(" TEXT , ")
           .append(INFORMATION_UID).append(" TEXT , ")
           .append(INFORMATION_TIMESTAMP).append(" BIGINT , ")
           .append("PRIMARY KEY ( ").append(INFORMATION_ID).append(",").append(INFORMATION_UID).append(" ) ")
           .append(")");
        return sql.toString();
    }

    /**
     * videorecord is keyed by (videorecord_id, videorecord_uid); only videorecord_timestamp is
     * numeric.
     */
    public static final String VIDEORECORD_TABLE = "videorecord";
    public static final String VIDEORECORD_ID = "videorecord_id";
    public static final String VIDEORECORD_UID = "videorecord_uid";
    public static final String VIDEORECORD_TIMESTAMP = "videorecord_timestamp";
    public static final String VIDEORECORD_IMG = "videorecord_img";
    public static final String VIDEORECORD_TITLE = "videorecord_title";
    public static final String VIDEORECORD_DURATION = "videorecord_duration";
    public static final String VIDEORECORD_AUDIENCE = "videorecord_audience";

    public static String DROP_VIDEORECORD_SQL() {
        return "DROP TABLE IF EXISTS " + VIDEORECORD_TABLE;
    }

    /**
     * videorecord_duration is TEXT, so comparisons and sorting on it are textual: "10" orders
     * before "9". The timestamp column is BIGINT and compares numerically.
     */
    public static String CREATE_VIDEORECORD_SQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ")
           .append(VIDEORECORD_TABLE).append(" (")
           .append(VIDEORECORD_ID).append(" TEXT , ")
           .append(VIDEORECORD_UID).append(" TEXT , ")
           .append(VIDEORECORD_IMG).append(" TEXT , ")
           .append(VIDEORECORD_TITLE).append(" TEXT , ")
           .append(VIDEORECORD_DURATION).append(" TEXT , ")
           .append(VIDEORECORD_AUDIENCE).append(" TEXT , ")
           .append(VIDEORECORD_TIMESTAMP).append(" BIGINT , ")
           .append("PRIMARY KEY ( ").append(VIDEORECORD_ID).append(",").append(VIDEORECORD_UID).append(" ) ")
           .append(")");
        return sql.toString();
    }

}
