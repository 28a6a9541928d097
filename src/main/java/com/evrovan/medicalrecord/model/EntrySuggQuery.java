package com.evrovan.medicalrecord.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The query of ya_consilia_search, sent as JSON.
 */
public class EntrySuggQuery {

    @Expose
    @SerializedName("query")
    private String query;

    public EntrySuggQuery(String query) {
        this.query = query;
    }
}
