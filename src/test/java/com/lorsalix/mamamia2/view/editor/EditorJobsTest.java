/*
 * Robolectric tests that drive the editor screens end to end against the test's forum server. Each
 * test signs in, hands a screen its input through an AppHelper temp value or a tap on the screen
 * that normally opens it, fills the title and content blocks, and attaches a photo through a faked
 * camera result. It then publishes or leaves from the menu and reads the outcome back with the
 * same ForumApi list, reply and draft queries the app uses. Asynchronous work is settled with idle
 * and waitFor, and server.holdNext and release control the order in which answers arrive.
 */
package com.lorsalix.mamamia2.view.editor;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.view.AppCase;
import com.lorsalix.mamamia2.view.MainAct;
import com.lorsalix.mamamia2.view.SearchAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest extends AppCase {

    /**
     * Reaches the opening text box by position: the first child of R.id.et2 is the block
     * container, and its first child is the first text block. A layout that reorders these
     * children breaks every test that uses this helper.
     */
    private static EditText contentBlock(Activity editor) {
        return (EditText) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.et2)).getChildAt(0)).getChildAt(0);
    }

    /** The caption box of the first picture in the editor. */
    private static EditText captionOf(Activity editor) {
        // Child 1 of the block container is the picture added after the first text block, and
        // child 1 of that picture view is its caption box. This only holds once takePhoto has
        // added a picture.
        ViewGroup blocks = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.et2)).getChildAt(0);
        return (EditText) ((ViewGroup) blocks.getChildAt(1)).getChildAt(1);
    }

    /** Takes a photo with the editor's camera button; returns the picture's file name. */
    private static String takePhoto(Activity editor) throws Exception {
        // The camera button starts a capture intent, which the shadow records instead of
        // launching; its EXTRA_OUTPUT is the content Uri where the editor expects the picture.
        editor.findViewById(R.id.iv2).performClick();
        Intent camera = shadowOf(editor).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the file behind the FileProvider's "external" root
        try (InputStream in = EditorJobsTest.class.getResourceAsStream("/forumstub/pictures/pic_circle.png");
             OutputStream out = new FileOutputStream(AppConfig.externalRoot + photo.getPath().substring("/external/".length()))) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, so the > 0 test ends the copy there.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
        // The OK result is delivered only after the file is fully written, so the editor reads a
        // complete picture; idle then lets the editor finish handling the result.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // The last path segment is the file name, which the published post's first image must
        // carry.
        return photo.getLastPathSegment();
    }

    /**
     * Hands the request to await and casts the answer's data to a post list; callers take index 0
     * as the post they have just written.
     */
    private static ArrayList<ForumApi.PostInfo> boardList(final int boardId, final int typeMask) throws Exception {
        // The board lists' own request (BoardForumFragment, BoardAsksFrag).
        return (ArrayList<ForumApi.PostInfo>) await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.getPostList(boardId, null, null, 0, new int[]{1}, typeMask, 7, 10, cb);
            }
        }).data;
    }

    @Test
    public void postWrittenInRichEditorAppearsInItsBoardList() throws Exception {
        signIn("alice", "alice123");
        // The forum tab's new-post button: the board picker with the whole forum tree.
        AppHelper.putTempValue(EditorRichBoardAct.EXTRA_DATA, ForumApi.getBoardInfo(AppConfig.BoardType.FORUM));
        EditorRichBoardAct picker = start(EditorRichBoardAct.class, null);
        // Submit starts disabled while no board is chosen; tapping a board row and letting the
        // click settle enables it.
        assertTrue(!picker.findViewById(R.id.submit).isEnabled());
        find(picker, "0-1岁").performClick();
        idle();
        assertTrue(picker.findViewById(R.id.submit).isEnabled());
        picker.findViewById(R.id.submit).performClick();
        // The editor is the activity the picker started on submit, so it gets the chosen board
        // from the picker rather than from a temp value put here.
        final EditorRichTextAct editor = next(picker, EditorRichTextAct.class);

        ((EditText) editor.findViewById(R.id.et1)).setText("Night feeds");
        contentBlock(editor).setText("Keep the light low & talk softly.");
        String photo = takePhoto(editor);
        // menuItem2 publishes; the result arrives asynchronously, so the success toast is awaited
        // before the checks.
        tapMenu(editor, R.id.menuItem2);

        waitFor(toasted(editor.getString(R.string.editor_msg_richPostSuccess)));
        // A successful publish closes the editor and leaves no draft, unlike leaving with back,
        // which keeps one.
        assertTrue(editor.isFinishing() && DraftStore.getDrafts().isEmpty());
        // Board 10 is read with the same mask its list screen uses; the first post must carry the
        // title, the signed-in account's display name, and the photo's file name as its first
        // image.
        ForumApi.PostInfo posted = boardList(10, 0x40001).get(0);
        assertEquals("Night feeds", posted.post.title);
        assertEquals("小雨妈妈", posted.user.name);
        assertEquals(photo, posted.post.images.get(0).name);
    }

    @Test
    public void newQuestionTakesTheTagsPickedAfterItsTextAndSearchFindsItByTag() throws Exception {
        signIn("alice", "alice123");
        // The asks page's new-question button.
        MainAct main = start(MainAct.class, null);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_community);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // idle lets the tab change settle before the floating button of the selected page is
        // tapped.
        idle();
        main.findViewById(R.id.fab).performClick();
        EditorRichTextAct editor = next(main, EditorRichTextAct.class);
        ((EditText) editor.findViewById(R.id.et1)).setText("一岁宝宝晚上总哭闹");
        contentBlock(editor).setText("最近每晚醒三四次，怎么哄都不行。");
        // For a question, publish does not post yet: it opens the tag screen, and the question
        // goes out only from that screen's submit.
        tapMenu(editor, R.id.menuItem2);
        EditorRichTagsAct tags = next(editor, EditorRichTagsAct.class);
        find(tags, "睡眠").performClick();
        find(tags, "新生儿").performClick();
        idle();
        tags.findViewById(R.id.submit).performClick();
        waitFor(toasted(tags.getString(R.string.editor_msg_richAsksSuccess)));
        // 524289 is the same value as 0x80001, the mask these tests use when reading board 4's
        // questions.
        ForumApi.PostInfo asked = boardList(4, 524289).get(0);
        assertEquals("一岁宝宝晚上总哭闹", asked.post.title);
        // The tag ids come back in tap order; the wiki filter test shows 新生儿 as id 3, so the first
        // tapped tag is 5.
        assertEquals("[5, 3]", Arrays.toString(asked.post.tagIds));

        // menuItem1 opens search. The query is only the tag name, which appears in neither the
        // title nor the content, so a hit proves the search matches by tag.
        shadowOf(main).clickMenuItem(R.id.menuItem1);
        SearchAct search = next(main, SearchAct.class);
        EditText edit = (EditText) search.findViewById(R.id.searchEdit);
        edit.setText("睡眠");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForText(search.findViewById(R.id.listResult), "一岁宝宝晚上总哭闹");
    }

    @Test
    public void leftEditorKeepsDraftThatDraftBoxListsAndReopens() throws Exception {
        signIn("alice", "alice123");
        // The forum tab's new-post button on a board without sub-boards.
        AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, AppHelper.createPictureRequest(11, false, 0x40001, 1));
        EditorRichTextAct editor = start(EditorRichTextAct.class, null);
        ((EditText) editor.findViewById(R.id.et1)).setText("Toddler naps");
        contentBlock(editor).setText("Two naps or one?");
        takePhoto(editor);
        captionOf(editor).setText("nap chart");
        // Back saves the draft instead of discarding it, and the saved toast confirms the save
        // before the screen finishes.
        editor.onBackPressed();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.editor_msg_richDraftSaved), ShadowToast.getTextOfLatestToast());

        // The profile tab's draft box row.
        EditorRichDraftAct box = start(EditorRichDraftAct.class, null);
        // The draft box preview joins the text block and a placeholder for each picture with a
        // space, so the row reads the content followed by the image placeholder.
        assertTrue(find(box, "Two naps or one? " + box.getString(R.string.editor_widget_richDraftImgPlaceholder)) != null);
        tapRow(decor(box), "Toddler naps");
        EditorRichTextAct reopened = next(box, EditorRichTextAct.class);
        // Title, first block and caption all return, so the draft keeps the block order: text,
        // then the picture with its caption.
        assertEquals("Toddler naps", ((EditText) reopened.findViewById(R.id.et1)).getText().toString());
        assertEquals("Two naps or one?", contentBlock(reopened).getText().toString());
        assertEquals("nap chart", captionOf(reopened).getText().toString());
    }

    @Test
    public void wikiFilterCountsThePostsAndKeepsTheChosenKeyword() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppMain.getInstance().getUserList() != null;
            }
        });
        // The wiki tab's filter button.
        final EditorWikiFilterAct filter = start(EditorWikiFilterAct.class, null);
        waitFor(shows(filter, "新生儿"));
        find(filter, "新生儿").performClick();
        // The count is built from the same format string the screen uses; 2 is the number of posts
        // the test data gives this tag.
        waitFor(shows(filter, String.format(filter.getString(R.string.editor_widget_wikiFilterPostNumber), 2)));
        // btn2 confirms the choice. The screen finishes with RESULT_OK and stores the choice as
        // JSON under Logic.Encyclopedia.Filter, grouped by category name, with each tag's id and
        // name.
        filter.findViewById(R.id.btn2).performClick();
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals("{\"阶段\":[{\"id\":3,\"name\":\"新生儿\"}]}",
                Settings.getInstance().getString("Logic.Encyclopedia.Filter", null));
    }

    @Test
    public void answerWrittenInRichEditorJoinsTheQuestion() throws Exception {
        signIn("alice", "alice123");
        // The first question of board 4 becomes the one to answer.
        final ForumApi.PostInfo question = ((ArrayList<ForumApi.PostInfo>) await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.getPostList(4, null, null, 0, new int[]{1}, 0x80001, 7, 10, cb);
            }
        }).data).get(0);
        // A question page's answer button.
        EditorRichDraftAct host = start(EditorRichDraftAct.class, null);
        AppHelper.showReplyDialog(true, host,
                AppHelper.createLongTextRequest(question.post.id, question.post.title, question.toJson()), null);
        final EditorRichTextAct editor = next(host, EditorRichTextAct.class);
        // The long-text request carries the question's id, title and JSON; with it the editor
        // titles itself as a new answer.
        assertEquals(editor.getString(R.string.editor_title_newAnswer), ((TextView) editor.findViewById(R.id.title)).getText().toString());
        contentBlock(editor).setText("Warm water and a dark room helped us.");
        tapMenu(editor, R.id.menuItem2);
        waitFor(toasted(editor.getString(R.string.editor_msg_richAnswerSuccess)));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        ArrayList<ForumApi.Reply> answers = (ArrayList<ForumApi.Reply>) await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.queryPostReplyList(question.post.id, 1, new int[]{1}, 0, 10, false, cb);
            }
        }).data;
        assertEquals("小雨妈妈", answers.get(0).author.name);
        // The stored content is HTML in which spaces became &nbsp;, so the check looks for
        // "Warm&nbsp;water". The assertion message prints the whole content when the check fails.
        assertTrue(answers.get(0).content, answers.get(0).content.contains("Warm&nbsp;water"));
    }

    /**
     * Same request as boardList but returns only the first post; get(0) throws when the board has
     * no posts.
     */
    private static ForumApi.PostInfo firstPost(final int boardId, final int typeMask) throws Exception {
        return ((ArrayList<ForumApi.PostInfo>) await(new Request() {
            public long send(ForumApi.RequestCallback cb) {
                return ForumApi.getPostList(boardId, null, null, 0, new int[]{1}, typeMask, 7, 10, cb);
            }
        }).data).get(0);
    }

    @Test
    public void publishNeedsTitleAndContentAndCutsALongTitle() throws Exception {
        signIn("alice", "alice123");
        AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, AppHelper.createPictureRequest(11, false, 0x40001, 1));
        EditorRichTextAct editor = start(EditorRichTextAct.class, null);
        // With both fields empty, publish stops at the title check. With a title but no content,
        // it stops at the content check. The editor stays open in both cases.
        tapMenu(editor, R.id.menuItem2);
        assertEquals(editor.getString(R.string.editor_msg_richNeedName), ShadowToast.getTextOfLatestToast());
        EditText title = (EditText) editor.findViewById(R.id.et1);
        title.setText("Naps");
        tapMenu(editor, R.id.menuItem2);
        assertEquals(editor.getString(R.string.editor_msg_richNeedContent), ShadowToast.getTextOfLatestToast());
        assertTrue(!editor.isFinishing());

        // The 45-character title is over the 40-character limit. The field keeps the first 40
        // characters, and the toast states the limit through its format string.
        String longTitle = "0123456789012345678901234567890123456789ABCDE";
        title.setText(longTitle);
        idle();
        assertEquals(longTitle.substring(0, 40), title.getText().toString());
        assertEquals(String.format(editor.getString(R.string.editor_msg_richNameLengthIsInvalid), 40), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postRefusedByTheServerStaysInTheDraftBox() throws Exception {
        signIn("alice", "alice123");
        // An expired token makes the server refuse the post; after the failure toast, the draft
        // box must still list the post by its title.
        AppHelper.setToken("expired");
        AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, AppHelper.createPictureRequest(11, false, 0x40001, 1));
        final EditorRichTextAct editor = start(EditorRichTextAct.class, null);
        ((EditText) editor.findViewById(R.id.et1)).setText("Lost post");
        contentBlock(editor).setText("Will it stay?");
        tapMenu(editor, R.id.menuItem2);
        waitFor(toasted(editor.getString(R.string.editor_msg_richPostFailure)));
        EditorRichDraftAct box = start(EditorRichDraftAct.class, null);
        assertTrue(find(box, "Lost post") != null);
    }

    @Test
    public void replyDraftsOpenTheirOwnPostAndCanBeRemoved() throws Exception {
        // A wiki post from board 2 and a question from board 4 give one comment target and one
        // answer target.
        ForumApi.PostInfo wiki = firstPost(2, 0x20001);
        ForumApi.PostInfo question = firstPost(4, 0x80001);
        // As the editor saves the drafts of a comment (on a wiki page) and of an answer.
        for (DraftStore.Draft d : new DraftStore.Draft[]{
                AppHelper.createTextRequest(wiki.post.id, wiki.post.title, wiki.toJson()),
                AppHelper.createLongTextRequest(question.post.id, question.post.title, question.toJson())}) {
            // Each draft gets one text block before DraftStore.save stores it, as the editor
            // would.
            d.contents.add("to finish later");
            DraftStore.save(d);
        }
        EditorRichDraftAct box = start(EditorRichDraftAct.class, null);
        // Each row is the parent of its title text; btn1 holds the row's open action and tv3 its
        // type label.
        View comment = (View) find(box, wiki.post.title).getParent();
        View answer = (View) find(box, question.post.title).getParent();
        assertEquals(box.getString(R.string.editor_widget_richDraftPost), ((TextView) comment.findViewById(R.id.btn1)).getText().toString());
        assertTrue(((TextView) answer.findViewById(R.id.tv3)).getText().toString().startsWith("问答 · "));

        // A comment draft opens the news detail screen with type "wiki"; an answer draft opens the
        // question detail screen. The started intents are read from the shadow in that order.
        comment.findViewById(R.id.btn1).performClick();
        Intent detail = shadowOf(box).getNextStartedActivity();
        assertEquals(DetailNewsAct.class.getName(), detail.getComponent().getClassName());
        assertEquals("wiki", detail.getStringExtra("type"));
        answer.findViewById(R.id.btn1).performClick();
        assertEquals(DetailAsksAct.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());

        // btn2 deletes the draft. Exactly one draft remains stored, and its row is gone from the
        // list.
        comment.findViewById(R.id.btn2).performClick();
        idle();
        assertEquals(box.getString(R.string.editor_msg_richDraftDeleteSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DraftStore.load().size());
        assertTrue(find(box, wiki.post.title) == null);
    }

    @Test
    public void editorScreensStartedWithoutTheirDataCloseWithAMessage() {
        // As after the process was recreated: the temp value the screen was started with is gone.
        for (Class<? extends Activity> type : Arrays.asList(EditorRichBoardAct.class, EditorRichTextAct.class)) {
            // No temp value was put, so each screen closes at once with the missing-data toast.
            Activity act = start(type, null);
            assertTrue(act.isFinishing());
            assertEquals(act.getString(R.string.editor_msg_richNeedPreData), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The screen's newest request still in flight. */
    private static long lastRequest(EditorTopicSearchAct act) {
        // The pending ids are read under the screen's own lock. Taking the last one as the newest
        // relies on ids growing with each request and on the snapshot keeping ascending order; an
        // empty snapshot throws.
        long[] ids = AppHelper.snapshotLockedIds(act.requestLock, act.pendingIds);
        return ids[ids.length - 1];
    }

    /**
     * A request counts as answered once its id is no longer pending. binarySearch returns a
     * negative value when the id is absent and is only correct on an ascending snapshot.
     */
    private static Callable<Boolean> answered(final EditorTopicSearchAct act, final long id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.binarySearch(AppHelper.snapshotLockedIds(act.requestLock, act.pendingIds), id) < 0;
            }
        };
    }

    /**
     * The add button sits in the same row as the tag's text.
     */
    private static Button addButton(Activity act, String tag) {
        return (Button) ((View) find(act, tag).getParent()).findViewById(R.id.btn_add);
    }

    @Test
    public void topicSearchShowsTheLatestKeysTagsAndEachRowItsOwnState() throws Exception {
        signIn("alice", "alice123");
        EditorTopicSearchAct act = start(EditorTopicSearchAct.class, null);
        EditText input = (EditText) act.findViewById(R.id.editSearch);
        // The answer for the first key comes after the answer for the second.
        server.holdNext("\"孕\"");
        input.setText("孕");
        // The held request's id is read right after the first key is typed, before the second key
        // starts a newer request.
        long request = lastRequest(act);
        input.setText("睡");
        waitFor(shows(act, "睡眠"));
        server.release();
        waitFor(answered(act, request));
        // The late answer for the first key must not replace the list shown for the second key.
        assertTrue(find(act, "睡眠") != null && find(act, "孕期") == null);

        // Add is tapped, and the row shows another tag before the answer comes.
        server.holdNext("tagId");
        // The add request is held while the list switches keys. The row now showing the other tag
        // must show its own add label, not the pending state of the tag tapped earlier.
        addButton(act, "睡眠").performClick();
        request = lastRequest(act);
        input.setText("孕");
        waitFor(shows(act, "孕期"));
        server.release();
        waitFor(answered(act, request));
        assertEquals(act.getString(R.string.editor_widget_topicAdd), addButton(act, "孕期").getText().toString());

        // A removal the server refuses leaves the tag added, and a later tap removes it.
        input.setText("睡");
        waitFor(shows(act, "睡眠"));
        // The real token is kept so the loop can send one removal with an expired token, which the
        // server refuses, and then one with the real token.
        String token = AppHelper.getToken();
        for (String sent : new String[]{"expired", token}) {
            AppHelper.setToken(sent);
            server.holdNext("tagId");
            addButton(act, "睡眠").performClick();
            request = lastRequest(act);
            server.release();
            waitFor(answered(act, request));
            Thread.sleep(1000); // taps closer together count as one
        }
        // The refused removal left the tag added and the second tap removed it, so the button
        // reads add again.
        assertEquals(act.getString(R.string.editor_widget_topicAdd), addButton(act, "睡眠").getText().toString());
    }

    @Test
    public void wikiFilterTakesTagsLoadedAfterItsListIsShown() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppMain.getInstance().getUserList() != null;
            }
        });
        // Queuing the tasks instead of running them lets the test choose the thread that runs the
        // tag load.
        final ArrayList<Runnable> loads = new ArrayList<>();
        // Every AsyncTask started after this point is only added to loads.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable load) {
                loads.add(load);
            }
        });
        EditorWikiFilterAct filter = start(EditorWikiFilterAct.class, null);
        // The tag list loads on a worker once the screen is shown.
        final Throwable[] failure = new Throwable[1];
        // The first queued task is the tag load, run on its own thread as a worker would run it.
        // Throwables are caught into failure because an exception on another thread would not fail
        // the test by itself.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    loads.get(0).run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        worker.start();
        // join makes sure the load has ended before failure is read.
        worker.join();
        assertNull(failure[0]);
        // Tags loaded after the screen was shown must still reach its list.
        waitFor(shows(filter, "新生儿"));
    }
}
