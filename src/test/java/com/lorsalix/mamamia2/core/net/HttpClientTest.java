/*
 * Tests HttpClient against the ForumServer from AppCase: host rewriting through the debug_host
 * setting, one retry after a configured delay when nothing accepts the connection, and
 * cancellation of queued or running tasks. The retry test points debug_host at a port whose server
 * has just been stopped, so every connect fails. The cancel test submits all tasks before starting
 * the client's queue, so the first cancel surely finds its task still waiting.
 */
package com.lorsalix.mamamia2.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.view.AppCase;

import forumstub.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends AppCase {

    private static final String VERSION_URL = "http://config.example/product/app/config/version.txt";

    @Test
    public void hostSettingSendsTheCodesUrlToTheLocalHost() throws Exception {
        // The URL names a remote config host, yet the 200 response with versionCode in it comes
        // from the local server, so the host setting is applied on execute.
        Response.ApiRecord record = new HttpClient().execute(new HttpClient.ApiItem(VERSION_URL, null));
        assertEquals(200, record.status);
        assertTrue(new String(record.body, "UTF-8").contains("versionCode"));
        assertEquals("http://127.0.0.1:" + server.port() + "/p/q?a=1", HttpClient.applyHost("https://x.example:8443/p/q?a=1"));

        Settings.getInstance().put("debug_host", (String) null);
        // With the setting cleared, applyHost returns the URL unchanged.
        assertEquals(VERSION_URL, HttpClient.applyHost(VERSION_URL));
    }

    @Test
    public void failedConnectIsRetriedOnceAfterTheConfiguredDelay() throws Exception {
        ForumServer gone = ForumServer.start(0);
        // Starting and then stopping the server gives a port that was free a moment ago and now
        // refuses connections.
        gone.stop();   // nothing listens on its port any more
        Settings.getInstance().put("debug_host", "127.0.0.1:" + gone.port());
        HttpClient client = new HttpClient();
        HttpClient.ClientConfig cfg = new HttpClient.ClientConfig();
        // The retry delay is set per client through a ClientConfig.
        cfg.retryDelayMs = 800;
        client.setConfig(cfg);
        long start = System.currentTimeMillis();
        Response.ApiRecord record = client.execute(new HttpClient.ApiItem(VERSION_URL, null));
        long took = System.currentTimeMillis() - start;
        // One retry after 800 ms puts the total at 800 ms or more. Staying under 1600 ms rules out
        // a second delay of the same length.
        assertTrue("took " + took, took >= 800 && took < 1600);
        // A failed exchange comes back as status -1 with error set, not as an exception.
        assertEquals(-1, record.status);
        assertNotNull(record.error);
    }

    /** A task cancelled while queued, or from its own first callback, gets no further callback. */
    @Test
    public void cancelledTaskGetsNoCallback() throws Exception {
        final HttpClient client = new HttpClient();
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // The latch expects two countdowns, one from self1's onItem and one from plain's
        // onTaskEnd. Neither cancelled task may add one.
        final CountDownLatch done = new CountDownLatch(2);
        // The task id is known only after submit returns, so it is handed to the listener through
        // an array it can read.
        final long[] selfCancelling = new long[1];
        HttpClient.TaskListener listener = new HttpClient.TaskListener() {
            @Override
            public void onItem(HttpClient.ApiItem[] items, int index, Response.ApiRecord record) {
                calls.add(key(items[index]));
                if (key(items[index]).equals("self1")) {
                    // Cancelling the running task from inside its first callback must suppress
                    // both self2 and that task's onTaskEnd.
                    client.cancel(selfCancelling[0]);
                    done.countDown();
                }
            }

            @Override
            public void onTaskEnd(HttpClient.ApiItem[] items) {
                calls.add(key(items[0]) + ".end");
                done.countDown();
            }
        };
        long queued = client.submit(items("queued"), listener);
        selfCancelling[0] = client.submit(items("self1", "self2"), listener);
        client.submit(items("plain"), listener);
        client.cancel(queued);
        // Nothing runs before this call, so the queued task is cancelled while certainly still
        // waiting.
        client.getQueue().start();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // This wait catches late callbacks: a self2 or self1.end arriving after the latch opens
        // would still end up in calls.
        Thread.sleep(300);
        // Sorting removes the ordering between worker threads. The expected list is self1 alone
        // from the cancelled task plus both callbacks of plain.
        Collections.sort(calls);
        assertEquals(Arrays.asList("plain", "plain.end", "self1"), calls);
        client.shutdown();
    }

    /**
     * Every item has the same URL with its key as the whole query string, for example
     * version.txt?self1, and key() reads that key back.
     */
    private static HttpClient.ApiItem[] items(String... keys) {
        HttpClient.ApiItem[] items = new HttpClient.ApiItem[keys.length];
        for (int i = 0; i < keys.length; i++) {
            items[i] = new HttpClient.ApiItem(VERSION_URL + "?" + keys[i], null);
        }
        return items;
    }

    private static String key(HttpClient.ApiItem item) {
        return item.url.substring(item.url.indexOf('?') + 1);
    }
}
