/*
 * Shows the audio entries of an album as rows with a title, play count, duration, download icon
 * and progress bar, and passes icon taps to an optional download callback. Each row's widgets are
 * looked up once at inflation and kept in a ViewHolder tag. Every getView call resets all of them
 * from the item, so a recycled row does not keep another entry's state. The icon's drawable level
 * and the progress bar's visibility both follow the item's download status.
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
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.download.DownloadEntry;

import java.util.ArrayList;

public class AudioAlbumAdapter extends android.widget.BaseAdapter {

    private ArrayList<AudioEntryItem> items;
    /**
     * Null when the single-argument constructor is used; taps on the download icon then do
     * nothing.
     */
    private AudioDownloadCallback callback;

    public AudioAlbumAdapter(ArrayList<AudioEntryItem> items) {
        this(items, null);
    }

    public AudioAlbumAdapter(ArrayList<AudioEntryItem> items, AudioDownloadCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Guards against null and positions at or past the end, returning null instead of
        // throwing.
        return items == null || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items == null || position >= items.size()) {
            return null;
        } else {
            final AudioEntryItem item = items.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.audio_album_item, parent, false);
                View divider = convertView.findViewById(R.id.divider);
                TextView mTitleText = (TextView) convertView.findViewById(R.id.audio_title);
                TextView mNumText = (TextView) convertView.findViewById(R.id.audio_play_num);
                TextView mDurationText = (TextView) convertView.findViewById(R.id.audio_play_duration);
                ImageView mDownloadIcon = (ImageView) convertView.findViewById(R.id.download_icon);
                ProgressBar mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                ViewHolder holder = new ViewHolder(mTitleText, mNumText, mDurationText, divider, mDownloadIcon, mProgressBar);
                convertView.setTag(holder);
            }

            if (convertView != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.mDivider.setVisibility(View.VISIBLE);
                // The bar is hidden and zeroed first and shown again only for the in-progress
                // statuses below. Without this, a row recycled from a downloading entry would keep
                // its bar.
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressBar.setProgress(0);
                holder.mTitleText.setText(item.getTitle());
                holder.mNumText.setText(String.valueOf(item.getNum()));
                holder.mDurationText.setText(AppUtil.getDurationShow(item.getDuration()));
                // The icon's drawable must be a LevelListDrawable. Level 2 is used for either
                // failure status, 1 for finished and 0 for every other status.
                LevelListDrawable levelListDrawable = (LevelListDrawable) holder.mDownloadIcon.getDrawable();
                int status = item.getStatus();
                if (status == DownloadEntry.NETWORK_FAILED || status == DownloadEntry.STORAGE_FAILED) {
                    levelListDrawable.setLevel(2);
                } else if (status == DownloadEntry.FINISHED) {
                    levelListDrawable.setLevel(1);
                } else {
                    levelListDrawable.setLevel(0);
                }

                // For example, a RUNNING item with total length 1000 and current length 250 shows
                // a bar filled to a quarter. Failed and finished items leave the bar hidden.
                if (status == DownloadEntry.IDLE || status == DownloadEntry.RUNNING
                        || status == DownloadEntry.PAUSE || status == DownloadEntry.CANCEL) {
                    holder.mProgressBar.setMax(item.getTotalLength());
                    holder.mProgressBar.setProgress(item.getCurrentLength());
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                }
                // A new listener is set on every bind so it captures this call's item. This
                // replaces the listener the recycled row carried for its previous item.
                holder.mDownloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.downloadAudioCallback(item);
                        }
                    }
                });

                // The divider was made visible above and is hidden only for the first item. A row
                // reused from the top therefore gets its divider back at other positions.
                if (item.isFirst()) {
                    holder.mDivider.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches the six child views found at inflation so that later binds skip findViewById.
     */
    private static class ViewHolder {
        private TextView mTitleText;
        private TextView mNumText;
        private TextView mDurationText;
        private View mDivider;
        private ImageView mDownloadIcon;
        private ProgressBar mProgressBar;

        public ViewHolder(TextView mTitleText, TextView mNumText, TextView mDurationText, View mDivider, ImageView mDownloadIcon, ProgressBar mProgressBar) {
            this.mTitleText = mTitleText;
            this.mNumText = mNumText;
            this.mDurationText = mDurationText;
            this.mDivider = mDivider;
            this.mDownloadIcon = mDownloadIcon;
            this.mProgressBar = mProgressBar;
        }
    }
}
