/*
 * Static helpers shared by the screen tests. startApp brings the app to a fresh state against a
 * new ForumServer; signIn and reply act as a user or call ForumApi directly; the wait helpers poll
 * a condition while idling the main looper. Views are found by their shown text in a depth-first
 * walk, and rows are tapped through their nearest clickable ancestor. next takes an intent an
 * activity started from Robolectric's record and builds that activity with it.
 */
package com.lorsalix.mamamia2.view;

import static org.junit.Assert.assertNotNull;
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
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;

import forumstub.ForumServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helpers: the app started against the stand-in as EntranceAct starts it, screens driven, waits on the UI. */
public final class Ui {

    private Ui() {
    }

    /**
     * As in a fresh process (earlier tests' screens closed, no drafts, the sign-in prompt pause over):
     * stand-in up, the local service bindable, AppMain initialised and the board tree fetched.
     */
    public static ForumServer startApp() throws Exception {
        // Static state outlives a test in the same process, so open screens and the prompt
        // timestamp are reset; 0 leaves no prompt pause pending.
        ActivityStack.clear();
        AppHelper.lastSignInPromptMs = 0;
        ForumServer server = StubServer.start();
        // AppConfig keeps the first test's storage folder (static); the FileProvider must see the same.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(AppConfig.externalRoot));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonService.class),
                Robolectric.setupService(CommonService.class).onBind(null));
        // initialize fetches the board tree asynchronously; polling hasCachedItems holds the test
        // back until the tree is cached, since board pages read it.
        AppMain.getInstance().initialize();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHelper.hasCachedItems();
            }
        });
        // Drafts left by earlier tests are dropped before the server is returned.
        DraftStore.clear();
        return server;
    }

    /** Signs in through the app's sign-in screen. */
    public static void signIn(String account, String password) throws Exception {
        // start builds the screen with no intent. signIn returns only once the screen finishes, so
        // a sign-in that fails runs into the 10 s timeout.
        AccSignInAct act = start(AccSignInAct.class, null);
        ((EditText) act.findViewById(R.id.account)).setText(account);
        ((EditText) act.findViewById(R.id.password)).setText(password);
        act.findViewById(R.id.submit).performClick();
        waitFor(finishing(act));
    }

    /** Sends a reply to the post (subId -1) or to one of its replies, as the reply box does. */
    public static void reply(int postId, int subId, String text) throws Exception {
        HtmlParser.ParseResult content = new HtmlParser.ParseResult();
        // The text is wrapped in HTML and parsed to nodes. sendReply must return true, so a failed
        // send fails the test at once.
        content.nodes = HtmlParser.parseHtml("<div><h8>" + text + "</h8></div>", false);
        assertTrue(ForumApi.sendReply(postId, subId, 1, content, null));
    }

    public interface Request {
        /**
         * Starts one request with the given callback; the returned long is not used by await.
         */
        long send(ForumApi.RequestCallback cb) throws Exception;
    }

    /** Runs one ForumApi request and waits for its result. */
    public static ForumApi.Result await(Request request) throws Exception {
        // The array and the latch carry the result across threads: onResponse keeps the last
        // result given, and onFinish releases the latch. With no onResponse call, null is
        // returned.
        final ForumApi.Result[] out = new ForumApi.Result[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.send(new ForumApi.RequestCallback() {
            @Override
            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean flag) {
                out[0] = result;
                return true;
            }

            @Override
            public void onFinish(HttpClient.ApiItem[] items) {
                done.countDown();
            }
        });
        // Fails when onFinish has not come within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    public static void idle() {
        // Runs main-looper tasks due within the next 50 ms of looper time, so posts delayed up to
        // that long fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper and lets worker threads answer until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition, idles 50 ms of looper time and sleeps 20 ms of real
        // time so worker threads can post results. The final idle runs the tasks that the last
        // result posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits until the view shows the text. */
    public static void waitForText(final View root, final String text) throws Exception {
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return texts(root).contains(text);
                }
            });
        } catch (AssertionError e) {
            // The timeout message is replaced by everything the view shows, which makes a missing
            // text easy to see.
            throw new AssertionError("no \"" + text + "\" in:\n" + texts(root));
        }
    }

    public static Callable<Boolean> shows(final Activity a, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return find(a, text) != null;
            }
        };
    }

    public static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, so an earlier matching toast no longer counts
                // once a newer one is shown.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    public static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    /** Texts of the shown TextViews under v, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // isShown also checks ancestors, so views under hidden parents are skipped. Children are
        // visited depth-first in index order, so the text order follows the layout order.
        if (v instanceof TextView && v.isShown())
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Whether both texts show under root, first before second. */
    public static boolean order(View root, String first, String second) {
        String texts = texts(root);
        // First occurrences are compared: for texts "a\nb\n", order(root, "a", "b") is true and
        // order(root, "b", "a") is false.
        return texts.contains(first) && texts.contains(second) && texts.indexOf(first) < texts.indexOf(second);
    }

    public static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The shown view on the screen with exactly this text, or null. */
    public static TextView find(Activity a, String text) {
        return find(decor(a), 0, text);
    }

    public static TextView find(View v, String text) {
        return find(v, 0, text);
    }

    /** The shown view with this id (0: any) and exactly this text, or null. */
    public static TextView find(View v, int id, String text) {
        // The whole text must match exactly; of several matches, the first in depth-first order is
        // returned.
        if (v instanceof TextView && v.isShown() && (id == 0 || v.getId() == id) && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static void tapRow(View root, String text) {
        tapRow(root, 0, text);
    }

    /** Taps the row (the nearest clickable ancestor) of the view with this id (0: any) and text. */
    public static void tapRow(View root, int id, String text) {
        View v = find(root, id, text);
        assertNotNull(text, v);
        // The climb starts at the text view itself, which may carry the listener.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Taps an item of the screen's toolbar menu. */
    public static void tapMenu(Activity a, int itemId) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Fails when the item is hidden, so a tap is never made on an item the user could not see.
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume; idle then runs what those
        // steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the next screen the app asked for (the oldest one not yet taken), with its intent, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next one.
        // The class check fails with the name of the screen that was actually started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }
}
