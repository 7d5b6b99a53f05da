package com.norvodor.app.util;

import android.content.Context;

import com.bumptech.glide.Glide;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

/**
 * Clears Glide caches on a background thread. Any exception is swallowed, so a failure leaves the
 * cache as it was without any report.
 */
public class GlideCacheClearTask extends AsyncTask {

    private final Context context;

    public GlideCacheClearTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Glide.get(context).clearDiskCache();
            Glide.get(context).clearMemory();
        } catch (Exception ignored) {
        }
        return null;
    }
}
