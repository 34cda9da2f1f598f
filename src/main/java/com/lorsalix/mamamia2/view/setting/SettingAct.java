/*
 * Binds each settings row to a click handler that logs an analytics event and then hands the work
 * to AppHelper, UpdateChecker or another screen. The screen keeps no state of its own. Only the
 * sign-out row depends on login state, and that is read once in onCreate. Sign-out clears the
 * session, opens the sign-in screen and closes this one.
 */
package com.lorsalix.mamamia2.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.UpdateChecker;
import com.lorsalix.mamamia2.view.BaseActivity;

/**
 * Settings: day/night theme, clear cache, check for updates, feedback, about and sign-out. Each
 * row calls the logic that already exists for it.
 */
public class SettingAct extends BaseActivity {

    public SettingAct() {
        super(SettingAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_act);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.Back");
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.setting);

        findViewById(R.id.item_theme).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.Theme");
                // This activity is passed as the context the theme change acts on.
                AppHelper.toggleTheme(SettingAct.this);
            }
        });

        findViewById(R.id.item_cache).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.ClearCache");
                AppHelper.clearCacheAction();
            }
        });

        findViewById(R.id.item_update).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.Update");
                new UpdateChecker().check(SettingAct.this, true);
            }
        });

        findViewById(R.id.item_feedback).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.FeedBack");
                // Feedback from this screen uses the NORMAL source and feedback types.
                AppHelper.openFeedback(SettingAct.this, 0, SettingFeedbackAct.SourceType.NORMAL, SettingFeedbackAct.FeedbackType.NORMAL, null);
            }
        });

        findViewById(R.id.item_about).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.About");
                // Started for result with request code 0, but this class does not override
                // onActivityResult, so that result is not read here.
                startActivityForResult(new Intent(SettingAct.this, SettingAboutAct.class), 0);
            }
        });

        // Sign-out is offered only while signed in. As on the profile screen, the session is
        // cleared and the sign-in screen opened.
        View signOut = findViewById(R.id.item_signOut);
        // Read only here, so a login state that changes while this screen stays open leaves the
        // row as it was until the screen is created again.
        signOut.setVisibility(AppHelper.isLoggedIn() ? View.VISIBLE : View.GONE);
        signOut.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAct.LogOut");
                // Session is cleared first; AccSignInAct expects to be started with no session.
                AppHelper.clearSession();
                AppHelper.startSignInForResult(SettingAct.this, 0);
                // This screen closes as sign-in opens, so returning from sign-in does not land on
                // a settings screen that still shows the sign-out row.
                finish();
            }
        });
    }
}
