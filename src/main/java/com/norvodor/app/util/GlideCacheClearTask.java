package com.norvodor.app.util;

import android.content.Context;

import com.bumptech.glide.Glide;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * Clears Glide caches, the disk cache on a background thread. Any exception there is swallowed, so
 * a failure leaves the cache as it was without any report.
 */
public class GlideCacheClearTask extends AsyncTask {

    private final Context context;

    public GlideCacheClearTask(Context context) {
        this.context = context;
    }

    /**
     * Clears the memory cache here, on the main thread as Glide asks, and the disk cache in the
     * background.
     */
    public void clear() {
        Glide.get(context).clearMemory();
        execute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Glide.get(context).clearDiskCache();
        } catch (Exception ignored) {
        }
        return null;
    }
}
