package com.evrovan.medicalrecord.detect;

import java.util.List;

/**
 * The playable video urls found in one page, in page order.
 */
public class ResultData {

    private final List<String> videos;

    public ResultData(List<String> videos) {
        this.videos = videos;
    }

    public List<String> getVideos() {
        return videos;
    }
}
