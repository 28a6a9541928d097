/*
 * Describes a book as a downloadable entry. parseJson fills the metadata from a JSON object and
 * substitutes a default for each absent key. parseDir builds the table of contents as a flat list
 * of DirectoryItem objects with leaf flags. The id field comes from DownloadEntry, and getEntryId
 * derives the download key from it. directory stays null until parseDir runs, because no
 * constructor sets it.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;

public class MedicalBook extends DownloadEntry {
    private String img;
    private String type;
    private String info;
    private String author;
    private String favId;
    private int num;
    private String abs;
    private String bookName;
    private String name;
    private long createTime;
    private int grade;
    private String dynasty;
    private boolean editable;
    private ArrayList<DirectoryItem> directory;

    public String getImg() {
        return img;
    }

    public String getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String getEntryId() {
        return id + "_0";//数据唯一表示为id + 卷
    }

    public String getAuthor() {
        return author;
    }

    public String getFavId() {
        return favId;
    }

    public int getNum() {
        return num;
    }

    public String getAbs() {
        return abs;
    }

    public String getBookName() {
        return bookName;
    }

    public String getName() {
        return name;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getGrade() {
        return grade;
    }

    public String getDynasty() {
        return dynasty == null ? "" : dynasty;
    }

    public ArrayList<DirectoryItem> getDirectory() {
        return directory;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFavId(String favId) {
        this.favId = favId;
    }

    public MedicalBook(){

    }

    public MedicalBook(String id, String bookName){
        this.id = id;
        this.bookName = bookName;
    }

    public MedicalBook(String id, String type, String info, String author, String favId,
                       String img, int num, String abs, String bookName, String name,
                       long createTime, int grade, String dynasty) {
        this.id = id;
        this.type = type;
        this.info = info;
        this.author = author;
        this.favId = favId;
        this.img = img;
        this.num = num;
        this.abs = abs;
        this.bookName = bookName;
        this.name = name;
        this.createTime = createTime;
        this.grade = grade;
        this.dynasty = dynasty;
    }

    public void parseJson(JsonObject jsonObject) {
        img = DefaultGsonUtil.getAsString(jsonObject, "img", "");
        type = DefaultGsonUtil.getAsString(jsonObject, "type", "");
        info = DefaultGsonUtil.getAsString(jsonObject, "info", "");
        id = DefaultGsonUtil.getAsString(jsonObject, "id", "");
        author = DefaultGsonUtil.getAsString(jsonObject, "author", "");
        // An absent favou_id becomes the string "0", not an empty string.
        favId = DefaultGsonUtil.getAsString(jsonObject, "favou_id", "0");

        num = DefaultGsonUtil.getAsInt(jsonObject, "num", 0);
        // Turns each literal two-character backslash-n sequence in the JSON text into a real line
        // break.
        abs = DefaultGsonUtil.getAsString(jsonObject, "abs", "").replace("\\n", "\n");
        bookName = DefaultGsonUtil.getAsString(jsonObject, "book_name", "");
        name = DefaultGsonUtil.getAsString(jsonObject, "name", "");
        createTime = DefaultGsonUtil.getAsLong(jsonObject, "create_time", 0);// 发表时间
        grade = DefaultGsonUtil.getAsInt(jsonObject, "grade", 0);// 等级
        dynasty = DefaultGsonUtil.getAsString(jsonObject, "dynasty", "");// 朝代
    }

    /**
     * Keeps only items whose level equals the level argument, or all items when it is -1, and
     * skips entries tagged 目录. An item is marked as a leaf when the next kept item is at the same
     * or a shallower level, and the last kept item is always a leaf. For kept levels 1, 2, 2, 1,
     * the second, third and fourth items become leaves. The first does not, because a deeper item
     * follows it.
     */
    public void parseDir(JsonArray directory, int level) {
        // Replaced on every call, so a repeated or recursive call discards the earlier list.
        this.directory = new ArrayList<>();
        for (JsonElement e:directory){
            JsonObject o = e.getAsJsonObject();
            DirectoryItem item = new DirectoryItem();
            item.parseJson(o);
            if (item.getLevel() == level || level == -1) {
                if ("目录".equals(item.getTag())) {//略过目录字样
                    continue;
                }
                int size = this.directory.size();
                // Runs before the add, so it compares the new item with the previous kept one.
                // Skipped 目录 items never take part in this check.
                if (size > 0 && item.getLevel() <= this.directory.get(size - 1).getLevel()) {
                    this.directory.get(size -1).setLeafItem(true);
                }
                this.directory.add(item);
            }
        }
        if (this.directory.size() > 0) {
            this.directory.get(this.directory.size() - 1).setLeafItem(true);
        } else if (level != 0) {
            parseDir(directory, 0);
        }
    }

    @Override
    public String toString() {
        return bookName == null ? "" : bookName;
    }
}
