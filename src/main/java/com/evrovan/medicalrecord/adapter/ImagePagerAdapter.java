/*
 * Pages through image urls with one NetWorkImageView per url, inflated from image_browser_item
 * when the pager builds the page and cancelled and removed when the pager drops it.
 */
package com.evrovan.medicalrecord.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

/**
 * One page per image url. Pages are rebuilt on notifyDataSetChanged, since urls can be removed or
 * replaced.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> urls;

    public ImagePagerAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and rebuild
        // all live pages, so no page keeps a url that was removed or replaced; for example,
        // deleting url 1 of 3 rebuilds the pages from the two urls left.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NetWorkImageView view = (NetWorkImageView) LayoutInflater.from(context).inflate(R.layout.image_browser_item, container, false);
        // The rest drawable goes in first, so a new page shows it rather than nothing before the
        // url is applied.
        view.setImageResource(R.drawable.rest);
        view.setUrl(urls.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        NetWorkImageView view = (NetWorkImageView) object;
        // Cancelled before it leaves the container, matching the setUrl made when the page was
        // built.
        view.cancel();
        container.removeView(view);
    }
}
