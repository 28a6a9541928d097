package com.evrovan.medicalrecord.adapter;

import android.view.View;

import com.evrovan.medicalrecord.module.VideoEntryPageModule;
import com.evrovan.medicalrecord.module.VideoPageModule;

import java.util.ArrayList;

/**
 * One page per video category. A category page loads its first album page when the pager builds
 * it; the recommended page has already sent its one request and is not asked to load.
 */
public class VideoPagerAdapter extends ModulePagerAdapter<VideoPageModule> {

    public VideoPagerAdapter(ArrayList<VideoPageModule> modules) {
        super(modules);
    }

    @Override
    protected View page(VideoPageModule module) {
        return module.getParent();
    }

    @Override
    protected void load(VideoPageModule module) {
        if (!(module instanceof VideoEntryPageModule)) {
            module.load();
        }
    }
}
