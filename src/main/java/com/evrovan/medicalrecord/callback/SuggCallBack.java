package com.evrovan.medicalrecord.callback;

/**
 * What a search box with suggestions tells its screen.
 */
public interface SuggCallBack {

    void onShow();

    void onQuit();

    void onPostSuggQuery(String query);

    boolean onCheckNeedView();
}
