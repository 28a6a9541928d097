/*
 * One row of a book list (album) holding an id, image and name, set once in the constructor and
 * only read afterwards.
 */
package com.evrovan.medicalrecord.model;

/**
 * 书单（专辑）列表的一项
 */
public class BookListItem {
    private String id;
    private String img;
    private String name;

    public BookListItem(String id, String img, String name) {
        this.id = id;
        this.img = img;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }
}
