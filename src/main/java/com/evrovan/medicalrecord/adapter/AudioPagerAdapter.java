package com.evrovan.medicalrecord.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.module.AudioPageModule;

import java.util.ArrayList;

/**
 * One page per audio category; a page loads its first album page when the pager builds it.
 */
public class AudioPagerAdapter extends PagerAdapter {

    private ArrayList<AudioPageModule> modules;

    public AudioPagerAdapter(ArrayList<AudioPageModule> modules) {
        this.modules = modules;
    }

    @Override
    public int getCount() {
        return modules == null ? 0 : modules.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AudioPageModule module = modules.get(position);
        View page = module.getParent();
        if (page.getParent() == null) {
            container.addView(page);
        }
        module.load();
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
