package com.evrovan.medicalrecord.adapter;

import android.view.View;

import com.evrovan.medicalrecord.module.ArticlePageModule;

import java.util.ArrayList;

/**
 * One page per article category; a page loads its first list page when the pager builds it.
 */
public class ArticlePagerAdapter extends ModulePagerAdapter<ArticlePageModule> {

    public ArticlePagerAdapter(ArrayList<ArticlePageModule> modules) {
        super(modules);
    }

    @Override
    protected View page(ArticlePageModule module) {
        return module.getParent();
    }

    @Override
    protected void load(ArticlePageModule module) {
        module.load();
    }
}
