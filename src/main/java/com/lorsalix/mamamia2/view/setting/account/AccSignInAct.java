/*
 * Checks that account and password are not empty, shows a loading dialog and sends them with
 * ForumApi.signIn through an AccountCallback. The callback separates a network failure, a refused
 * request and success. On success saveSession stores user, id, account and token, and onFinish
 * closes the dialog on the UI thread and finishes with RESULT_OK. The sign-up link starts
 * AccSignUpAct under requestSignUp; a RESULT_OK from there means the new account is already signed
 * in, so this screen finishes with RESULT_OK as well. AccountCallback and saveSession are
 * package-level so AccSignUpAct can reuse them.
 */
package com.lorsalix.mamamia2.view.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseActivity;

/**
 * Sign-in with account (mobile number) and password. Started only through
 * AppHelper.startSignInForResult / startSignInFromFragment, which have already cleared the session.
 * On success the session is stored and the screen finishes with RESULT_OK.
 */
public class AccSignInAct extends BaseActivity {
    /**
     * Request code of the sign-up screen, matched in onActivityResult.
     */
    private static final int requestSignUp = 1;

    private EditText accountEdit;
    private EditText passwordEdit;

    public AccSignInAct() {
        super(AccSignInAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_sign_in_act);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.AccSignInAct.Back");
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.acc_title_signIn);

        accountEdit = (EditText) findViewById(R.id.account);
        passwordEdit = (EditText) findViewById(R.id.password);

        Button submit = (Button) findViewById(R.id.submit);
        ThemeUtils.applyButtonTheme(submit);
        submit.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.AccSignInAct.SignIn");
                signIn();
            }
        });

        TextView signUp = (TextView) findViewById(R.id.signUp);
        signUp.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.AccSignInAct.SignUp");
                startActivityForResult(new Intent(AccSignInAct.this, AccSignUpAct.class), requestSignUp);
            }
        });
    }

    private void signIn() {
        // The account is trimmed, but the password is taken as typed, so any spaces in it are
        // kept.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();

        // The format rules of new accounts are checked at sign-up; here the server decides.
        if (account.isEmpty() || password.isEmpty()) {
            AppHelper.showMessage(R.string.input_empty);
            return;
        }

        AppHelper.showLoadingDialog(this, R.string.acc_msg_signingIn, false, null);
        // needsData is true: a handled code with null data counts as a failure, because onSuccess
        // casts the data to SignInfo.
        ForumApi.signIn(account, password, new AccountCallback(this, R.string.acc_msg_signInFailure, true) {
            @Override
            void onSuccess(Object data) {
                saveSession((ForumApi.SignInfo) data);
            }
        });
    }

    /**
     * Stores the session of a signed-in (or newly signed-up) account. The token is what
     * AppHelper.isLoggedIn tests.
     */
    static void saveSession(ForumApi.SignInfo info) {
        AppHelper.saveUserProfile(info.user, false);
        AppHelper.setUserId(info.userId);
        AppHelper.setAccount(info.account);
        // The token is set last, after the profile, id and account it belongs to.
        AppHelper.setToken(info.token);
    }

    /**
     * Callback of the account requests (sign-in, sign-up, password reset): a failed or refused
     * request shows its message; a good one goes to onSuccess and the screen finishes with RESULT_OK.
     */
    abstract static class AccountCallback extends ForumApi.RequestCallback {
        /**
         * Screen whose loading dialog is dismissed and which is finished on success.
         */
        private final BaseActivity activity;
        private final int failureMsg;
        /**
         * When true, success also needs a non-null result.data; the password reset passes false
         * because it expects no data.
         */
        private final boolean needsData;
        /**
         * Set in onResponse and read later in onFinish; stays false on any failure, so the screen
         * stays open for another try.
         */
        private boolean succeeded = false;

        AccountCallback(BaseActivity activity, int failureMsg, boolean needsData) {
            this.activity = activity;
            this.failureMsg = failureMsg;
            this.needsData = needsData;
        }

        abstract void onSuccess(Object data);

        @Override
        public boolean onResponse(ApiItem[] items, int index, ApiRecord record, ForumApi.Result result, boolean fromCache) {
            // A failed transport (the record is not a success) shows the general network error
            // instead of failureMsg.
            if (!ForumApi.isSuccess(record)) {
                AppHelper.showMessage(R.string.network_error);
                return false;
            }
            // Example: a sign-in answered with a handled code but null data shows
            // acc_msg_signInFailure, while a reset with null data still succeeds because needsData
            // is false.
            if (!ForumApi.isHandledCode(result.code) || (needsData && result.data == null)) {
                AppHelper.showMessage(failureMsg);
                return false;
            }

            onSuccess(result.data);
            succeeded = true;
            return false;
        }

        @Override
        public void onFinish(ApiItem[] items) {
            super.onFinish(items);
            // Dialog and activity calls touch the UI, so they go through runOnUi.
            activity.runOnUi(new AppConfig.UiTask() {
                @Override
                public void run() {
                    AppHelper.dismissLoadingDialog();
                    // On failure the dialog is gone but the screen stays, keeping what was typed.
                    if (succeeded) {
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account is signed in by the sign-up screen, so this screen is done as well.
        if (requestCode == requestSignUp && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
