/*
 * Carries all locally downloaded albums as one list, kept by reference without copying, so later
 * changes by the sender show through.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioAlbumProfile;

import java.util.ArrayList;

// 本地全部下载专辑的查询结果
public class LocalAlbumsQueryEvent {
    private ArrayList<AudioAlbumProfile> profiles;

    public LocalAlbumsQueryEvent(ArrayList<AudioAlbumProfile> profiles) {
        this.profiles = profiles;
    }

    public ArrayList<AudioAlbumProfile> getProfiles() {
        return profiles;
    }
}
