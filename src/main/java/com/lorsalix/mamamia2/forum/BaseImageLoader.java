/*
 * Keeps the shared state of an image loader behind separate locks: the token each view last asked
 * for, the fetch task each view started, and a cache of soft references to bitmaps. Subclasses
 * fill these maps through the protected accessors and override load. init must run before clear
 * will do anything. clear then empties all three maps, recycles cached bitmaps and cancels every
 * fetch id recorded in pendingIds.
 */
package com.lorsalix.mamamia2.forum;

import android.graphics.Bitmap;
import android.view.View;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.view.ActivityStack;

import java.lang.ref.SoftReference;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BaseImageLoader
{
    public static class LoaderHandle
    {

    }

    //---------------------------------------------------------------------------------------------------------------
    public interface LoadCallback
    {
        /**
         * success tells whether an image was obtained; every call in ImageLoader passes null as
         * object.
         */
        void onResult(boolean success, Object object);
    }

    //---------------------------------------------------------------------------------------------------------------
    protected ReentrantLock             sharedLock              = new ReentrantLock();
    /**
     * Ids of fetch tasks still in flight, guarded by sharedLock rather than by a lock of its own;
     * subclasses add and remove ids, and clear cancels whatever is left.
     */
    protected TreeSet<Long>             pendingIds              = new TreeSet<>();

    private LoaderHandle                dispatcher;
    private boolean                     initialized             = false;

    protected ActivityStack.DispatchHandler host;

    /**
     * Each map has its own lock, so a cache lookup never waits on a view-tag update; each accessor
     * holds only the lock of the map it touches.
     */
    private ReentrantLock               viewTagLock             = new ReentrantLock();
    /**
     * Keyed by a view's hashCode; the value is the token of the latest load for that view,
     * compared by identity to tell a reused view from the same request.
     */
    private TreeMap<Integer,Object>     viewTags                = new TreeMap<>();

    private ReentrantLock               requestIdLock           = new ReentrantLock();
    /**
     * View hashCode to the id of the fetch task last started for that view, so a later load with
     * another token can cancel it.
     */
    private TreeMap<Integer,Long>       requestIds              = new TreeMap<>();

    private ReentrantLock               bitmapLock              = new ReentrantLock();
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure, so callers
     * must expect get() to return null. TreeMap needs mutually comparable keys, so mixing key
     * types throws ClassCastException.
     */
    private TreeMap<Comparable, SoftReference<Object>> bitmapCache     = new TreeMap<>();


    //---------------------------------------------------------------------------------------------------------------
    protected void putViewTag(int key, Object tag) {
        try {
            viewTagLock.lock();
            viewTags.put(key, tag);
        } finally {
            viewTagLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected Object getViewTag(int key) {
        try {
            viewTagLock.lock();
            return viewTags.get(key);
        } finally {
            viewTagLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected void putRequestId(int key, long requestId) {
        try {
            requestIdLock.lock();
            requestIds.put(key, requestId);
        } finally {
            requestIdLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected Long getRequestId(int key) {
        try {
            requestIdLock.lock();
            return requestIds.get(key);
        } finally {
            requestIdLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected void putBitmap(Comparable key, SoftReference<Object> bitmap) {
        try {
            bitmapLock.lock();
            bitmapCache.put(key, bitmap);
        } finally {
            bitmapLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected SoftReference<Object> getBitmap(Comparable key) {
        try {
            bitmapLock.lock();
            return bitmapCache.get(key);
        } finally {
            bitmapLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    protected SoftReference<Object> removeBitmap(Comparable key) {
        try {
            bitmapLock.lock();
            // Returns the reference that was stored, or null when the key was absent.
            return bitmapCache.remove(key);
        } finally {
            bitmapLock.unlock();
        }
    }


    //---------------------------------------------------------------------------------------------------------------
    public BaseImageLoader(ActivityStack.DispatchHandler _host)
    {
        host                = _host;
    }

    //---------------------------------------------------------------------------------------------------------------
    public long load(Object token, View[] views, Object... args)
    {
        // -2 means no request was started; ImageLoader returns the same value in that case.
        return -2;
    }

    //---------------------------------------------------------------------------------------------------------------
    public void cancel(long requestId)
    {
        // The id goes straight to ForumApi, so it must be a fetch task id such as those in
        // requestIds, not a queued request id.
        ForumApi.cancelTask(requestId);
    }

    //---------------------------------------------------------------------------------------------------------------
    public boolean init(LoaderHandle dispatcher)
    {
        this.dispatcher     = dispatcher;

        // clear refuses to run until this flag is set.
        initialized         = true;
        return initialized;
    }

    //---------------------------------------------------------------------------------------------------------------
    public boolean clear()
    {
        // Before init, or after a previous clear, nothing is touched and false is returned.
        if(!initialized)
            return false;

        // Clear view Tag
        try {
            viewTagLock.lock();
            viewTags.clear();
        } finally {
            viewTagLock.unlock();
        }

        // Clear request id
        try {
            requestIdLock.lock();
            requestIds.clear();
        } finally {
            requestIdLock.unlock();
        }

        // Clear bitmap cache
        try {
            bitmapLock.lock();
            // Cached bitmaps are recycled rather than only dropped, so their pixel memory is freed
            // at once; a view still showing one must not be drawn afterwards.
            for(SoftReference<Object> sfRef : bitmapCache.values()) {
                if (sfRef != null && sfRef.get() != null) {
                    if (sfRef.get() instanceof Bitmap) {
                        Bitmap bmp = (Bitmap) sfRef.get();
                        // get() is called again here, and the referent can be collected between
                        // calls, so it is checked once more after the cast.
                        if(bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }
                    sfRef.clear();
                }
            }
            bitmapCache.clear();
        } finally {
            bitmapLock.unlock();
        }

        // Hands pendingIds and sharedLock to AppHelper.snapshotLockedIds and cancels the resulting
        // fetch ids. Clearing initialized afterwards makes a second clear return false until init
        // runs again.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(sharedLock, pendingIds));
        initialized = false;
        return true;
    }

}
