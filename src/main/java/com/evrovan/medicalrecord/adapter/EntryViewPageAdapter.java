/*
 * Hands the given view groups straight to ViewPagerAdapter, which adds and removes them as pages.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of prebuilt views.
 */
public class EntryViewPageAdapter extends ViewPagerAdapter {

    public EntryViewPageAdapter(ArrayList<ViewGroup> views) {
        super(views);
    }
}
