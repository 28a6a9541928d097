/*
 * Holds one entry of an article list. An entry is either a bare row with only a type, a date and
 * an isFirst flag, or a full article with an image, title, audience count, source, urls and ids.
 * Every constructor leaves isLoaded false, and only setIsLoaded changes it. The type constants are
 * SECTION 0, NOIMG 1 and IMG 2, while FAVOR and UN_FAVOR form a separate 1/0 pair whose values
 * overlap with them.
 */
package com.evrovan.medicalrecord.model;

/*
 * 用于存储fine列表中的一个精选单元
 */
public class FineArticleItem {
    public final static int NOIMG = 1;
    public final static int FAVOR = 1;
    public final static int UN_FAVOR = 0;
    public final static int IMG = 2;
    public final static int SECTION = 0;

    private int type;
    private String title;
    private int audiences;
    private String source;
    private String img;
    private long dateStamp;
    private boolean isFirst;
    private String id;// 文章id
    private String favorId;// 收藏id
    private String dataUrl;
    private String shareUrl;

    private boolean isLoaded = false;


    /**
     * Sets only type, dateStamp and isFirst; every article field stays null or 0.
     */
    public FineArticleItem(int type, long dateStamp, boolean isFirst) {
        this.type = type;
        this.dateStamp = dateStamp;
        this.isFirst = isFirst;
        this.isLoaded = false;
    }

    public FineArticleItem(int type, long dateStamp) {
        this(type, dateStamp, false);
    }

    /**
     * Same as the full constructor, with isFirst false.
     */
    public FineArticleItem(int type, String img, String title, int audiences,
                           String source, long dataStamp, String dataUrl, String id, String favorId, String shareUrl) {
        this(type, img, title, audiences, source, dataStamp, dataUrl, id, favorId, shareUrl, false);
    }

    public FineArticleItem(int type, String img, String title, int audiences,
                           String source, long dateStamp, String dataUrl, String id, String favorId, String shareUrl, boolean isFirst) {
        this.type = type;
        this.img = img;
        this.title = title;
        this.audiences = audiences;
        this.source = source;
        this.dateStamp = dateStamp;
        this.isFirst = isFirst;
        this.dataUrl = dataUrl;
        this.id = id;
        this.favorId = favorId;
        this.shareUrl = shareUrl;
        this.isLoaded = false;
    }

    public int getType() {
        return this.type;
    }

    public String getTitle() {
        return this.title;
    }

    public int getAudiences() {
        return this.audiences;
    }

    public String getSource() {
        return this.source;
    }

    public String getImg() {
        return this.img;
    }

    public boolean getIsFirst() {
        return this.isFirst;
    }

    public long getDateStamp() {
        return this.dateStamp;
    }

    public String getDataUrl() {
        return this.dataUrl;
    }

    /**
     * Returns the article id, not favorId.
     */
    public String Id() {
        return this.id;
    }

    public String getFavorId() {
        return this.favorId;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }


    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public boolean IsLoaded() {
        return this.isLoaded;
    }
}
