/*
 * Describes one row of an album audio list, either a header, a profile row or a track, and extends
 * DownloadEntry so a track's download progress and file sit beside its metadata. The no-arg
 * constructor makes a HEADTYPE row, the int constructor a PROFILETYPE row carrying a total count,
 * and the chain of field constructors makes NORMALTYPE tracks, filling omitted arguments with
 * empty strings, zero lengths and UNDO status. lastId and nextId link a track to its neighbours,
 * and updateItem copies download progress from another instance.
 */
package com.evrovan.medicalrecord.model;

import com.evrovan.medicinelib.download.DownloadEntry;

import java.io.File;
import java.io.Serializable;

// 音频附加实体类
public class AudioEntryItem extends DownloadEntry implements Serializable {
    private int total; // 最大数据个数
    private String title; // 专辑名称
    private String imgUrl; // 专辑图片url
    private int num; // 本音频在本专辑的序号
    private int duration;// 音频的时长
    private String summary;// 简介
    private String className;// 分类
    private String albumId;
    private boolean isFirst;

    /**
     * Row kinds stored in dataType: header, album profile and normal track; the constructor
     * chooses the kind and no setter changes it.
     */
    public static final byte HEADTYPE = 0;
    public static final byte PROFILETYPE = 1;
    public static final byte NORMALTYPE = 2;
    private byte dataType;

    private String lastId;// 上一首的id
    private String nextId;// 下一首的id
    private int index;

    static {
        // TYPE is a static field inherited from the parent, so this value is class-wide rather
        // than per item, and it feeds every entry id.
        TYPE = HEADTYPE;
    }

    /**
     * Header row: every other field keeps its default.
     */
    public AudioEntryItem() {
        dataType = HEADTYPE;
    }

    /**
     * Profile row: only total is set, e.g. new AudioEntryItem(12) gives dataType PROFILETYPE and
     * total 12.
     */
    public AudioEntryItem(int total) {
        this.total = total;
        dataType = PROFILETYPE;
    }

    public AudioEntryItem(String id, String title, String imgUrl,
                          int num, int duration, String summary,
                          String className, String albumId, String dataUrl, int index) {
        // Shortest track form: lastId defaults to an empty string, then the chain continues.
        this(id, title, imgUrl, num, duration, summary, className, albumId, dataUrl, index, "");
    }

    public AudioEntryItem(String id, String title, String imgUrl,
                          int num, int duration, String summary,
                          String className, String albumId, String dataUrl, int index, String lastId) {
        // Fills download state with zero lengths, UNDO status, an empty file name and an empty
        // nextId.
        this(id, title, imgUrl, num, duration, summary, className, albumId, dataUrl, index, lastId, 0, 0, UNDO, "", "");

    }

    public AudioEntryItem(String id, String title, String imgUrl,
                          int num, int duration, String summary,
                          String className, String albumId, String dataUrl, int index, String lastId, String nextId) {
        // Same defaults as above, but keeps the given nextId.
        this(id, title, imgUrl, num, duration, summary, className, albumId, dataUrl, index, lastId, 0, 0, UNDO, "", nextId);

    }

    public AudioEntryItem(String id, String title, String imgUrl,
                          int num, int duration, String summary,
                          String className, String albumId, String dataUrl, int index, String lastId,
                          int totalLength, int currentLength,
                          int status, String fileName, String nextId) {
        // id, dataUrl, totalLength, currentLength, status and fileName are not declared here but
        // inherited from DownloadEntry.
        this.id = id;
        this.title = title;
        this.imgUrl = imgUrl;
        this.num = num;
        this.duration = duration;
        this.summary = summary;
        this.className = className;
        this.dataUrl = dataUrl;
        this.index = index;
        // Tracks start as not first; setIsFirst marks one later.
        this.isFirst = false;
        this.dataType = NORMALTYPE;

        this.albumId = albumId;
        this.totalLength = totalLength;
        this.currentLength = currentLength;
        this.status = status;
        this.fileName = fileName;

        this.lastId = lastId;
        this.nextId = nextId;

        // 已下载但本地文件不存在时，标记为文件已删除
        if (fileName != null && !"".equals(fileName)) {
            // The disk check runs only for a non-empty name: status FINISHED with a missing file
            // becomes STORAGE_FAILED, while any other status is left as is even when the file is
            // absent.
            File f = new File(fileName);
            if (!f.exists() && this.status == FINISHED) {
                this.status = STORAGE_FAILED;
            }
        }
    }

    @Override
    public String getEntryId() {
        // Joins id and the class-wide TYPE with an underscore, e.g. id "a1" with TYPE 0 gives
        // "a1_0"; a null id yields "null_0".
        return id + '_' + this.TYPE;
    }


    /**
     * These string getters return an empty string for null, but getClassName and getAlbumId do
     * not.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getImgUrl() {
        return imgUrl == null ? "" : imgUrl;
    }

    public int getNum() {
        return num;
    }

    public int getDuration() {
        return duration;
    }

    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public int getIndex() {
        return index;
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public int getTotal() {
        return total;
    }

    public byte getDataType() {
        return dataType;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Lets neighbour links be filled in after construction.
     */
    public void setNextId(String nextId) {
        this.nextId = nextId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getLastId() {
        return lastId == null ? "" : lastId;
    }

    public String getNextId() {
        return nextId == null ? "" : nextId;
    }


    /**
     * Copies only download state (current and total length, status and file name) from another
     * item; metadata, links and dataType stay as they were. Unlike the constructor, it does not
     * recheck the file on disk. A null argument throws NullPointerException.
     */
    public void updateItem(AudioEntryItem entryItem) {
        setCurrentLength(entryItem.getCurrentLength());
        setTotalLength(entryItem.getTotalLength());
        setStatus(entryItem.getStatus());
        setFileName(entryItem.getFileName());
    }
}
