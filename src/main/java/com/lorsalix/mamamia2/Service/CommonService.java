/*
 * Static helpers post toasts and UI tasks to a handler on the main looper, so callers on any
 * thread reach the UI thread. The binder only hands back this service instance. The static toast
 * field is read and replaced only inside posted runnables, so only the main thread touches it.
 */
package com.lorsalix.mamamia2.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppMain;

/**
 * Local service bound by AppMain. Its static helpers (toasts, UI tasks) need no bound instance:
 * they run on the main looper and can be called from any thread.
 */
public class CommonService extends Service {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The toast shown last, kept so that the next one can cancel it.
     */
    private static Toast toast = null;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public CommonService getService() {
            return CommonService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static void showToast(final int resId) {
        // The string is resolved on the calling thread. Only the showing is posted.
        showText(AppMain.getInstance().getString(resId));
    }

    public static boolean showMessage(int resId) {
        showToast(resId);
        return true;
    }

    public static boolean showMessage(String msg) {
        showText(msg);
        return true;
    }

    /**
     * Tasks run in the order they were posted, after any work already queued on the main looper.
     */
    public static void post(final AppConfig.UiTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /**
     * A new toast replaces the one still showing.
     */
    private static void showText(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(AppMain.getInstance(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
