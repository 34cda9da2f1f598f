/*
 * One screen for two requests, chosen by the temp value read once in onCreate. Sign-up sends the
 * account and password to ForumApi.signUp; reset sends only the new password to
 * ForumApi.resetPassword for the account that is already signed in. Both use
 * AccSignInAct.AccountCallback, which closes the loading dialog and finishes with RESULT_OK on
 * success. After a sign-up the returned SignInfo is saved as the session, which AccSignInAct
 * relies on when it sees RESULT_OK.
 */
package com.lorsalix.mamamia2.view.setting.account;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseActivity;

/**
 * Registers a new account (no action), or with the temp value KEY_ACTION = "RESET" sets a new
 * password for the signed-in account (ProfileMeAct's password row).
 */
public class AccSignUpAct extends BaseActivity {
    /**
     * Read through removeTempValue in onCreate; any value other than "RESET", or none at all,
     * means sign-up.
     */
    public static final String KEY_ACTION = AccSignUpAct.class.getName() + ".ACTION";

    /**
     * Set once in onCreate; it chooses the title, the checks, the failure message and which
     * request is sent.
     */
    private boolean resetMode;
    private EditText accountEdit;
    private EditText passwordEdit;

    public AccSignUpAct() {
        super(AccSignUpAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_sign_up_act);

        resetMode = "RESET".equals(AppHelper.removeTempValue(KEY_ACTION));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.AccSignUpAct.Back");
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(resetMode ? R.string.acc_title_resetPassword : R.string.acc_title_signUp);

        accountEdit = (EditText) findViewById(R.id.account);
        passwordEdit = (EditText) findViewById(R.id.password);
        // The password of the signed-in account is changed: the account is shown, not entered.
        if (resetMode) {
            // Filled from the stored account and disabled; in reset mode this text is never sent.
            accountEdit.setText(AppHelper.getAccount());
            accountEdit.setEnabled(false);
            passwordEdit.setHint(R.string.acc_hint_newPassword);
        }

        Button submit = (Button) findViewById(R.id.submit);
        submit.setText(resetMode ? R.string.acc_title_resetPassword : R.string.acc_title_signUp);
        ThemeUtils.applyButtonTheme(submit);
        submit.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent(resetMode ? "UI.Click.AccSignUpAct.Reset" : "UI.Click.AccSignUpAct.SignUp");
                submit();
            }
        });
    }

    private void submit() {
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();

        // The phone-number check applies only to sign-up, while the password rules apply to both
        // modes.
        if (!resetMode && !AppHelper.isValidPhoneNumber(account)) {
            AppHelper.showMessage(R.string.acc_msg_accountInvalid);
            return;
        }
        if (!AppHelper.isValidPassword(password)) {
            AppHelper.showMessage(R.string.acc_msg_passwordInvalid);
            return;
        }

        AppHelper.showLoadingDialog(this, R.string.acc_msg_submitting, false, null);
        ForumApi.RequestCallback callback = new AccSignInAct.AccountCallback(this,
                resetMode ? R.string.acc_msg_resetFailure : R.string.acc_msg_signUpFailure, !resetMode) {
            @Override
            void onSuccess(Object data) {
                if (resetMode) {
                    // Shown from onResponse; onFinish then closes the dialog and finishes with
                    // RESULT_OK.
                    AppHelper.showMessage(R.string.acc_msg_resetSuccess);
                } else {
                    // The new account is signed in at once.
                    AccSignInAct.saveSession((ForumApi.SignInfo) data);
                }
            }
        };

        if (resetMode) {
            ForumApi.resetPassword(password, callback);
        } else {
            ForumApi.signUp(account, password, callback);
        }
    }
}
