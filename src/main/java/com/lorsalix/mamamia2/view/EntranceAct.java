/*
 * Startup screen: it initializes the AppMain singleton, makes sure write access to external
 * storage is held, then opens the next screen and closes itself. onCreate navigates at once when
 * the permission is already granted; otherwise it requests it with request code 1, and
 * onRequestPermissionsResult either exits or navigates. navigateNext picks its target from an
 * "action" string in the saved instance state: missing or empty opens WelcomeAct, and "test" opens
 * TestAct.
 */
package com.lorsalix.mamamia2.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.TestCase.TestAct;

public class EntranceAct extends BaseActivity {
    private Bundle savedState;

    public EntranceAct() {
        super(EntranceAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the base activity's creation steps already see an
        // initialized AppMain.
        AppMain.getInstance().initialize();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entrance_act);
        savedState = savedInstanceState;

        // 检查写存储权限
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale toast appears only when the system says to show one, but the
            // permission request is made either way.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                CommonService.showToast(R.string.give_storage_permission);
            }
            android.support.v4.app.ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                1);     // 申请授权
        } else {
            navigateNext();
        }
    }

    // Re-check the storage permission after the request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The grantResults array is not read; the live permission state decides, whatever the
        // request code.
        if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            CommonService.showToast(R.string.give_storage_permission);
            finish(); // 用户拒绝授权则直接退出
        } else {
            navigateNext();
        }
    }

    public void navigateNext() {

        String action = null;
        if (savedState != null) {
            action = savedState.getString("action");
        }

        Intent intent = null;

        if (action == null || action.isEmpty()) {
            intent = new Intent(this, WelcomeAct.class);
        } else {
            if (action.equals("test")) {
                intent = new Intent(this, TestAct.class);
            }
        }

        startActivity(intent);
        // Finishing here takes the entrance screen off the back stack, so Back from the next
        // screen does not return to it.
        finish();
    }

}
