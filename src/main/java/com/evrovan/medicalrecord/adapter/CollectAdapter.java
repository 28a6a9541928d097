/*
 * Shows collected items as rows with an image, a title and a type name. Each row's three views are
 * found once at inflation and held in a ViewHolder stored as the row's tag. Every bind sets all
 * three from the item, so recycled rows show only current data.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class CollectAdapter extends android.widget.BaseAdapter {
    private ArrayList<CollectItem> collectItems;

    public CollectAdapter(ArrayList<CollectItem> items) {
        this.collectItems = items;
    }

    @Override
    public int getCount() {
        // Expects a non-null list.
        return collectItems.size();
    }

    @Override
    public Object getItem(int position) {
        return collectItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end skip binding and return the convertView that was passed in,
        // unchanged.
        if (position < collectItems.size()) {
            CollectItem collectItem = collectItems.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.collect_item_layout, parent, false);
                NetWorkImageView mImg = (NetWorkImageView) convertView.findViewById(R.id.collect_img);
                TextView mTitle = (TextView) convertView.findViewById(R.id.collect_title);
                TextView mType = (TextView) convertView.findViewById(R.id.collect_type);
                ViewHolder holder = new ViewHolder(mImg, mTitle, mType);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // getImg is declared to return ImageView, so the cast recovers the NetWorkImageView
            // needed for setUrl.
            NetWorkImageView mImg = (NetWorkImageView) holder.getImg();
            TextView mTitle = holder.getTitle();
            TextView mType = holder.getType();

            mTitle.setText(collectItem.getTitle());
            mImg.setUrl(collectItem.getImg());
            mType.setText(collectItem.getTypeName());
        }
        return convertView;
    }

    /**
     * Holds the views found at inflation; the getters give getView typed access to them.
     */
    private static class ViewHolder {

        private NetWorkImageView mImg;
        private TextView mTitle;
        private TextView mType;


        public ViewHolder( NetWorkImageView mImg, TextView mTitle, TextView mType) {

            this.mImg = mImg;
            this.mTitle = mTitle;
            this.mType = mType;
        }

        public ImageView getImg(){
            return this.mImg;
        }

        public TextView getTitle(){
            return this.mTitle;
        }

        public TextView getType(){
            return this.mType;
        }
    }
}
