package com.evrovan.medicinelib.download;

/**
 * Settings of the downloads.
 */
public class DownloadConfig {

    public static final int DEFAULTCONNECTTIMEOUT = 15000;
}
