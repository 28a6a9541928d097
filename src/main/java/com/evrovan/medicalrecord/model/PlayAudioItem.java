/*
 * Holds one audio track's id, source URI, progress, duration and playback state. playStatus takes
 * one of the UNREADY to STOP codes, and the is* methods test it. itemType takes TOOLAUDIO or
 * MRAUDIO. The constructor does not set playStatus, so each new item starts UNREADY until
 * setPlayStatus is called.
 */
package com.evrovan.medicalrecord.model;

public class PlayAudioItem {

    private String audioId;
    private String dataUri;
    private int currentProgress;
    private int duration;
    private String imgUrl;
    /**
     * The only constructor always overwrites this -1.
     */
    private int itemType = -1;
    private int playStatus = UNREADY;

    public final static int UNREADY = 0;
    public final static int INIT = 1;
    public final static int PLAY = 2;
    public final static int PAUSE = 3;
    public final static int STOP = 4;

    public final static int TOOLAUDIO = 0;
    public final static int MRAUDIO = 1;

    public String getAudioId() {
        return audioId;
    }

    public String getDataUri() {
        return dataUri == null ? "" : dataUri;
    }

    public PlayAudioItem(String audioId, String dataUri, int currentProgress, int duration, int itemType) {
        this.audioId = audioId;
        this.dataUri = dataUri;
        this.currentProgress = currentProgress;
        this.duration = duration;
        this.itemType = itemType;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public int getDuration() {
        return duration;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl == null ? "" : imgUrl;
    }

    public boolean isPlay() {
        return playStatus == PLAY;
    }

    /**
     * True for INIT as well as PLAY, whereas isPlay accepts only PLAY.
     */
    public boolean isNormalPlay(){
        return playStatus == PLAY || playStatus == INIT;
    }

    public boolean isUnready() {
        return playStatus == UNREADY;
    }

    public boolean isInit() {
        return playStatus == INIT;
    }

    public boolean isPausing() {
        return playStatus == PAUSE;
    }

    public boolean isStop() {
        return playStatus == STOP;
    }

    /**
     * Stores any int without checking it. A value outside the five codes makes every is* check
     * return false.
     */
    public void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
    }

    public int getPlayStatus() {
        return this.playStatus;
    }

    public int getItemType() {
        return itemType;
    }
}
