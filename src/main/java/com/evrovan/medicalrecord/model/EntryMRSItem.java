/*
 * Holds one medical record bag. The server fields carry @Expose keys, while sync, delete, num and
 * select are local state. Every constructor leads to the eight-argument one: the shorter ones fill
 * in UNSYNC, UNDELETE and a num of 0, and the four-argument one also uses DEFAULT_BAG_ID.
 * getEntryMRSItem builds an item from a server JsonObject.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.io.Serializable;

/*
 * 用于存储病历包单元，数据库中的一条记录对应一个单元
 */
public class EntryMRSItem implements Serializable {

    public final static int UNSELECTED = 0;
    public final static int SELECTED = 1;
    public final static int SYNCED = 0;
    public final static int UNSYNC = 1;
    public final static int UNDELETE = 0;
    public final static int DELETED = 1;
    /**
     * Read from the application's string resources when the class is initialized, so
     * MedicalRecordApplication.getInstance() must already be usable by then. DEFAULT_BAG_ID is a
     * constant string, so the compiler inlines it where used and reading it does not initialize
     * this class.
     */
    public static final String DEFAULT_BAG_NAME =MedicalRecordApplication.getInstance().getResources().getString(R.string.default_mrs);
    public static final String DEFAULT_BAG_ID = "-1";
    @Expose
    @SerializedName("id")
    private String bagId;
    @Expose
    @SerializedName("uid")
    private String uid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("create_time")
    private long create_timestamp;
    @Expose
    @SerializedName("update_time")
    private long update_timestamp;
    private int sync;
    private int delete;
    /**
     * num is set only through the eight-argument constructor and has no setter; the other
     * constructors leave it at 0.
     */
    private int num;
    private int select = UNSELECTED;

    private boolean batchSync=false;//批量更新



    public EntryMRSItem(String id, String uid, String name, long create_time, long update_time, int sync, int delete, int num) {
        this.bagId = id;
        this.uid = uid;
        this.name = name;
        this.create_timestamp = create_time;
        this.update_timestamp = update_time;
        this.sync = sync;
        this.delete = delete;
        this.num = num;
    }

    /**
     * Uses DEFAULT_BAG_ID as the bag id.
     */
    public EntryMRSItem(String uid, String name, long create_time, long update_time) {
        this(DEFAULT_BAG_ID, uid, name, create_time, update_time);
    }

    public EntryMRSItem(String id, String uid, String name, long create_time, long update_time) {
        this(id, uid, name, create_time, update_time, UNSYNC, UNDELETE, 0);
    }

    public EntryMRSItem(String id, String uid, String name, long create_time, long update_time, int sync) {
        this(id, uid, name, create_time, update_time, sync, UNDELETE, 0);
    }

    public String getBagId() {
        return bagId;
    }


    public String getUid() {
        return uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name == null ? "" : this.name;
    }

    public long getCreateTimeStamp() {
        return this.create_timestamp;
    }

    public void setUpdateTimeStamp(long updateTime) {
        this.update_timestamp = updateTime;
    }

    public long getUpdateTimeStamp() {
        return this.update_timestamp;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getSync() {
        return sync;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public int getDelete() {
        return delete;
    }

    public int getNum() {
        return num;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public int getSelect() {
        return select;
    }

    /**
     * getItem the Jsonobjects from the server and transfer it to EntryMRSItem
     *
     * @param obj
     * @return
     */
    public static EntryMRSItem getEntryMRSItem(JsonObject obj) {
        // Returns null unless id and uid are both present; a missing name stays null and getName
        // shows it as "". Items built here go through the five-argument constructor, so they start
        // UNSYNC and UNDELETE with num 0.
        EntryMRSItem item = null;
        String id = DefaultGsonUtil.getAsString(obj, "id", null);
        String uid = DefaultGsonUtil.getAsString(obj, "uid", null);
        String name = DefaultGsonUtil.getAsString(obj, "name", null);
        long create_time = DefaultGsonUtil.getAsLong(obj, "create_time", 0);
        long update_time = DefaultGsonUtil.getAsLong(obj, "update_time", 0);
        if (id != null && uid != null) {
            item = new EntryMRSItem(id, uid, name, create_time, update_time);
        }
        return item;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setBatchSync(boolean batchSync) {
        this.batchSync = batchSync;
    }

    public boolean isBatchSync() {
        return this.batchSync;
    }
}
