package com.lorsalix.mamamia2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;

/**
 * Asks the config server for the latest version. A newer version is offered in a dialog; when the
 * user asked for the check, "up to date" and failures are told as well.
 */
public class UpdateChecker {

    private static final String VERSION_URL = "http://config.example/product/app/config/version.txt";

    public boolean checkForUpdate(Activity activity, boolean userInitiated) {
        return check(activity, userInitiated);
    }

    /**
     * Starts the check on its own thread; the answer comes later.
     */
    public boolean check(final Activity activity, final boolean userInitiated) {
        new NamedThread("UpdateChecker") {
            @Override
            public void run() {
                HttpClient client = AppMain.getInstance().getHttpClient();
                JSONObject latest = null;
                try {
                    Response.ApiRecord record = client == null ? null
                            : client.execute(new HttpClient.ApiItem(VERSION_URL, null));
                    if (record != null && record.isOk()) {
                        latest = JSON.parseObject(new String(record.body, "UTF-8"));
                    }
                } catch (Exception e) {
                    latest = null;
                }

                if (latest == null) {
                    if (userInitiated) {
                        AppHelper.showMessage("检查更新失败，请稍后再试");
                    }
                    return;
                }
                int currentCode = 0;
                try {
                    currentCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                }
                if (latest.getIntValue("versionCode") > currentCode) {
                    showUpdate(activity, latest);
                } else if (userInitiated) {
                    AppHelper.showMessage("已是最新版本");
                }
            }
        }.start();
        return true;
    }

    private void showUpdate(final Activity activity, final JSONObject latest) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                String note = latest.getString("note");
                new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 " + latest.getString("versionName"))
                        .setMessage(note == null ? "" : note)
                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpClient.applyHost(latest.getString("url")))));
                                } catch (Exception e) {
                                    AppHelper.showMessage("无法打开下载地址");
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }
}
