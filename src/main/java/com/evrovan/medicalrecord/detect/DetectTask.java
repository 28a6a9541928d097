/*
 * Wraps Detect.detect in an AsyncTask: the page is fetched in doInBackground and the outcome goes
 * to the listeners in onPostExecute.
 */
package com.evrovan.medicalrecord.detect;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Runs Detect off the main thread and reports to the listeners on it.
 */
public class DetectTask extends AsyncTask<Void, Void, List<ResultData>> {

    private final Resource resource;
    private final Detect.Listeners listeners;
    private Throwable error;

    public DetectTask(Context context, Resource resource, Detect.Listeners listeners) {
        this.resource = resource;
        this.listeners = listeners;
    }

    @Override
    protected List<ResultData> doInBackground(Void... params) {
        try {
            return Detect.detect(resource);
        } catch (Throwable e) {
            // detect either returns a non-empty list or throws, so a null result always means this
            // field was set before onPostExecute reads it.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ResultData> result) {
        // With no listeners, the result is dropped.
        if (listeners == null) {
            return;
        }
        if (result != null) {
            listeners.onSuccess(result);
        } else {
            listeners.onError(error.getMessage(), error);
        }
    }
}
