/*
 * Binds a list of video entries to rows that show a thumbnail, a duration, a title and a view
 * count. getView inflates a row only when the list supplies no recycled view. It caches that row's
 * four child views in a ViewHolder stored as the view's tag, and on every call it rebinds those
 * views from the item at the given position. One fallback bitmap is decoded on first use and
 * shared by every row's image view.
 */
package com.evrovan.medicalrecord.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.model.VideoEntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

public class VideoAlbumDetailAdapter extends android.widget.BaseAdapter {

    /**
     * Held by reference. getCount and getItem treat null as an empty list, returning 0 and null.
     */
    private ArrayList<VideoEntryItem> items;

    /**
     * Holds the results of the findViewById lookups, so a recycled row is rebound straight from
     * its tag without searching the layout again.
     */
    private static class ViewHolder {
        private NetWorkImageView imageView;
        private TextView mVideoLength;
        private TextView mVideoTitle;
        private TextView mVideoAudiences;

        public ViewHolder(NetWorkImageView imageView, TextView mVideoLength, TextView mVideoTitle, TextView mVideoAudiences) {
            this.imageView = imageView;
            this.mVideoLength = mVideoLength;
            this.mVideoTitle = mVideoTitle;
            this.mVideoAudiences = mVideoAudiences;
        }
    }

    private static final String SOGOU_CLOUD_FIX = "http://img.sogoucdn.com/v2/thumb/resize/zi/on/w/225/h/126/t/2/crop/xy/center/w/225/h/126?appid=YOUR_APP_ID&url=";
    /**
     * Decoded lazily on the first getView call that binds a row, then handed to each newly
     * inflated row's image view.
     */
    private Bitmap failedBitmap;

    public VideoAlbumDetailAdapter(ArrayList<VideoEntryItem> items) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when items is null or the position is past its end, so such calls return no
        // view.
        View view = null;
        if (items != null && position < items.size()) {
            VideoEntryItem item = items.get(position);
            if (failedBitmap == null) {
                failedBitmap = BitmapFactory.decodeResource(MedicalRecordApplication.getInstance().getResources(), R.drawable.video_fail);
            }
            if (convertView == null) {
                view = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.video_album_detail_normal_item, parent, false);
                NetWorkImageView imageView = (NetWorkImageView) view.findViewById(R.id.video_img);
                imageView.setFailedBitmap(failedBitmap);
                TextView mVideoLength = (TextView) view.findViewById(R.id.video_length);
                TextView mVideoTitle = (TextView) view.findViewById(R.id.video_title);
                TextView mVideoAudiences = (TextView) view.findViewById(R.id.video_audiences);
                view.setTag(new ViewHolder(imageView, mVideoLength, mVideoTitle, mVideoAudiences));
                convertView = view;
            } else {
                view = convertView;
            }
            // Recycled rows arrive here too; their tag was set when they were first inflated.
            ViewHolder holder = (ViewHolder) view.getTag();
            // Cancelling the pending load and resetting to the default picture keeps a recycled
            // row from showing the previous item's thumbnail. Entries with a null or empty URL
            // keep the default.
            holder.imageView.cancel();
            holder.imageView.setImageResource(R.drawable.video_default);
            if (item.getImgUrl() != null && !"".equals(item.getImgUrl())) {
                // The raw image URL is not used directly; it is passed to an AppUtil helper
                // together with the resize prefix constant, and the resulting address is loaded.
                holder.imageView.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_FIX, item.getImgUrl()));
            }
            holder.mVideoLength.setText(item.getVideoLength());
            holder.mVideoTitle.setText(item.getTitle());
            // The count gets a suffix appended, so an audiences value of 350 shows as "350次".
            holder.mVideoAudiences.setText(item.getAudiences() + "次");
        }
        return view;
    }

}
