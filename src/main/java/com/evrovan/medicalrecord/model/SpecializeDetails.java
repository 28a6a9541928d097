package com.evrovan.medicalrecord.model;

import java.util.ArrayList;

/**
 * One group of specialities: its name and the items to choose from.
 */
public class SpecializeDetails {
    private String type;
    private ArrayList<String> details;

    public SpecializeDetails(String type, ArrayList<String> details) {
        this.type = type;
        this.details = details;
    }

    public String getType() {
        return type;
    }

    public ArrayList<String> getDetails() {
        return details;
    }
}
