/*
 * Represents a collected (favourite) item with its type, id, favourite id, URL, title, image, type
 * name and an encode tag. Only uri and title carry @Expose, with JSON names "url" and "title", so
 * a Gson instance set to require @Expose writes just those two. Most getters turn null into an
 * empty string, and getEnCodeId URL-encodes the id as UTF-8.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;

public class CollectItem {
    private String type;
    @Expose
    @SerializedName("url")
    private String uri = "";
    @Expose
    @SerializedName("title")
    private String title = "";
    private String id;
    private String favId;
    private String img;
    private String typeName;
    private String encodeTag;

    /**
     * Minimal form; img, favId and the rest stay null, but their getters return empty strings.
     */
    public CollectItem(String type, String id) {
        this.type = type;
        this.id = id;
        this.title = "";
        this.uri = "";
    }

    /**
     * title is not set here and keeps its field initializer value, an empty string.
     */
    public CollectItem(String type, String id, String favId) {
        this.type = type;
        this.id = id;
        this.favId = favId;
        this.uri = "";
    }

    /**
     * uri and title are stored as passed, so a null uri here is returned as null by getUri.
     */
    public CollectItem(String type, String id, String uri, String title, String img, String favId) {
        this.type = type;
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.img = img;
        this.favId = favId;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    /**
     * Returns an empty string for a null id; e.g. id "a b" encodes to "a+b". If encoding throws,
     * the raw id is returned instead.
     */
    public String getEnCodeId() {
        String tag = "";
        if (id == null) {
            tag = "";
        } else {
            try {
                tag = URLEncoder.encode(id, "utf-8");
            } catch (Throwable e) {
                tag = id;
            }
        }
        return tag;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setFavId(String id) {
        this.favId = id;
    }

    public String getFavId() {
        return favId == null ? "" : favId;
    }


    public String getImg() {
        return img == null ? "" : img;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName == null ? "" : typeName;
    }

    public void setEncodeTag(String encodeTag) {
        this.encodeTag = encodeTag;
    }

    public String getEncodeTag() {
        return encodeTag == null ? "" : encodeTag;
    }
}
