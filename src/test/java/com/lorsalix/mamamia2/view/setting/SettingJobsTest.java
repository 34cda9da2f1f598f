/*
 * Drives the settings and account screens end to end under Robolectric: each test starts an
 * activity, fills its fields, clicks, and then checks the session kept by AppHelper, the toasts
 * shown, the files in the cache folder or the rows the server stored. Screens are chained with
 * start and next, and asynchronous work is awaited with waitFor before any assertion, using a
 * screen finishing or a toast as the signal that a round trip is done. Sign-in, sign-up and
 * password tests share session state through AppHelper, so a test clears the session before it
 * signs in again to prove the stored credentials work.
 */
package com.lorsalix.mamamia2.view.setting;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.view.AppCase;
import com.lorsalix.mamamia2.view.MainAct;
import com.lorsalix.mamamia2.view.WelcomeAct;
import com.lorsalix.mamamia2.view.profile.ProfileMeAct;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;
import com.lorsalix.mamamia2.view.setting.account.AccSignUpAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest extends AppCase {

    /** The feedback table as the stand-in's gate answers a query on it. */
    private String feedbackTable() throws Exception {
        // The SQL is URL-encoded so its spaces and comma survive as one query parameter; the
        // feedback test then searches the returned body for an HTML table row.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/dbgatequery?db=feedback&sql="
                + URLEncoder.encode("SELECT type, content FROM feedback", "UTF-8"));
        try (InputStream in = url.openStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token, and try-with-resources closes the stream afterwards.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void signInStoresTheTokenAndTheProfile() throws Exception {
        // Sign-in is launched for a result from a settings host with request code 101, so the
        // result code set by AccSignInAct can be read once it finishes.
        SettingAct host = start(SettingAct.class, null);
        AppHelper.startSignInForResult(host, 101);
        AccSignInAct signIn = next(host, AccSignInAct.class);
        ((EditText) signIn.findViewById(R.id.account)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("alice123");
        signIn.findViewById(R.id.submit).performClick();
        // Sign-in completes asynchronously; the screen finishing is what marks the server reply as
        // handled, so the session checks below must come after it.
        waitFor(finishing(signIn));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(AppHelper.isLoggedIn());
        // The account must resolve to user id 1, and the profile loaded with the sign-in must
        // carry the expected name and birthday fields.
        assertEquals(1, AppHelper.getUserId());
        assertEquals("alice", AppHelper.getAccount());
        assertEquals("小雨妈妈", AppHelper.loadUserProfile().name);
        assertEquals("20230601000000", AppHelper.loadUserProfile().babyBirthday);
    }

    @Test
    public void signUpMakesAnAccountThatSignsInAgain() throws Exception {
        AccSignInAct signIn = start(AccSignInAct.class, null);
        signIn.findViewById(R.id.signUp).performClick();
        // The intent fired by the sign-up button is kept because it is used twice: to start the
        // sign-up screen and later to hand its result back to sign-in.
        Intent toSignUp = shadowOf(signIn).getNextStartedActivity();
        AccSignUpAct signUp = start(AccSignUpAct.class, toSignUp);
        ((EditText) signUp.findViewById(R.id.account)).setText("13912345678");
        ((EditText) signUp.findViewById(R.id.password)).setText("sunshine8");
        signUp.findViewById(R.id.submit).performClick();
        waitFor(finishing(signUp));
        assertEquals("13912345678", AppHelper.getAccount());
        // The id given at sign-up is kept so the later fresh sign-in can prove it reaches the same
        // account rather than a new one.
        int userId = AppHelper.getUserId();
        // The new account is signed in, so the sign-in screen closes as well.
        shadowOf(signIn).receiveResult(toSignUp, shadowOf(signUp).getResultCode(), null);
        assertTrue(signIn.isFinishing());

        // Clearing the session forces the second sign-in to go through the stored credentials
        // instead of the session left by sign-up.
        AppHelper.clearSession();
        signIn("13912345678", "sunshine8");
        assertEquals(userId, AppHelper.getUserId());
    }

    @Test
    public void feedbackSentIsStoredInTheFeedbackTable() throws Exception {
        // The profile tab's feedback row.
        AppHelper.putTempValue(SettingFeedbackAct.REPORT_TYPE_KEY, SettingFeedbackAct.FeedbackType.NORMAL);
        // Both temp values are placed before start, so they are already set when the feedback
        // screen opens.
        AppHelper.putTempValue(SettingFeedbackAct.SRC_TYPE_KEY, SettingFeedbackAct.SourceType.NORMAL);
        SettingFeedbackAct feedback = start(SettingFeedbackAct.class, null);
        ((EditText) feedback.findViewById(R.id.editText)).setText("Pictures don't load on the wiki tab");
        // Tapping menuItem1 sends the feedback; the screen finishing marks that the send
        // completed.
        tapMenu(feedback, R.id.menuItem1);
        waitFor(finishing(feedback));
        String table = feedbackTable();
        // The whole table is the failure message, so a mismatch shows what was actually stored;
        // the NORMAL type is expected to be stored as the text Feedback.
        assertTrue(table, table.contains("<td>Feedback</td><td>Pictures don't load on the wiki tab</td>"));
        // nothing is reported
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void aboutScreenFromSettingsShowsTheVersion() throws Exception {
        SettingAct settings = start(SettingAct.class, null);
        settings.findViewById(R.id.item_about).performClick();
        SettingAboutAct about = next(settings, SettingAboutAct.class);
        // find returns null when no view shows the text, so this checks that the version is
        // formatted into setting_about_version somewhere on screen.
        assertTrue(find(about, about.getString(R.string.setting_about_version, "1.0.1")) != null);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void settingsRowOfTheProfileTabSwitchesTheTheme() throws Exception {
        MainAct main = start(MainAct.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_profile);
        tapRow(decor(main), main.getString(R.string.setting));
        SettingAct settings = next(main, SettingAct.class);
        // The background colour is resolved while the first theme is active, to compare against
        // the colour on the restarted welcome screen.
        int light = ThemeUtils.resolveColor(settings, R.attr.cr_background);
        settings.findViewById(R.id.item_theme).performClick();
        // every screen closes; the app comes back from the splash in the other theme
        assertTrue(main.isFinishing() && settings.isFinishing());
        WelcomeAct welcome = next(settings, WelcomeAct.class);
        assertNotEquals(light, ThemeUtils.resolveColor(welcome, R.attr.cr_background));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        // The test waits until the user list is loaded, so the cache holds downloaded content
        // before it is cleared.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppMain.getInstance().getUserList() != null;
            }
        });
        File cache = new File(AppConfig.cacheDir);
        // A non-empty Files folder first means the zero count afterwards proves clearing happened,
        // not that the cache began empty.
        assertTrue(new File(cache, "Files").list().length > 0);
        SettingAct settings = start(SettingAct.class, null);
        settings.findViewById(R.id.item_cache).performClick();
        // Clearing runs asynchronously; its toast marks the end, and only then is the cache folder
        // counted.
        waitFor(toasted("清理缓存"));
        // The whole cache folder must be empty, not only its Files subfolder.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void licenceRowOfAboutDownloadsThePageOnceAndShowsIt() throws Exception {
        SettingAboutAct about = start(SettingAboutAct.class, null);
        about.findViewById(R.id.item_license).performClick();
        // The licence page is expected in the cache folder under this fixed name, appended
        // directly to cacheDir.
        File page = new File(AppConfig.cacheDir + "许可协议.html");
        shownFile(next(about, SettingLicenseAct.class), page);
        // The downloaded copy must contain the agreement's heading text.
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("用户许可协议"));

        // a second open shows the kept copy
        Files.write(page.toPath(), "kept".getBytes("UTF-8"));
        Thread.sleep(1100);
        about.findViewById(R.id.item_license).performClick();
        shownFile(next(about, SettingLicenseAct.class), page);
        // The file still reading "kept" shows the second open used the cached copy without
        // downloading again.
        assertEquals("kept", new String(Files.readAllBytes(page.toPath()), "UTF-8"));
    }

    private static void shownFile(SettingLicenseAct licence, File page) throws Exception {
        // The view is final so the anonymous Callable can read it.
        final WebView web = (WebView) licence.findViewById(R.id.wvContent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        assertEquals("file:///" + page.getPath(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void wrongPasswordIsRefusedAndAPasswordChangeTakesEffect() throws Exception {
        AccSignInAct signIn = start(AccSignInAct.class, null);
        ((EditText) signIn.findViewById(R.id.account)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong-password");
        signIn.findViewById(R.id.submit).performClick();
        // A refused sign-in is reported only by a toast, so the test waits for that text, then
        // checks the screen stayed open and no session exists.
        waitFor(toasted(signIn.getString(R.string.acc_msg_signInFailure)));
        assertTrue(!signIn.isFinishing() && !AppHelper.isLoggedIn());

        // A correct sign-in comes first so the profile screen has a signed-in account whose
        // password can be changed.
        signIn("alice", "alice123");
        // My profile's password row.
        ProfileMeAct me = start(ProfileMeAct.class, null);
        tapRow(decor(me), me.getString(R.string.password));
        AccSignUpAct reset = next(me, AccSignUpAct.class);
        // The password row reuses AccSignUpAct as a reset screen, with the account field prefilled
        // from the session.
        assertEquals("alice", ((EditText) reset.findViewById(R.id.account)).getText().toString());
        ((EditText) reset.findViewById(R.id.password)).setText("rainyday99");
        reset.findViewById(R.id.submit).performClick();
        waitFor(finishing(reset));
        // After the reset screen finishes, the latest toast must be the reset-success message.
        assertEquals(reset.getString(R.string.acc_msg_resetSuccess), ShadowToast.getTextOfLatestToast());

        AppHelper.clearSession();
        // Only the new password is used, so reaching user id 1 proves the change took effect.
        signIn("alice", "rainyday99");
        assertEquals(1, AppHelper.getUserId());
    }

    @Test
    public void emptyFeedbackIsRefusedAndTheCounterCountsWideCharactersTwice() throws Exception {
        AppHelper.putTempValue(SettingFeedbackAct.REPORT_TYPE_KEY, SettingFeedbackAct.FeedbackType.NORMAL);
        AppHelper.putTempValue(SettingFeedbackAct.SRC_TYPE_KEY, SettingFeedbackAct.SourceType.NORMAL);
        SettingFeedbackAct feedback = start(SettingFeedbackAct.class, null);
        TextView counter = (TextView) feedback.findViewById(R.id.notice);
        // The counter starts at 0 of a 60-unit limit.
        assertEquals("0/60", counter.getText().toString());
        // Sending with empty text shows the input_empty toast and leaves the screen open.
        tapMenu(feedback, R.id.menuItem1);
        assertEquals(feedback.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(!feedback.isFinishing());

        EditText text = (EditText) feedback.findViewById(R.id.editText);
        text.setText("ab宝宝");
        // Two narrow letters count one unit each and two wide characters two each, 6 in all, which
        // the counter shows halved: 6 / 2 = 3 of 60.
        assertEquals("3/60", counter.getText().toString());
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 130; i++)
            longText.append('x');
        text.setText(longText);
        assertEquals(120, text.length());
        // The 130 narrow characters are cut to 120, and 120 / 2 = 60 fills the counter exactly.
        assertEquals("60/60", counter.getText().toString());
    }
}
