/*
 * Feeds a list view from a list of article items and picks one of three row layouts from each
 * item's type: 0 is a date header, 1 is a text-only article row and 2 is an article row with a
 * thumbnail. getViewTypeCount and getItemViewType tell the list which recycled rows fit which
 * position. getView therefore inflates a layout only when no row is handed back, then fills in the
 * widgets for that type. Thumbnail addresses are built by passing a fixed prefix and the item's
 * image string to AppUtil.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.FineArticleItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class ArticleAdapter extends android.widget.BaseAdapter {

    private ArrayList<FineArticleItem> items;
    /**
     * Passed to AppUtil.getSogouCloudImg together with each item's image string to form the
     * address loaded into type-2 thumbnails.
     */
    private static final String SOGOU_CLOUD_FIX = "http://img.sogoucdn.com/v2/thumb/resize/zi/on/w/200/h/200/t/2/crop/xy/center/w/200/h/200?appid=YOUR_APP_ID&url=";

    public ArticleAdapter(ArrayList<FineArticleItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return (0, 1, 2), because
        // the list keeps a separate pool of recycled rows per type; getView returns null for any
        // type outside 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is used as the view type, so it must lie between 0 and
        // getViewTypeCount() - 1.
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items == null || position >= items.size()) {
            return null;
        } else {
            FineArticleItem item = items.get(position);
            // Recycled rows come only from the pool of the same view type, so a non-null
            // convertView already has this type's layout and can be reused as is.
            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.fine_article_entry_item_section_header2, parent, false);
                } else if (getItemViewType(position) == 1) {
                    convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.fine_article_entry_item_no_img, parent, false);
                } else if (getItemViewType(position) == 2) {
                    convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.fine_article_entry_item_img, parent, false);
                } else {
                    return null;
                }
            }

            if (getItemViewType(position) == 0) {
                TextView mDate = (TextView) convertView.findViewById(R.id.date);
                // The header text comes from AppUtil.getUpdateTime2, which compares the current
                // time with the item's date stamp.
                mDate.setText(AppUtil.getUpdateTime2(System.currentTimeMillis(), item.getDateStamp(), true));
            } else if (getItemViewType(position) == 1) {
                View divider = convertView.findViewById(R.id.divider);
                convertView.setSelected(false);
                TextView mTitle = (TextView) convertView.findViewById(R.id.article_title);
                mTitle.setText(item.getTitle());
                // The title color is reset before the read check because the row may be recycled
                // from an item already read. Without the reset, an unread item would keep the
                // lighter color.
                mTitle.setTextColor(0xff333333);
                if(item.IsLoaded()){
                    mTitle.setTextColor(0xff999999);
                }
                TextView mAudience = (TextView) convertView.findViewById(R.id.audiences);
                mAudience.setText(item.getAudiences() + "人 阅读");
                TextView mSource = (TextView) convertView.findViewById(R.id.sources);
                mSource.setText(item.getSource());
            } else if (getItemViewType(position) == 2) {
                View divider = convertView.findViewById(R.id.divider);
                NetWorkImageView imageView = (NetWorkImageView) convertView.findViewById(R.id.article_img);
                // Cancels any load still pending for the item this recycled row showed before,
                // then resets to the placeholder so an old image cannot land on the new row. An
                // item with a null or empty image keeps the placeholder.
                imageView.cancel();
                imageView.setImageResource(R.drawable.holder);
                if (item.getImg() != null && !"".equals(item.getImg())) {
                    imageView.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_FIX, item.getImg()));
                }
                TextView mTitle = (TextView) convertView.findViewById(R.id.article_title);
                mTitle.setText(item.getTitle());
                mTitle.setTextColor(0xff333333);
                if(item.IsLoaded()){
                    mTitle.setTextColor(0xff999999);
                }
                TextView mAudience = (TextView) convertView.findViewById(R.id.audiences);
                mAudience.setText(item.getAudiences() + "人 阅读");
                TextView mSource = (TextView) convertView.findViewById(R.id.sources);
                mSource.setText(item.getSource());
            }
            return convertView;
        }
    }

}
