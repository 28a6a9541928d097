/*
 * Runs HTTP requests on a shared thread pool and hands the result back on the main thread. execute
 * gives request() to the pool. request opens the connection, writes any POST body and reads the
 * whole body of a 200 reply; any failure is caught as a Throwable. The outcome is posted to a
 * main-looper Handler, which calls onSuccess or onFailure with the url and request code unless
 * setStopped(true) came first.
 */
package com.evrovan.medicinelib.async;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request off the main thread (method 0 GET, 1 POST with setPostData). The callback runs on
 * the main thread with the request code, unless the task was stopped first.
 */
public class AsyncNetWorkTask {

    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Shared by every task: at most four requests run at once, and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    private final Callback callback;
    private final String url;
    private final int method;
    private final int requestCode;
    private byte[] postData;
    /**
     * volatile so a setStopped from any thread is seen by the check on the main thread.
     */
    private volatile boolean stopped = false;

    public interface Callback {
        void onSuccess(byte[] data, String url, int requestCode);

        void onFailure(Throwable error, String url, int requestCode);
    }

    public AsyncNetWorkTask(Callback callback, String url) {
        this(callback, url, false, GET, 0);
    }

    public AsyncNetWorkTask(Callback callback, String url, boolean cache, int method) {
        this(callback, url, cache, method, 0);
    }

    public AsyncNetWorkTask(Callback callback, String url, boolean cache, int method, int requestCode) {
        this.callback = callback;
        this.url = url;
        this.method = method;
        this.requestCode = requestCode;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void execute() {
        // Built here, on the main looper, so the result always goes to the main thread whatever
        // thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                Throwable error = null;
                try {
                    data = request(url, method, postData);
                } catch (Throwable t) {
                    error = t;
                }
                final byte[] result = data;
                final Throwable failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping is checked only when the result is handed back: the request
                        // still runs to the end, and only the callback is skipped.
                        if (stopped || callback == null) {
                            return;
                        }
                        if (failure == null) {
                            callback.onSuccess(result, url, requestCode);
                        } else {
                            callback.onFailure(failure, url, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the request and returns the body of a 200 reply; anything else throws.
     */
    public static byte[] request(String url, int method, byte[] postData) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any method other than POST keeps the connection's default, GET.
            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (postData != null) {
                    out.write(postData);
                }
                out.close();
            }
            int status = conn.getResponseCode();
            // Only status 200 counts as success; a 201 or 204, for example, throws with the status
            // and url in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Disconnects in every case, after a success or a thrown error.
            conn.disconnect();
        }
    }
}
