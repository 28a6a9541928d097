package com.evrovan.medicalrecord.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dynasty choices of the famous cases list.
 */
public class MREntrySelectAdapter extends SiftAdapter {

    public MREntrySelectAdapter(String[] data) {
        super(new ArrayList<String>(Arrays.asList(data)));
    }
}
