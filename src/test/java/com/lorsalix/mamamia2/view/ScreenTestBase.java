package com.lorsalix.mamamia2.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.StubServer;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in and the app as EntranceAct does (AppMain.initialize, board tree loaded),
 * and drives screens: main looper idled, worker threads waited for with a bound.
 */
public abstract class ScreenTestBase {

    protected ForumServer server;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start();
        // AppConfig keeps the first test's storage folder (static); the FileProvider must see the same.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConfig.externalRoot));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonService.class),
                Robolectric.setupService(CommonService.class).onBind(null));
        AppMain.getInstance().initialize();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHelper.hasCachedItems();
            }
        });
        DraftStore.clear();
        AppHelper.lastSignInPromptMs = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the given one has just started. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && cls.getName().equals(intent.getComponent().getClassName()));
        return start(cls, intent);
    }

    /** Signs in through the app's sign-in screen. */
    protected static void signIn(String account, String password) throws Exception {
        final AccSignInAct act = start(AccSignInAct.class, null);
        ((EditText) act.findViewById(R.id.account)).setText(account);
        ((EditText) act.findViewById(R.id.password)).setText(password);
        act.findViewById(R.id.submit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.isFinishing();
            }
        });
    }

    /** The shown view whose text equals text, or null. */
    protected static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable ancestor) showing the view. */
    protected static void tapRow(View v) {
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Taps an item of the screen's toolbar menu. */
    protected static void tapMenu(Activity a, int itemId) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    protected static TextView findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    protected static Callable<Boolean> shows(final Activity a, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return findText(a, text) != null;
            }
        };
    }

    protected static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    protected interface Request {
        long send(ForumApi.RequestCallback cb) throws Exception;
    }

    /** Runs one ForumApi request and waits for its result. */
    protected static ForumApi.Result await(Request request) throws Exception {
        final ForumApi.Result[] out = new ForumApi.Result[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.send(new ForumApi.RequestCallback() {
            @Override
            public boolean onResponse(com.lorsalix.mamamia2.core.net.HttpClient.ApiItem[] items, int index,
                                      com.lorsalix.mamamia2.core.net.Response.ApiRecord record, ForumApi.Result result, boolean flag) {
                out[0] = result;
                return true;
            }

            @Override
            public void onFinish(com.lorsalix.mamamia2.core.net.HttpClient.ApiItem[] items) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return out[0];
    }
}
