package com.lorsalix.mamamia2.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.ThemeUtils;

/**
 * Root of every activity: the UI handler, the context handed to fragments, UI tasks posted from
 * any thread and the toolbar set as the action bar.
 */
public class AppActivity extends AppCompatActivity {

    /**
     * Handed to fragments as their context (BaseFragment).
     */
    protected Context activityContext = this;

    /**
     * Handler of the main looper, so tasks posted from network callbacks run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * What the busy indicator attaches to, as getActivity() does in the fragments.
     */
    protected Activity anchorView = this;

    /**
     * Posted delayed by ThemeUtils.scheduleTimeout while a load runs; shows the busy state when the
     * load takes too long. ThemeUtils.cancelTimeout removes it again.
     */
    protected Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            ThemeUtils.showLoading(handler, anchorView);
        }
    };

    /**
     * Runs the task on the UI thread; callable from any thread.
     */
    public void post(final AppConfig.UiTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    public void runOnUi(AppConfig.UiTask task) {
        post(task);
    }

    public void runUiTask(AppConfig.UiTask task) {
        post(task);
    }

    public void runOnUiTask(AppConfig.UiTask task) {
        post(task);
    }

    public void postUiTask(AppConfig.UiTask task) {
        post(task);
    }

    /**
     * Callers have already cleared the title and set their own navigation icon and click
     * afterwards.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    protected void initToolbar(Toolbar toolbar) {
        setupToolbar(toolbar);
    }

    public static abstract class UiTask extends AppConfig.UiTask {
    }
}
