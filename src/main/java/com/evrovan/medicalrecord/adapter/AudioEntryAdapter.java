/*
 * Binds a list of AudioAlbumProfile to rows that show the album image, name, summary and total
 * count. The list is held by reference, so changes its owner makes appear after
 * notifyDataSetChanged. A null list counts as empty.
 */
package com.evrovan.medicalrecord.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;

import java.util.ArrayList;

/**
 * Album rows: image, name, summary and the album's number.
 */
public class AudioEntryAdapter extends android.widget.BaseAdapter {

    private ArrayList<AudioAlbumProfile> profiles;

    public AudioEntryAdapter(ArrayList<AudioAlbumProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public int getCount() {
        return profiles == null ? 0 : profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with the application context; the cropping image callback is set once, when
            // a row is new, and stays with the row on reuse.
            convertView = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.audio_entry_item, parent, false);
            ((NetWorkImageView) convertView.findViewById(R.id.audio_img)).setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
        }
        AudioAlbumProfile profile = profiles.get(position);
        NetWorkImageView mImageView = (NetWorkImageView) convertView.findViewById(R.id.audio_img);
        // cancel runs first and the placeholder is set, so a recycled row starts clean. A url is
        // set only when the profile has a non-empty one; otherwise the placeholder stays.
        mImageView.cancel();
        mImageView.setImageResource(R.drawable.audio_default);
        if (profile.getImgUrl() != null && !"".equals(profile.getImgUrl())) {
            mImageView.setUrl(profile.getImgUrl());
        }
        ((TextView) convertView.findViewById(R.id.album_title)).setText(profile.getName());
        ((TextView) convertView.findViewById(R.id.album_book_summary)).setText(profile.getSummary());
        ((TextView) convertView.findViewById(R.id.album_num)).setText(String.valueOf(profile.getTotalNum()));
        return convertView;
    }
}
