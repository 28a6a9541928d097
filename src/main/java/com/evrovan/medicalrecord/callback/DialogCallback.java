package com.evrovan.medicalrecord.callback;

/**
 * A dialog's answer: the request code it was opened with, and what it returns.
 */
public interface DialogCallback {

    void dialogCallback(int requestCode, Object o);
}
