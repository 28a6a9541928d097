package com.evrovan.udp.httprequest.core;

/**
 * The answer of a tag request: the tags' text on success, or the reason it failed.
 */
public interface HttpRequestCallback {

    void onSuccess(String result);

    void onFailure(String reason);
}
