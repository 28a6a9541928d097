/*
 * One row in a combined search suggestion list. It is either a normal result or one of the other
 * row kinds named by the constants, and itemType tells which. The section fields carry no @Expose,
 * so a Gson instance that serializes only exposed fields leaves them out. The shorter constructors
 * chain to the full one, filling dataUrl with null, summary with an empty string and chapter with
 * -1.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnionSuggestionItem {
    public static final int H5 = 0;//h5在其他webview打开
    public static final int NATIVE = 1;//native打开
    public static final int SECTION = 0;
    public static final int MORE = 2;//更多结果
    public static final int TOPSECTION = 3;//置顶
    public static final int CLEAN = 4;//清除历史
    public static final int SEARCH = 5;//搜狗和百度搜索item
    public static final int SEARCHMORE = 6;//pub和wiki搜索
    @Expose
    @SerializedName("itemType")
    private int itemType = NORMAL;
    public static final int NORMAL = 1;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("keyword")
    private String keyword;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("mainType")
    private String mainType;
    @Expose
    @SerializedName("showType")
    private int showType;

    @Expose
    @SerializedName("dataUrl")
    private String dataUrl;

    @Expose
    @SerializedName("chapter")
    private int chapter;

    @Expose
    @SerializedName("summary")
    private String summary;
    /**
     * -1 means no section start has been set.
     */
    private int sectionStart = -1;//section开始

    private String sectionNum;//section数量

    private String sectionTitle;//section名称

    public UnionSuggestionItem(int itemType, String id, String keyword, String type, String mainType, int showType, String dataUrl, String summary, int chapter){
        this.itemType = itemType;
        this.id = id;
        this.keyword = keyword;
        this.type = type;
        this.mainType = mainType;
        this.showType = showType;
        this.dataUrl = dataUrl;
        this.chapter = chapter;
        this.summary = summary;
    }
    public UnionSuggestionItem(int itemType, String id, String keyword, String type, String mainType, int showType){
        this(itemType, id, keyword, type, mainType, showType, null);
    }

    public UnionSuggestionItem(int itemType, String id, String keyword, String type, String mainType, int showType, String dataUrl){
        this(itemType, id, keyword, type, mainType, showType, dataUrl, "", -1);
    }

    public int getItemType() {
        return itemType;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns an empty string for a null keyword, but hashCode reads the raw field.
     */
    public String getKeyword() {
        return keyword == null ? "" : keyword;
    }

    public String getType() {
        return type;
    }

    public String getMainType() {
        return mainType;
    }

    public int getShowType() {
        return showType;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    /**
     * NORMAL items hash by joining keyword, type and mainType, so two NORMAL items with the same
     * text hash alike. A null part joins as the text null: keyword a, type null and mainType b
     * hash as the string anullb. Other kinds keep the identity hash from Object.
     */
    @Override
    public int hashCode() {
        if (itemType == NORMAL) {
            return (keyword + type + mainType).hashCode();
        } else {
            return super.hashCode();
        }
    }

    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public int getChapter() {
        return chapter;
    }

    public void setSectionNum(String sectionNum) {
        this.sectionNum = sectionNum;
    }

    public String getSectionNum() {
        return sectionNum;
    }

    public void setSectionStart(int start) {
        this.sectionStart = start;
    }

    public int getSectionStart() {
        return sectionStart;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }
}
