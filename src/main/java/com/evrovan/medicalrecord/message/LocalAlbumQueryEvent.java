/*
 * Carries the result of one local album lookup; subscribers must be ready for a null profile.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioAlbumProfile;

// 本地专辑查询结果，未下载过该专辑时profile为null
public class LocalAlbumQueryEvent {
    private AudioAlbumProfile profile;

    public LocalAlbumQueryEvent(AudioAlbumProfile profile) {
        this.profile = profile;
    }

    public AudioAlbumProfile getProfile() {
        return profile;
    }
}
