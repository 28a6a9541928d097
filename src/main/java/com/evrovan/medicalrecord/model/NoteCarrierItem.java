/*
 * Holds one note carrier row as eleven values, all set in the constructor and only read through
 * getters: identity, display data, the note count num, a timestamp, sync and delete flags, and a
 * type.
 */
package com.evrovan.medicalrecord.model;

/**
 * What notes are written in (a book): its name, cover, author and dynasty, as kept in note_carrier.
 */
public class NoteCarrierItem {
    private String id;
    private String name;
    private String img;
    private String author;
    private String dynasty;
    private String desc;
    /**
     * The note count as given by the caller; nothing here recomputes it when notes are added or
     * deleted.
     */
    private int num;
    private long timestamp;
    private int sync;
    private int delete;
    private String type;

    /**
     * Arguments follow the field order. num, sync and delete are all ints and sit close together,
     * so swapping two of them still compiles without error.
     */
    public NoteCarrierItem(String id, String name, String img, String author, String dynasty, String desc,
                           int num, long timestamp, int sync, int delete, String type) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.author = author;
        this.dynasty = dynasty;
        this.desc = desc;
        this.num = num;
        this.timestamp = timestamp;
        this.sync = sync;
        this.delete = delete;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getAuthor() {
        return author;
    }

    public String getDynasty() {
        return dynasty;
    }

    public String getDesc() {
        return desc;
    }

    public int getNum() {
        return num;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSync() {
        return sync;
    }

    public int getDelete() {
        return delete;
    }

    public String getType() {
        return type;
    }
}
