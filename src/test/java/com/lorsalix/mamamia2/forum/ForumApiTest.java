/*
 * Calls ForumApi, DraftStore and the config updater against a fresh ForumServer for each test.
 * setUp clears static caches and the server key, then runs AppMain.initialize. Each request
 * reports through an Answer whose latch opens on onFinish, and code() and data() block on that
 * latch and assert success before handing back the result. Signing in stores the token in
 * AppHelper, so later calls in the same test run as that user.
 */
package com.lorsalix.mamamia2.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.StubServer;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import forumstub.ForumServer;

/** ForumApi, DraftStore and ConfigUpdater against the forum server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumApiTest {

    private ForumServer server;

    /** Starts as EntranceAct does, with no boards cached and no server key yet (static state). */
    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Both maps are static, so boards cached by an earlier test in the JVM would otherwise
        // carry over. They are cleared in place rather than replaced.
        for (String name : new String[]{"itemsById", "itemsByKey"}) {
            Field f = AppHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map) f.get(null)).clear();
        }
        ForumApi.setServerPublicKey(null);
        // initialize runs only after the host setting, the empty caches and the null key are in
        // place, so it sees the same starting state each time.
        AppMain.getInstance().initialize();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the one answer of a task; callbacks come on a worker thread. */
    static class Answer extends ForumApi.RequestCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger calls = new AtomicInteger();
        volatile Response.ApiRecord record;
        volatile ForumApi.Result result;
        volatile boolean flag;

        @Override
        public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean flag) {
            this.record = record;
            this.result = result;
            this.flag = flag;
            calls.incrementAndGet();
            return true;
        }

        @Override
        public void onFinish(HttpClient.ApiItem[] items) {
            calls.incrementAndGet();
            done.countDown();
        }

        /** Waits for onFinish; returns the code (the exchange itself must have worked). */
        int code() throws InterruptedException {
            // Waits up to 15 s. isSuccess covers only the exchange, so the returned code may still
            // be a refusal, as with the wrong password.
            assertTrue("no onFinish", done.await(15, TimeUnit.SECONDS));
            assertTrue(ForumApi.isSuccess(record));
            return result.code;
        }

        Object data() throws InterruptedException {
            // Also requires a handled code, so a refused request fails here with its code in the
            // message instead of yielding data.
            assertTrue("code " + code(), ForumApi.isHandledCode(result.code));
            return result.data;
        }
    }

    /**
     * Blocks until the sign-in finishes, then hands the token to AppHelper so that later requests
     * run as this account.
     */
    private static ForumApi.SignInfo signIn(String account, String password) throws InterruptedException {
        Answer a = new Answer();
        ForumApi.signIn(account, password, a);
        ForumApi.SignInfo info = (ForumApi.SignInfo) a.data();
        AppHelper.setToken(info.token);
        return info;
    }

    /**
     * The parsed markup is turned into the preview result that sendPost and sendReply take. The
     * false and the -1 are passed as they stand.
     */
    private static HtmlParser.ParseResult html(String html) throws Exception {
        return HtmlParser.buildPreview(HtmlParser.parseHtml(html, false), -1);
    }

    @Test
    public void postListPagesUntilAShortPage() throws Exception {
        ArrayList<Long> times = new ArrayList<>();
        TreeSet<Integer> ids = new TreeSet<>();
        ArrayList<Integer> sizes = new ArrayList<>();
        int offset = 0;
        while (true) {
            Answer a = new Answer();
            // 1, 13, 65537, 7 and 3 are passed as they stand; 3 is the page size that the loop's
            // short-page test uses.
            ForumApi.getPostList(1, null, null, offset, new int[]{13}, 65537, 7, 3, a);
            @SuppressWarnings("unchecked")
            ArrayList<ForumApi.PostInfo> page = (ArrayList<ForumApi.PostInfo>) a.data();
            sizes.add(page.size());
            for (ForumApi.PostInfo p : page) {
                ids.add(p.post.id);
                times.add(p.post.time);
                assertEquals(1, p.board.id);
            }
            offset += page.size();
            if (page.size() < 3)
                break;
        }
        assertEquals(Arrays.asList(3, 1), sizes);
        // The set holds ids across pages, so 4 distinct ids out of 4 items rules out a post
        // repeated across the page boundary.
        assertEquals(4, ids.size());
        for (int i = 1; i < times.size(); i++)
            assertTrue("newest first", times.get(i - 1) >= times.get(i));
    }

    @Test
    public void signInGivesATokenAndAWrongPasswordIsRefused() throws Exception {
        ForumApi.SignInfo info = signIn("alice", "alice123");
        assertTrue(info.token != null && !info.token.isEmpty());
        assertEquals(1, info.userId);
        assertEquals("小雨妈妈", info.user.name);

        Answer wrong = new Answer();
        ForumApi.signIn("alice", "nope", wrong);
        // The exchange itself succeeds (code() checks that), but the server's code is not a
        // handled one.
        assertFalse(ForumApi.isHandledCode(wrong.code()));
    }

    @Test
    public void sentPostIsListedWithItsPicture() throws Exception {
        signIn("bob", "bob123");
        // The file is named in the markup only by pic_sent_1.png, while the images list carries
        // its full path.
        File picture = new File(AppMain.getInstance().getFilesDir(), "pic_sent_1.png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        ArrayList<String> images = new ArrayList<>();
        images.add(picture.getPath());

        // sendPost returns its outcome directly, with no callback passed.
        assertTrue(ForumApi.sendPost(8, "New post", "", html("<div>body<img src=\"pic_sent_1.png\"/></div>"),
                images, 0, 262145, null));

        Answer a = new Answer();
        // The list comes newest first, so index 0 is the post just sent. User 2 is bob in the
        // server's data.
        ForumApi.getPostList(8, null, null, 0, new int[]{1}, 262145, 7, 10, a);
        ForumApi.PostInfo first = ((ArrayList<ForumApi.PostInfo>) a.data()).get(0);
        assertEquals("New post", first.post.title);
        assertEquals(2, first.user.userId);
        assertEquals("pic_sent_1.png", first.post.images.get(0).name);

        Answer content = new Answer();
        ForumApi.getPostContent(first.post.id, content);
        // The content fetched separately must still reference the picture by name.
        assertTrue(((ForumApi.PageInfo) content.data()).content.contains("pic_sent_1.png"));
    }

    @Test
    public void sentReplyIsListed() throws Exception {
        signIn("carol", "carol123");
        // sendReply's arguments are passed as they stand, and its result comes back directly.
        assertTrue(ForumApi.sendReply(8, 0, 1, html("<div>my reply</div>"), null));

        Answer a = new Answer();
        // The newest reply comes first, and author 3 is the account signed in above.
        ForumApi.queryPostReplyList(8, -1, new int[]{1}, 0, 10, false, a);
        ForumApi.Reply newest = ((ArrayList<ForumApi.Reply>) a.data()).get(0);
        assertTrue(newest.content.contains("my reply"));
        assertEquals(3, newest.author.userId);
    }

    @Test
    public void followThenUnfollowChangesTheState() throws Exception {
        signIn("alice", "alice123");
        Answer follow = new Answer();
        ForumApi.attentionUser(3, follow);
        // data() asserts a handled code, so the follow is known to have succeeded before the state
        // is read.
        follow.data();
        Answer state = new Answer();
        ForumApi.getUserAttentionState(3, state);
        assertEquals(Boolean.TRUE, state.data());

        Answer unfollow = new Answer();
        ForumApi.unattentionUser(3, unfollow);
        unfollow.data();
        state = new Answer();
        ForumApi.getUserAttentionState(3, state);
        assertEquals(Boolean.FALSE, state.data());
    }

    @Test
    public void fetchFileServesASecondFetchFromTheCache() throws Exception {
        String base = "http://storage.example/";
        // The nanoTime query makes the path new on every run, so the first fetch cannot find an
        // entry left by an earlier run. 3600000L, an hour in milliseconds, is passed as it stands.
        String path = AppHelper.buildLocalPicturePath("pic_square.png") + "?t=" + System.nanoTime();
        Answer first = new Answer();
        ForumApi.fetchFile(base, path, 3600000L, first);
        byte[] bytes = (byte[]) first.data();
        // A false flag goes with the bytes that came over the network.
        assertFalse(first.flag);

        // With the server stopped, the second fetch can succeed only from what the first one
        // stored.
        server.stop();
        Answer second = new Answer();
        ForumApi.fetchFile(base, path, 3600000L, second);
        assertTrue(Arrays.equals(bytes, (byte[]) second.data()));
        // A true flag marks the answer as served from the cache.
        assertTrue(second.flag);
        // The server is restarted so tearDown has a running server to stop.
        server = StubServer.start();
    }

    @Test
    public void noCallbackAfterCancel() throws Exception {
        // More blockers than the client has workers, so the cancelled task is still waiting.
        final CountDownLatch release = new CountDownLatch(1);
        // Each blocker holds its worker inside onResponse until release opens.
        Answer[] blockers = new Answer[8];
        for (int i = 0; i < blockers.length; i++) {
            blockers[i] = new Answer() {
                @Override
                public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean flag) {
                    try {
                        release.await(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    return super.onResponse(items, index, record, result, flag);
                }
            };
            ForumApi.getUserDetailInfoById(1, blockers[i]);
        }
        Answer cancelled = new Answer();
        // The id returned by getUserDetailInfoById is cancelled before any blocker lets go.
        ForumApi.cancelTask(ForumApi.getUserDetailInfoById(1, cancelled));
        release.countDown();
        // Waiting for every blocker means the workers are free again, so a cancelled task that was
        // still queued would have run by now.
        for (Answer b : blockers)
            b.data();
        // onFinish must not come within 500 ms, and not even onResponse may have been counted.
        assertFalse(cancelled.done.await(500, TimeUnit.MILLISECONDS));
        assertEquals(0, cancelled.calls.get());
    }

    @Test
    public void draftSurvivesARestart() throws Exception {
        // The same arguments are used to look the draft up again below, so they identify the
        // draft.
        DraftStore.AsksDraft post = AppHelper.createPictureRequest(8, false, 262145, 0);
        post.title = "draft title";
        post.contents.add("<div>draft body</div>");
        assertTrue(DraftStore.save(post));
        DraftStore.AskDraft reply = AppHelper.createLongTextRequest(12, "asked", "{}");
        reply.contents.add("<div>answer</div>");
        assertTrue(DraftStore.saveAsk(reply));

        Field drafts = DraftStore.class.getDeclaredField("drafts");
        drafts.setAccessible(true);
        // Nulling the private static drafts field drops everything held in memory, so load has to
        // read back what save and saveAsk wrote, as after a restart.
        drafts.set(null, null);
        DraftStore.load();

        DraftStore.AsksDraft post2 = AppHelper.createPictureRequest(8, false, 262145, 0);
        // cached is true only for a draft restored from the store rather than created empty.
        assertTrue(post2.cached);
        assertEquals("draft title", post2.title);
        assertEquals(Arrays.asList("<div>draft body</div>"), post2.contents);
        DraftStore.AskDraft reply2 = AppHelper.createLongTextRequest(12, "asked", "{}");
        assertTrue(reply2.cached);
        // The mode is restored with the contents; 2 is compared as it stands.
        assertEquals(2, reply2.mode);
        assertEquals(Arrays.asList("<div>answer</div>"), reply2.contents);
    }

    /**
     * Reports whether a live thread named getPreData exists.
     */
    private static boolean loopRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("getPreData") && t.isAlive())
                return true;
        }
        return false;
    }

    @Test
    public void configUpdaterCachesBoardsSortsAndUserList() throws Exception {
        AppMain app = AppMain.getInstance();
        // Polls every 50 ms for up to 20 s. A set forum_sort shows that the sorts have arrived,
        // and no live getPreData thread shows that the updater has finished writing everything
        // else.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (loopRunning()
                || Settings.getInstance().getString("forum_sort", null) == null))
            Thread.sleep(50);
        assertFalse("loop still running", loopRunning());

        assertEquals("论坛", ForumApi.getBoardInfo(AppConfig.BoardType.FORUM).name);
        // The first child of the FORUM board links back to its parent, whose id is 3, so the tree
        // was rebuilt with parent links.
        assertEquals(3, ForumApi.getBoardInfo(AppConfig.BoardType.FORUM).children.get(0).parent.id);
        assertEquals("12", Settings.getInstance().getString("headline_sort", null));
        assertEquals("16", Settings.getInstance().getString("forum_sort", null));
        ForumApi.UserList list = app.getUserList();
        assertNotNull(list);
        assertEquals(8, list.tags.size());
        // Every tag in every board group needs an id above 0.
        for (ForumApi.TagGroup group : list.boards) {
            for (ForumApi.Tag tag : group.items)
                assertTrue(tag.name, tag.id > 0);
        }
    }

    @Test
    public void selfClosedContainerGivesAnEmptyPreview() throws Exception {
        // A self-closed div yields a preview with empty text, not null.
        assertEquals("", html("<div/>").text);
    }
}
