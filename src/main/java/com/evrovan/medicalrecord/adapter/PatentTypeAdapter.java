package com.evrovan.medicalrecord.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Category cells of the prescription and patent medicine entries; getItem is the category name.
 */
public class PatentTypeAdapter extends SiftAdapter {

    public PatentTypeAdapter(String[] data) {
        super(new ArrayList<String>(Arrays.asList(data)));
    }
}
