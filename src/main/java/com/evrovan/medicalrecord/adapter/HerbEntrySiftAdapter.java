package com.evrovan.medicalrecord.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid cells of the herb sift; the cell's tag pairs its label with the view that shows the choice.
 */
public class HerbEntrySiftAdapter extends SiftAdapter {

    public HerbEntrySiftAdapter(String[] data) {
        super(new ArrayList<String>(Arrays.asList(data)));
    }
}
