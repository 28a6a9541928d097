/*
 * Sends an HTTP HEAD request to an entry's URL and reports either the content length or a failure
 * to a listener. Creating a task registers it in ConnectManager under the entry id, which cancels
 * any earlier task with that id. connect checks the cancel flag before and after the request.
 * Every exit past the null-entry check removes only this same task from the manager.
 */
package com.evrovan.medicinelib.download;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * httpHead のリクエストを処理する
 *
 *
 */
public class ConnectTask {

    private DownloadEntry entry;

    /**
     * Volatile so that a cancel from another thread, such as a newer task's registration, is seen
     * by the thread running connect.
     */
    private volatile boolean isCancel;

    private ConnectListener listener;

    public ConnectTask(DownloadEntry entry,ConnectListener listener){
        this.entry = entry;
        this.listener = listener;
        isCancel = false;
        if(this.entry != null){
            ConnectManager.addTask(entry.getId(),this);
        }
    }

    /**
     * HEAD リクエストで接続し、結果をリスナーに通知する
     * 　　　　読み込みの時間制限は10秒
     * 　　　　同じ id の task が追加された場合、前の task はキャンセルされる
     */
    public void connect(){
        if(entry == null) {
            return;
        }
        if(isCancel){
            ConnectManager.comPareAndRemoveTask(entry.getId(),this);
            return;
        }
        HttpURLConnection conn = null;
        try{
            URL url = new URL(entry.getDataUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DownloadConfig.DEFAULTCONNECTTIMEOUT);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("HEAD");
            conn.connect();
            int responseCode = conn.getResponseCode();
            // A cancel that arrived during the blocking request suppresses both listener
            // callbacks, while finally still deregisters the task.
            if (isCancel) {
                ConnectManager.comPareAndRemoveTask(entry.getId(),this);
                return;
            }
            if(responseCode == 200) {
                // getContentLength returns -1 when the header is absent, and that value is passed
                // on unchanged.
                int contentLength = conn.getContentLength();
                listener.onConnectSuccess(entry,contentLength);
            }else {
                listener.onConnectFailed(entry);
            }
        }catch (Throwable e){
            listener.onConnectFailed(entry);
        }finally {
            ConnectManager.comPareAndRemoveTask(entry.getId(),this);
            if(conn != null){
                conn.disconnect();
            }
        }
    }

    public void cancel(){

        isCancel = true;
    }

    public DownloadEntry getEntry() {
        return entry;
    }
}
