package com.evrovan.medicalrecord.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page per page module: the module's view is added when the pager builds the page, and the
 * module is then asked to load.
 */
public abstract class ModulePagerAdapter<M> extends PagerAdapter {

    private ArrayList<M> modules;

    protected ModulePagerAdapter(ArrayList<M> modules) {
        this.modules = modules;
    }

    protected abstract View page(M module);

    protected abstract void load(M module);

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
        M module = modules.get(position);
        View page = page(module);
        if (page.getParent() == null) {
            container.addView(page);
        }
        load(module);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
