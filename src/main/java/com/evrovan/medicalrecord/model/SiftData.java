/*
 * Groups a filter category's type and id with its list of option strings. The constructor stores
 * the given list itself, so later changes to that list show here.
 */
package com.evrovan.medicalrecord.model;

import java.util.ArrayList;

public class SiftData {
    private String type;
    private ArrayList<String> siftItems;
    private String id;
    public SiftData(String type, ArrayList<String> siftItems, String id) {
        super();
        this.type = type;
        this.siftItems = siftItems;
        this.id = id;
    }
    public String getType() {
        return type;
    }
    public ArrayList<String> getSiftItems() {
        return siftItems;
    }
    
    public String getId() {
        return id;
    }
}
