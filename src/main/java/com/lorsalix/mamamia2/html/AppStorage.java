package com.lorsalix.mamamia2.html;

import android.content.Context;

/**
 * Local storage for HTML content, made by AppMain.initialize(). Nothing reads it yet; it keeps its
 * context and cache settings until release().
 */
public class AppStorage {

    /**
     * Cache limits of the storage; the defaults are used.
     */
    public static class CacheSettings {
    }

    private Context context;
    private CacheSettings cacheSettings = new CacheSettings();

    public AppStorage(Context context) {
        this.context = context;
    }

    public void setCacheSettings(CacheSettings cacheSettings) {
        this.cacheSettings = cacheSettings;
    }

    public void release() {
        context = null;
        cacheSettings = null;
    }
}
