/*
 * Holds one note or correction as fourteen values set in the constructor. A passage is located
 * twice: by chapter number with chapter-relative start and end, and by start and end in the
 * whole-book text. Only delete can change after construction, through setDelete; every other field
 * is read-only.
 */
package com.evrovan.medicalrecord.model;

/**
 * A note or a correction on a passage of a book. Positions are counted in the whole-book text. sync is
 * 1 while the server has not confirmed it; delete is 1 once the user removed it.
 */
public class NoteDetailItem {
    /**
     * These are the allowed values of type. Compare them with equals, since type is an ordinary
     * String passed to the constructor.
     */
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_CORRECT = "correct";

    private String id;
    private String carrierId;
    private int chapterNum;
    private int chapterStartPosition;
    private int bookStartPosition;
    private int chapterEndPosition;
    private int bookEndPosition;
    private String article;
    private String content;
    private long timestamp;
    private int sync;
    private int delete;
    private String type;
    private String carrierType;

    /**
     * The parameters interleave chapter and book positions (chapter start, book start, chapter
     * end, book end). All four are ints, so a swapped pair compiles silently and only shows up as
     * a wrong passage.
     */
    public NoteDetailItem(String id, String carrierId, int chapterNum, int chapterStartPosition,
                          int bookStartPosition, int chapterEndPosition, int bookEndPosition, String article,
                          String content, long timestamp, int sync, int delete, String type, String carrierType) {
        this.id = id;
        this.carrierId = carrierId;
        this.chapterNum = chapterNum;
        this.chapterStartPosition = chapterStartPosition;
        this.bookStartPosition = bookStartPosition;
        this.chapterEndPosition = chapterEndPosition;
        this.bookEndPosition = bookEndPosition;
        this.article = article;
        this.content = content;
        this.timestamp = timestamp;
        this.sync = sync;
        this.delete = delete;
        this.type = type;
        this.carrierType = carrierType;
    }

    public String getId() {
        return id;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public int getChapterStartPosition() {
        return chapterStartPosition;
    }

    public int getBookStartPosition() {
        return bookStartPosition;
    }

    public int getChapterEndPosition() {
        return chapterEndPosition;
    }

    public int getBookEndPosition() {
        return bookEndPosition;
    }

    public String getArticle() {
        return article;
    }

    public String getContent() {
        return content;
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

    /**
     * This is the only mutator. Marking a note deleted changes this object in place, while sync
     * keeps its constructor value.
     */
    public void setDelete(int delete) {
        this.delete = delete;
    }

    public String getType() {
        return type;
    }

    public String getCarrierType() {
        return carrierType;
    }
}
