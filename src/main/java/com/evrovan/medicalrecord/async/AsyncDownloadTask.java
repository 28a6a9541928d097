/*
 * Downloads a file over HTTP GET on a background thread into a fixed app-update.apk path in
 * external storage. Back on the UI thread, it then opens that file with a package-archive view
 * intent. doInBackground returns Boolean.TRUE only after a 200 response body has been fully
 * written. Any other status, a malformed URL or an I/O error yields null, and onPostExecute then
 * does nothing. Bytes pass through a 512 KB array into a 576 KB buffered file stream.
 */
package com.evrovan.medicalrecord.async;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.evrovan.medicalrecord.util.AppUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloadTask extends AsyncTask<Object, Object, Object> {

    private Context mContext;
    private String downloadUrl;

    private static String TYPEDIR = "download";
    private static String FILENAME = "app-update.apk";

    /**
     * Resolved once when the class loads and shared by every task. A null path disables both the
     * download and the install step.
     */
    private static File downloadFile = AppUtil.getExtenalFilePath("medical_record", TYPEDIR, FILENAME);

    public AsyncDownloadTask(Context context, String url) {
        mContext = context;
        downloadUrl = url;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Boolean.TRUE.equals also rejects the null result of a failed or skipped download.
        if (downloadFile != null && Boolean.TRUE.equals(o)) {
            Intent intent = new Intent();
            // NEW_TASK lets the install screen be started from mContext even when it is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    @Override
    protected Object doInBackground(Object... objects) {
        if (downloadFile != null) {
            if (downloadUrl != null) {
                URL url;
                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                BufferedOutputStream outputStream = null;
                int bufferSize = INBUFFERLENGTH;
                byte[] byts = new byte[bufferSize];
                try {
                    url = new URL(downloadUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(false);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestMethod("GET");
                    // The connection attempt is limited to 5 s and each read stall to 60 s. A
                    // timeout surfaces as an IOException and a null result.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(60000);
                    urlConnection.connect();
                    int code = urlConnection.getResponseCode();
                    // Counts the bytes gathered in byts since the last write to the file.
                    int offset = 0;
                    if (code == HttpURLConnection.HTTP_OK) {
                        inputStream = urlConnection.getInputStream();
                        outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile), OUTUFFERLENGTH);
                        int readLength;
                        // fill the buffer and write it out once it is nearly full
                        while ((readLength = inputStream.read(
                                byts, offset, bufferSize - offset)) != -1) {
                            offset += readLength;
                            // Each read asks only for the space left in the array, and the array
                            // is written out once fewer than 1024 bytes remain. With 524288 bytes
                            // the write happens at offset 523264 or more, so before every read at
                            // least 1025 bytes are free and the requested length is never zero.
                            if (offset >= bufferSize - 1024) {
                                outputStream.write(byts, 0, offset);
                                outputStream.flush();
                                offset = 0;
                            }
                        }
                        // Writes the partial chunk left when the stream ends before the threshold
                        // is reached.
                        if (offset > 0) {
                            outputStream.write(byts, 0, offset);
                        }
                        outputStream.flush();
                        inputStream.close();
                        outputStream.close();
                        // Nulling the closed streams stops the finally block from closing them a
                        // second time.
                        outputStream = null;
                        inputStream = null;
                        return Boolean.TRUE;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try { inputStream.close(); } catch (IOException ignored) { }
                    }
                    if (outputStream != null) {
                        try { outputStream.close(); } catch (IOException ignored) { }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }
        // Reached for a non-200 status, a caught exception, a null URL or a null target file.
        return null;
    }

    /**
     * 524288 bytes. This size sets the read array and, minus 1024, the point at which the array is
     * written out.
     */
    private static final int INBUFFERLENGTH = 1024 * 512;
    private static final int OUTUFFERLENGTH = 576 * 1024;
}
