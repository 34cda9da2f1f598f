/*
 * Orders the hooks of one load around a single volatile cancelled flag. The four pre hooks run in
 * declaration order inside execute. The three work hooks then run in order on the AsyncTask thread
 * pool, each one only while the flag is still clear. All hooks are empty here; every cancel method
 * sets the same flag and every is-cancelled method reads it.
 */
package com.lorsalix.mamamia2.forum;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.ActivityStack;

/**
 * One page load of a list screen. execute runs the pre hooks on the caller's (UI) thread and the
 * work hooks afterwards on a background thread. Subclasses override one hook of each kind and
 * post their own result hook; the base never calls it.
 */
public class AsyncLoadTask<T>
{
    /**
     * Bound to the main looper, so a subclass can post its result hooks to the UI thread from a
     * work hook.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written by the cancel hooks on the UI thread and read on the pool thread, hence volatile.
     * Once set it is never cleared, so a cancelled task stays cancelled.
     */
    private volatile boolean cancelled = false;

    private Activity loadingAnchor;
    private View stateView;

    //---------------------------------------------------------------------------------------------------------------
    public void execute(final Object... params)
    {
        onPreExecute();
        onStart();
        onPrepare();
        onDismiss2();

        // The flag is read before each work hook. A cancel during a hook does not interrupt it; it
        // only keeps the following hooks from starting.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                doInBackground(params);
                if (cancelled)
                    return;
                load(params);
                if (cancelled)
                    return;
                fetchInBackground(params);
            }
        });
    }

    //---------------------------------------------------------------------------------------------------------------
    // Pre hooks (UI thread, inside execute)
    protected void onPreExecute() {
    }

    protected void onStart() {
    }

    protected void onPrepare() {
    }

    protected void onDismiss2() {
    }

    //---------------------------------------------------------------------------------------------------------------
    // Work hooks (background thread, after execute returned)
    protected void doInBackground(Object... params) {
    }

    protected void load(Object... params) {
    }

    protected void fetchInBackground(Object... params) {
    }

    //---------------------------------------------------------------------------------------------------------------
    // Result hooks, posted by the subclasses themselves
    protected void onPostExecute() {
    }

    protected void onFinished() {
    }

    protected void onLoaded() {
    }

    protected void publishResult() {
    }

    protected void onFinish() {
    }

    //---------------------------------------------------------------------------------------------------------------
    // Cancel hooks
    protected void cancel() {
        cancelled = true;
    }

    protected void onCancelled() {
        cancelled = true;
    }

    protected void onCancel() {
        cancelled = true;
    }

    protected void release() {
        cancelled = true;
    }

    protected void cancelRequest() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCanceled() {
        return isCancelled();
    }

    public boolean isTaskCancelled() {
        return isCancelled();
    }

    //---------------------------------------------------------------------------------------------------------------
    /**
     * The activity the busy indicator of this load attaches to: the one in front when the load
     * started (UI thread).
     */
    protected Activity getLoadingAnchor() {
        // The activity is taken on the first call and kept, so later calls return it even after
        // another activity has come to the front.
        if (loadingAnchor == null)
            loadingAnchor = ActivityStack.peek();
        return loadingAnchor;
    }

    /**
     * View shown while a first page loads and hidden afterwards. The owner draws the loading state
     * in its own container, so this one takes no room on screen.
     */
    protected View getStateView() {
        // Made with the application context on the first call and kept for the life of the task.
        if (stateView == null)
            stateView = new View(AppMain.getInstance());
        return stateView;
    }
}
