/*
 * Configures Glide: a disk LRU cache in the app cache directory capped at 1024 * 1024 * 10 =
 * 10,485,760 bytes. GlideUrl loads use an OkHttp client built by the application with an
 * ImageInterceptor.
 */
package com.norvodor.app.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.rest.interceptor.ImageInterceptor;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.InputStream;

public class MyGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder handler) {

        File cacheDir = context.getCacheDir();
        handler.setDiskCache(new DiskLruCacheFactory(cacheDir.getAbsolutePath(), 1024 * 1024 * 10));
    }

    @Override
    public void registerComponents(Context context, Glide glideRegistry) {

        // Registering this factory sends every GlideUrl image request through that client and its
        // interceptor.
        OkHttpClient okHttpClient = NMApplication.getInstance().createHttpClientBuilder(new ImageInterceptor()).build();
        glideRegistry.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }


}
