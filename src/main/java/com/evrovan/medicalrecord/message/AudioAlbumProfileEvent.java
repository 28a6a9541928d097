/*
 * Carries one album profile loaded from the network; the reference passes through unchanged and
 * may be null.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioAlbumProfile;

// 专辑简介（网络）载入完成事件
public class AudioAlbumProfileEvent {
    private AudioAlbumProfile profile;

    public AudioAlbumProfileEvent(AudioAlbumProfile profile) {
        this.profile = profile;
    }

    public AudioAlbumProfile getProfile() {
        return profile;
    }
}
