package com.evrovan.medicalrecord.callback;

/**
 * The end of a share.
 */
public interface ShareCallback {

    void shareCallback(boolean success);
}
