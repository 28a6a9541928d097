package com.evrovan.medicalrecord.model;

/**
 * A famous case in the case list: id, title, summary of the showing, and era.
 */
public class ToolMREntryItem {
    private String id;
    private String title;
    private String summary;
    private String era;

    public ToolMREntryItem(String id, String title, String summary, String era) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.era = era;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getEra() {
        return era;
    }
}
