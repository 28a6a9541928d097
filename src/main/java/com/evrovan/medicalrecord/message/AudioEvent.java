/*
 * Pairs an audio album profile with an int position, both fixed by the constructor and returned
 * unchanged by the getters, with no check on either value.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.AudioAlbumProfile;

public class AudioEvent {
    private AudioAlbumProfile audioAlbumProfile;
    private int position;

    public AudioEvent(AudioAlbumProfile audioAlbumProfile, int position) {
        this.audioAlbumProfile = audioAlbumProfile;
        this.position = position;
    }

    public AudioAlbumProfile getAudioAlbumProfile() {
        return audioAlbumProfile;
    }

    public int getPosition() {
        return position;
    }
}
