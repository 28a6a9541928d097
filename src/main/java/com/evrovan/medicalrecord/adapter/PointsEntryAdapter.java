package com.evrovan.medicalrecord.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Meridian and disease-group cells of the points entry.
 */
public class PointsEntryAdapter extends SiftAdapter {

    public PointsEntryAdapter(String[] data) {
        super(new ArrayList<String>(Arrays.asList(data)));
    }
}
