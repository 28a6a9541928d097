package com.evrovan.medicinelib.download;

/**
 * The answer of a ConnectTask: the entry's length, or a failed connection.
 */
public interface ConnectListener {

    void onConnectSuccess(DownloadEntry entry, int contentLength);

    void onConnectFailed(DownloadEntry entry);
}
