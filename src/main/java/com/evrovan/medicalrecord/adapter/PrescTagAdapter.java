package com.evrovan.medicalrecord.adapter;

import java.util.ArrayList;

/**
 * The sub-category cells in the header of a prescription list.
 */
public class PrescTagAdapter extends SiftAdapter {

    public PrescTagAdapter(ArrayList<String> data) {
        super(data);
    }
}
