/*
 * Binds downloadable audio entries to list rows that show a cover image, title, play count,
 * duration, a download icon and a progress bar. Each row caches its views in a ViewHolder stored
 * as the view tag. Every bind resets the image, the progress bar and the click listener before
 * applying the current entry. Tapping the icon passes the entry to the AudioDownloadCallback given
 * at construction, and the icon's level and the progress bar both follow the entry's DownloadEntry
 * status.
 */
package com.evrovan.medicalrecord.adapter;

import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.download.DownloadEntry;

import java.util.ArrayList;

/**
 * MyAudioList's adapter
 */
public class LocalAudioAdapter extends android.widget.BaseAdapter {

    /**
     * Held by reference, not copied.
     */
    private ArrayList<AudioEntryItem> entryItems;
    /**
     * May be null, in which case taps on the download icon do nothing.
     */
    private AudioDownloadCallback callback;
    /**
     * Prefix that AppUtil.getSogouCloudImg combines with each entry's image URL to form the URL
     * the cover image loads.
     */
    private static final String SOGOU_CLOUD_PREFIX = "http://img.cdn.example/v2/thumb/resize/zi/on/w/150/h/150/t/2/crop/xy/center/w/150/h/150?appid=APP_ID&url=";

    public LocalAudioAdapter(ArrayList<AudioEntryItem> entryItems, AudioDownloadCallback callback) {
        this.entryItems = entryItems;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return entryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return entryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Positions past the end return convertView unchanged instead of binding an item.
        if (position < entryItems.size()) {

            final AudioEntryItem entryItem = entryItems.get(position);
            View v = convertView;
            // Views are looked up only when a row is inflated, and the cropping callback set on
            // the image view stays with the row across reuse.
            if (v == null) {
                v = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.local_audio_item, parent, false);

                NetWorkImageView mImageView = (NetWorkImageView) v.findViewById(R.id.audio_img);
                mImageView.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
                TextView mTitleText = (TextView) v.findViewById(R.id.audio_title);
                TextView mNumText = (TextView) v.findViewById(R.id.audio_play_num);
                TextView mDurationText = (TextView) v.findViewById(R.id.audio_play_duration);
                ImageView mDownloadIcon = (ImageView) v.findViewById(R.id.download_icon);
                ProgressBar mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

                ViewHolder holder = new ViewHolder(mImageView, mTitleText, mNumText, mDurationText, mDownloadIcon, mProgressBar);
                v.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) v.getTag();
            // Cancels any load still running for the previous entry and shows the default cover
            // until the new URL loads.
            holder.mImageView.cancel();
            holder.mImageView.setImageResource(R.drawable.audio_default);
            holder.mImageView.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX, entryItem.getImgUrl()));
            // The bar starts hidden and empty on every bind so a recycled row does not keep the
            // last entry's progress; the status check below shows it again when needed.
            holder.mProgressBar.setVisibility(View.INVISIBLE);
            holder.mProgressBar.setProgress(0);
            holder.mTitleText.setText(entryItem.getTitle());
            // Appending an empty string turns the count into text, because a bare int passed to
            // setText would be read as a string resource id.
            holder.mNumText.setText(entryItem.getNum() + "");
            holder.mDurationText.setText(AppUtil.getDurationShow(entryItem.getDuration()));

            // the click listener for the download icon
            holder.mDownloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new listener is set on every bind, so entryItem here is the entry this row
                    // shows now, even after the view has been recycled. A null callback makes the
                    // tap a no-op.
                    if (callback != null) {
                        callback.downloadAudioCallback(entryItem);
                    }

                }
            });

            // The icon's drawable must be a LevelListDrawable for this cast to work. Level 2 marks
            // network or storage failure, level 1 marks finished, and level 0 covers every other
            // status.
            LevelListDrawable levelListDrawable = (LevelListDrawable) holder.mDownloadIcon.getDrawable();
            int status = entryItem.getStatus();
            if (status == DownloadEntry.NETWORK_FAILED || status == DownloadEntry.STORAGE_FAILED) {
                levelListDrawable.setLevel(2);
            } else if (status == DownloadEntry.FINISHED) {
                levelListDrawable.setLevel(1);
            } else {
                levelListDrawable.setLevel(0);
            }

            // Progress is shown for idle, running, paused and cancelled downloads as current
            // length over total length; for example, 300 of 1200 fills a quarter of the bar.
            // Finished and failed entries keep the bar hidden.
            if (status == DownloadEntry.IDLE || status == DownloadEntry.RUNNING || status == DownloadEntry.PAUSE || status == DownloadEntry.CANCEL) {
                holder.mProgressBar.setMax(entryItem.getTotalLength());
                holder.mProgressBar.setProgress(entryItem.getCurrentLength());
                holder.mProgressBar.setVisibility(View.VISIBLE);
            }

            return v;

        } else {
            return convertView;
        }

    }

    /**
     * Row view cache, created once per inflated row.
     */
    private static class ViewHolder {

        private NetWorkImageView mImageView;
        private TextView mTitleText;
        private TextView mNumText;
        private TextView mDurationText;
        private ImageView mDownloadIcon;
        private ProgressBar mProgressBar;

        public ViewHolder(NetWorkImageView imageView, TextView titleText, TextView numText, TextView durationText, ImageView imageButton, ProgressBar progressBar) {
            this.mImageView = imageView;
            this.mTitleText = titleText;
            this.mNumText = numText;
            this.mDurationText = durationText;
            this.mDownloadIcon = imageButton;
            this.mProgressBar = progressBar;
        }
    }

}
