package com.evrovan.medicinelib.callback;

/**
 * A parsed server reply: data is the reply's JsonObject.
 */
public interface ResponseCallBack {

    void onSuccess(Object data, String url, int requestCode);

    void onFailure(Throwable error, String url, int requestCode);
}
