package com.evrovan.medicalrecord.adapter;

import android.view.View;

import java.util.Arrays;

/**
 * The pages of a book's detail (directory, and the found passage when opened from a search).
 */
public class BookDetailPageAdapter extends ViewPagerAdapter {

    public BookDetailPageAdapter(View[] views) {
        super(Arrays.asList(views));
    }
}
