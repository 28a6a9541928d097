package com.evrovan.medicalrecord.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.module.VideoEntryPageModule;
import com.evrovan.medicalrecord.module.VideoPageModule;

import java.util.ArrayList;

/**
 * One page per video category. A category page loads its first album page when the pager builds
 * it; the recommended page has already sent its one request and is not asked to load.
 */
public class VideoPagerAdapter extends PagerAdapter {

    private ArrayList<VideoPageModule> modules;

    public VideoPagerAdapter(ArrayList<VideoPageModule> modules) {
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
        VideoPageModule module = modules.get(position);
        View page = module.getParent();
        if (page.getParent() == null) {
            container.addView(page);
        }
        if (!(module instanceof VideoEntryPageModule)) {
            module.load();
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
