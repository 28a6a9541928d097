package com.evrovan.medicalrecord.adapter;

import android.view.View;

import com.evrovan.medicalrecord.module.AudioPageModule;

import java.util.ArrayList;

/**
 * One page per audio category; a page loads its first album page when the pager builds it.
 */
public class AudioPagerAdapter extends ModulePagerAdapter<AudioPageModule> {

    public AudioPagerAdapter(ArrayList<AudioPageModule> modules) {
        super(modules);
    }

    @Override
    protected View page(AudioPageModule module) {
        return module.getParent();
    }

    @Override
    protected void load(AudioPageModule module) {
        module.load();
    }
}
