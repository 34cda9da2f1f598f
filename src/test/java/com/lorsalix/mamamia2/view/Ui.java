package com.lorsalix.mamamia2.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.StubServer;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.html.HtmlParser;

import forumstub.ForumServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helpers: the app started against the stand-in as EntranceAct starts it, and waits on the UI. */
public final class Ui {

    private Ui() {
    }

    /** Stand-in up, the local service bindable, AppMain initialised and the board tree fetched. */
    public static ForumServer startApp() throws Exception {
        ForumServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonService.class),
                Robolectric.setupService(CommonService.class).onBind(null));
        AppMain.getInstance().initialize();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHelper.hasCachedItems();
            }
        });
        return server;
    }

    /** Signs in through the stand-in and keeps the session as the sign-in screen does. */
    public static void signIn(String account, String password) throws Exception {
        final ForumApi.SignInfo[] info = new ForumApi.SignInfo[1];
        ForumApi.signIn(account, password, new ForumApi.RequestCallback() {
            @Override
            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean flag) {
                info[0] = (ForumApi.SignInfo) result.data;
                return true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info[0] != null;
            }
        });
        AppHelper.saveUserProfile(info[0].user, false);
        AppHelper.setUserId(info[0].userId);
        AppHelper.setToken(info[0].token);
    }

    /** Sends a reply to the post (subId -1) or to one of its replies, as the reply box does. */
    public static void reply(int postId, int subId, String text) throws Exception {
        HtmlParser.ParseResult content = new HtmlParser.ParseResult();
        content.nodes = HtmlParser.parseHtml("<div><h8>" + text + "</h8></div>", false);
        assertTrue(ForumApi.sendReply(postId, subId, 1, content, null));
    }

    /** Runs the main looper and lets worker threads answer until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
            throw new AssertionError("no \"" + text + "\" in:\n" + texts(root));
        }
    }

    /** Texts of the shown TextViews under v, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown())
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown view with exactly this text. */
    public static TextView find(View v, String text) {
        return find(v, 0, text);
    }

    /** The shown view with this id (0: any) and exactly this text. */
    public static TextView find(View v, int id, String text) {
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

    /** Taps the list row that shows the text. */
    public static void tapRow(View root, String text) {
        tapRow(root, 0, text);
    }

    /** Taps the list row with the text in a view of this id. */
    public static void tapRow(View root, int id, String text) {
        View v = find(root, id, text);
        assertNotNull(text, v);
        while (!(v.getParent() instanceof ListView))
            v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next screen the app asked for (the oldest one not yet taken), with its intent, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
