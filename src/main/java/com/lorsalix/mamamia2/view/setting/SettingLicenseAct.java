/*
 * Shows a licence page. The name and URL come from the intent, and a background thread makes sure
 * an HTML copy exists in the app cache directory, downloading it only when absent. The file is
 * then loaded into the WebView on the UI thread. Any failure along the way leaves an empty page,
 * and once a file exists it is reused on later visits.
 */
package com.lorsalix.mamamia2.view.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.Downloader;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.view.BaseActivity;

import java.io.File;

public class SettingLicenseAct extends BaseActivity {
    public SettingLicenseAct() {
        super(SettingLicenseAct.class.getName());
    }

    private String licenseName;
    private String licenseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_license_act);
        // Both extras may be missing, which gives null.
        licenseName = getIntent().getStringExtra("Name");
        licenseUrl = getIntent().getStringExtra("Url");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.SettingLicenseAct.Back");
                finish();
            }
        });

        TextView title = (TextView)findViewById(R.id.title);
        // A null or empty name falls back to the generic licence title.
        if (licenseName != null && !licenseName.isEmpty()) {
            title.setText(licenseName);
        } else {
            title.setText(R.string.license);
        }

        NamedThread t = new NamedThread("LicenseDownloadThread") {
            @Override
            public void run() {
                try {
                    // An unnamed licence is kept under a name made from its URL
                    final String path = AppConfig.cacheDir + (licenseName != null && !licenseName.isEmpty() ? licenseName : "license" + String.valueOf(licenseUrl).hashCode()) + ".html";
                    File fileToRead = new File(path);
                    boolean fileExists = fileToRead.exists();

                    // A file already in the cache is used as is, without downloading again.
                    if (!fileExists) {
                        try {
                            Downloader.download("", "", "", "",
                                    licenseUrl, false, path, null);
                            // Download errors are swallowed, so existence is checked again and a
                            // failed download falls through to the empty page.
                            fileExists = fileToRead.exists();
                        } catch (Exception e) {
                        }
                    }

                    if (fileExists) {
                        SettingLicenseAct.this.runOnUi(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                WebView webView = (WebView)findViewById(R.id.wvContent);
                                try {
                                    webView.loadUrl("file:///" + path);
                                } catch (Exception e) {
                                    webView.loadData("", "text/html", "UTF-8");
                                }
                            }
                        });

                    } else {
                        // No file after the download attempt shows an empty page.
                        SettingLicenseAct.this.runOnUi(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                WebView webView = (WebView)findViewById(R.id.wvContent);
                                // FIXME 网页下载失败
                                webView.loadData("", "text/html", "UTF-8");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any other error in this thread also ends with an empty page.
                    SettingLicenseAct.this.runOnUi(new AppConfig.UiTask() {
                        @Override
                        public void run() {
                            WebView webView = (WebView)findViewById(R.id.wvContent);
                            // FIXME 网页下载失败
                            webView.loadData("", "text/html", "UTF-8");
                        }
                    });
                }
            }
        };
        // The thread is not kept in a field. Its results reach the screen only through runOnUi.
        t.start();


    }
}
