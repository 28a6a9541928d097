package com.evrovan.medicalrecord.adapter;

import android.view.View;

import java.util.Arrays;

/**
 * The fixed pages of the local storage screen.
 */
public class AudioLocalStoragePagerAdapter extends ViewPagerAdapter {

    public AudioLocalStoragePagerAdapter(View[] pages) {
        super(Arrays.asList(pages));
    }
}
