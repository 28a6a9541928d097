package com.evrovan.medicalrecord.adapter;

import com.evrovan.medicalrecord.model.VideoEntryItem;

import java.util.ArrayList;

/**
 * Watched videos, shown as the episode rows of an album.
 */
public class VideoEntryAdapter extends VideoAlbumDetailAdapter {

    public VideoEntryAdapter(ArrayList<VideoEntryItem> items) {
        super(items);
    }
}
