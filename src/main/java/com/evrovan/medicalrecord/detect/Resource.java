package com.evrovan.medicalrecord.detect;

/**
 * A page to look for video in, and the page it was linked from ("" for none).
 */
public class Resource {

    private final String url;
    private final String referer;

    public Resource(String url, String referer) {
        this.url = url;
        this.referer = referer;
    }

    public String getUrl() {
        return url;
    }

    public String getReferer() {
        return referer;
    }
}
