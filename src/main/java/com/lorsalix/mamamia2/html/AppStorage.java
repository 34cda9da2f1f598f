package com.lorsalix.mamamia2.html;

import android.content.Context;

/**
 * Local storage for HTML content, made by AppMain.initialize(). Nothing uses it yet, so it holds
 * nothing.
 */
public class AppStorage {

    /**
     * Cache limits of the storage; the defaults are used.
     */
    public static class CacheSettings {
    }

    public AppStorage(Context context) {
    }

    public void setCacheSettings(CacheSettings cacheSettings) {
    }

    public void release() {
    }
}
