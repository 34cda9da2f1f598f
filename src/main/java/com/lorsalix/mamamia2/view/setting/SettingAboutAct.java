/*
 * Shows the app's version and opens the licence page. The version text comes from
 * AppHelper.getAppVersionName formatted into setting_about_version. Tapping the licence row starts
 * SettingLicenseAct with a page title under the "Name" extra and the page address under "Url".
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
import com.lorsalix.mamamia2.view.BaseActivity;

/**
 * About: the app's icon, name and version, and the way to the licence page.
 */
public class SettingAboutAct extends BaseActivity {

    /**
     * Address handed to SettingLicenseAct under the "Url" extra.
     */
    private static final String LICENSE_URL = "http://config.example/product/app/config/license.html";

    public SettingAboutAct() {
        super(SettingAboutAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_act);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        // Back icon tinted from the toolbar widget attribute, so it follows the current theme.
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAboutAct.Back");
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.about);

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(getString(R.string.setting_about_version, AppHelper.getAppVersionName(context)));

        findViewById(R.id.item_license).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingAboutAct.License");
                Intent intent = new Intent(SettingAboutAct.this, SettingLicenseAct.class);
                // "Name" and "Url" are plain string keys; SettingLicenseAct must read the extras
                // under exactly these names.
                intent.putExtra("Name", getString(R.string.license));
                intent.putExtra("Url", LICENSE_URL);
                startActivity(intent);
            }
        });
    }
}
