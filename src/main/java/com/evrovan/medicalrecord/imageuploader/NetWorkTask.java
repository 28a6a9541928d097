package com.evrovan.medicalrecord.imageuploader;

import com.evrovan.medicinelib.async.AsyncNetWorkTask;

/**
 * The synchronous request of the background uploaders: execute() returns the reply's bytes, or
 * null when the request failed.
 */
public class NetWorkTask {

    private final String url;
    private final int method;
    private byte[] postData;

    public NetWorkTask(String url) {
        this(url, AsyncNetWorkTask.GET, false);
    }

    public NetWorkTask(String url, int method, boolean cache) {
        this.url = url;
        this.method = method;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public byte[] execute() {
        try {
            return AsyncNetWorkTask.request(url, method, postData);
        } catch (Throwable t) {
            return null;
        }
    }
}
