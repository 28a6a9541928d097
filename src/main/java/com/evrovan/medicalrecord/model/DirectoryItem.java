package com.evrovan.medicalrecord.model;

import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of a book's directory: its level, title, and where it lies in the whole-book text
 * (start of the title, end of the title, end of the section). It travels in intents, so the text and
 * the pages, which are rebuilt in the reader, are not serialized.
 */
public class DirectoryItem implements Serializable {
    private int level;
    private String tag;
    private String title;
    private int start;
    private int end;
    private int titleEnd;
    private boolean leafItem;
    private transient String content;
    private transient ArrayList<ReaderPage> pages;

    public void parseJson(JsonObject o) {
        level = DefaultGsonUtil.getAsInt(o, "level", 0);
        title = DefaultGsonUtil.getAsString(o, "title", "");
        tag = DefaultGsonUtil.getAsString(o, "tag", title);
        start = DefaultGsonUtil.getAsInt(o, "start", 0);
        end = DefaultGsonUtil.getAsInt(o, "end", 0);
        titleEnd = DefaultGsonUtil.getAsInt(o, "title_end", 0);
    }

    public int getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getTitleEnd() {
        return titleEnd;
    }

    public boolean isLeafItem() {
        return leafItem;
    }

    public void setLeafItem(boolean leafItem) {
        this.leafItem = leafItem;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<ReaderPage> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        return pages;
    }

    /**
     * The directory row: the title, indented one full-width space per level below 1.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < level; i++) {
            sb.append('\u3000');
        }
        return sb.append(title).toString();
    }
}
