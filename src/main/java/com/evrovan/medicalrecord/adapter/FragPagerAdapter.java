/*
 * Feeds a FragmentPagerAdapter from a list of fragments, taking the page count and page order from
 * that list.
 */
package com.evrovan.medicalrecord.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of given fragments, in list order.
 */
public class FragPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public FragPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
        // that page yet, so a later change to a list entry does not replace a page already made.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
