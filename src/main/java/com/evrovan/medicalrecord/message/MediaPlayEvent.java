/*
 * Describes a playback state change: an int type, for which the class defines five codes 0 to 4
 * (normal, start, pause, init, complete), and the audio item concerned.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.PlayAudioItem;

public class MediaPlayEvent {
    public static final int NORMAL_PLAY_TYPE = 0;
    public static final int START_PLAY_TYPE = 1;
    public static final int PAUSE_PLAY_TYPE = 2;
    public static final int INIT_PLAY_TYPE = 3;
    public static final int COMPLETE_PLAY_TYPE = 4;
    private int type;
    private PlayAudioItem audioItem;

    /**
     * The type is stored as given; values outside the five codes are not rejected.
     */
    public MediaPlayEvent(int type, PlayAudioItem item) {
        this.type = type;
        this.audioItem = item;
    }

    public int getType() {
        return type;
    }

    public PlayAudioItem getAudioItem() {
        return audioItem;
    }
}
