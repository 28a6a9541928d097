package com.evrovan.medicalrecord.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.module.ArticlePageModule;

import java.util.ArrayList;

/**
 * One page per article category; a page loads its first list page when the pager builds it.
 */
public class ArticlePagerAdapter extends PagerAdapter {

    private ArrayList<ArticlePageModule> modules;

    public ArticlePagerAdapter(ArrayList<ArticlePageModule> modules) {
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
        ArticlePageModule module = modules.get(position);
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
