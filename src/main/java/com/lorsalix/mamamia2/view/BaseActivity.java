/*
 * Base activity that sets the theme, status bar colors and transition animations, and registers
 * itself with ActivityStack for its lifetime. Subclasses pass their class name to the constructor.
 * They call setContentView after super.onCreate, and each overload reapplies a theme and then
 * recolors the status bar. The post method queues UiTask objects on a per-activity
 * DispatchHandler, which is created with the activity and so uses the looper of the thread that
 * builds it.
 */
package com.lorsalix.mamamia2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.util.Settings;

public class BaseActivity extends AppActivity {

    private String className;
    private ActivityStack.DispatchHandler dispatchHandler = new ActivityStack.DispatchHandler();
    protected Context context = this;

    public BaseActivity(String className) {
        // Keeps only the simple name, so "a.b.WelcomeAct" becomes "WelcomeAct"; a name with no dot
        // is used whole.
        int s = className.lastIndexOf('.');

        if(s != -1)
            this.className = className.substring(s+1);
        else
            this.className = className;
    }

    public void post(AppConfig.UiTask task) {
        // Message.obtain reuses pooled messages; DispatchHandler unwraps obj and runs it as a
        // UiTask.
        Message msg = Message.obtain();
        msg.obj = task;
        dispatchHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        super.onCreate(savedInstanceState);

        // The stored mode, defaulting to 2, is mapped to a style through themeForMode before
        // ActivityStack records it.
        int theme = Settings.getInstance().getInt("UI.CurrentTheme", 2);
        setTheme(AppConfig.themeForMode(theme));
        ActivityStack.init(className, this, theme);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.unregister(this);
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void setContentView(View view) {
        // The theme must be set before inflation so inflated views resolve its attributes, and the
        // status bar is colored afterwards because its colors are read from that theme.
        setTheme(Settings.getInstance().getInt("themeId", R.style.AppTheme_Light));
        super.setContentView(view);
        applyDefaultStatusBar();
    }

    @Override
    public void setContentView(int resId) {
        setTheme(Settings.getInstance().getInt("themeId", R.style.AppTheme_Light));
        super.setContentView(resId);
        applyDefaultStatusBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setTheme(Settings.getInstance().getInt("themeId", R.style.AppTheme_Light));
        super.setContentView(view, params);
        applyDefaultStatusBar();
    }

    protected void applyDefaultStatusBar() {
        setStatusBarColors(this, R.attr.cr_text_light, R.attr.cr_toolbar_dark);
    }

    // colors the status bar per API level; below Lollipop a colored view is inserted into the app bar
    protected  void setStatusBarColors(Activity activity, int lightSbc, int darkSbc) {
        // The Lollipop-and-later branches clear translucent status and draw system bar
        // backgrounds, which setStatusBarColor needs.
        Window window = activity.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            View view = window.getDecorView();
            int uiFlags = view.getSystemUiVisibility();
            int theme = Settings.getInstance().getInt("themeId", -1);

            // With the light theme the light-status-bar flag turns status icons dark; any other
            // themeId, including the -1 default, clears it.
            if (theme == R.style.AppTheme_Light)
                uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            view.setSystemUiVisibility(uiFlags);

            window.setStatusBarColor(ThemeUtils.resolveColor(context, darkSbc));

            // On one manufacturer's devices below Android N, the light theme uses the light color
            // instead.
            if (theme == R.style.AppTheme_Light && Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.MANUFACTURER.equals("Xiaomi")) {
                window.setStatusBarColor(ThemeUtils.resolveColor(context, lightSbc));
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ThemeUtils.resolveColor(context, lightSbc));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat cannot color the status bar, so the bar is made translucent and a colored
            // view of the system status bar height is placed under it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = 0;
            // If the system dimension is not found, the height stays 0 and the inserted view takes
            // no space.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }

            AppBarLayout appBarLayout = activity.findViewById(R.id.appBarLayout);

            if (appBarLayout != null) {
                View statusBar = appBarLayout.findViewById(R.id.status_bar);

                // An earlier inserted view is removed first, so repeated calls leave just one at
                // index 0.
                if (statusBar != null)
                    appBarLayout.removeView(statusBar);

                statusBar = new View(activity);
                statusBar.setId(R.id.status_bar);
                statusBar.setBackgroundColor(ThemeUtils.resolveColor(context, lightSbc));

                AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                appBarLayout.addView(statusBar, 0, layoutParams);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // In a chain of BaseActivity screens started for result, each one passes 10 back and
        // finishes, so the whole chain closes.
        if(resultCode == 10) { // pass the result on and finish this activity too
            setResult(10);
            BaseActivity.this.finish();
        }
    }

    public ActivityStack.DispatchHandler getDispatchHandler() {
        return dispatchHandler;
    }
}
