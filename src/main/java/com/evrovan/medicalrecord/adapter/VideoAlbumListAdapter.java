/*
 * Binds video albums to rows that show an episode count, the album title and a cover image loaded
 * from the item's URL. A row is inflated only when no recycled view is supplied. Child views are
 * looked up on every bind rather than cached in a holder.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.VideoAlbumItem;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class VideoAlbumListAdapter extends android.widget.BaseAdapter {

    private ArrayList<VideoAlbumItem> albumItems;

    public VideoAlbumListAdapter(ArrayList<VideoAlbumItem> albumItems) {
        this.albumItems = albumItems;
    }

    @Override
    public int getCount() {
        return albumItems.size();
    }

    @Override
    public Object getItem(int position) {
        return albumItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Past the end of the list, the recycled view (possibly null) is returned untouched.
        if (position < albumItems.size()) {
            VideoAlbumItem albumItem = albumItems.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.discovery_video_item, parent, false);
            }
            TextView mAlbumNum = (TextView) convertView.findViewById(R.id.album_num);
            // The count is wrapped in fixed text, so a getNum of 12 shows as "共12集".
            mAlbumNum.setText("共" + albumItem.getNum() + "集");
            TextView mTitle = (TextView) convertView.findViewById(R.id.video_title);
            mTitle.setText(albumItem.getAlbum());
            NetWorkImageView imageView = (NetWorkImageView) convertView.findViewById(R.id.video_img);
            // Cancelling and resetting to the default picture stops a recycled row from showing
            // the previous album's cover. Unlike the detail adapter, the URL is loaded exactly as
            // stored on the item.
            imageView.cancel();
            imageView.setImageResource(R.drawable.video_default);
            if (albumItem.getImgUrl() != null && !"".equals(albumItem.getImgUrl())) {
                imageView.setUrl(albumItem.getImgUrl());
            }
        }
        return convertView;
    }

}
