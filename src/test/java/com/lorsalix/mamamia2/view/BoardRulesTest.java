/*
 * Drives the board pages of MainAct through MainScreenCase and the Ui helpers against the
 * inherited server, and checks what each page shows after a user action. Each test acts through
 * views and then polls with waitFor or waitForText, which idle the main looper until the expected
 * text appears or ten seconds pass. Some tests stop and restart server to make loads fail, change
 * AppHelper's static board map through reflection, or edit adapter rows in place. Because that map
 * is static, any test that changes it must put it back for the tests that run later.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.StubServer;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.view.board.BoardAsksFrag;
import com.lorsalix.mamamia2.view.board.BoardForumFragment;
import com.lorsalix.mamamia2.view.board.BoardHeadlineFragment;
import com.lorsalix.mamamia2.view.board.BoardNewsFragment;
import com.lorsalix.mamamia2.view.board.BoardWikiFrag;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.view.editor.EditorWikiFilterAct;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Rules the board pages and the search rest on: narrowing choices, sign-in gates, failed loads, result types. */
public class BoardRulesTest extends MainScreenCase {

    @Test
    public void forumListFollowsChosenSortAndSubBoardAndTakesNewThreadsThere() throws Exception {
        // Signed in first, so the fab at the end leads to EditorRichTextAct rather than to the
        // sign-in screen.
        signIn("bob", "bob123");
        showPage(true, 0);
        final View forum = page(BoardForumFragment.class);
        waitForText(forum, "备孕半年终于好孕了，分享经验");
        // With the default sort the first title lies above the second; order requires both titles
        // to show and compares where each first appears in texts(forum).
        assertTrue(order(forum, "备孕半年终于好孕了，分享经验", "两岁宝宝挑食，求支招"));
        // After the click the sort TabLayout is reached through subSort's tag, and its third tab
        // is selected directly; the new order is polled because the list reloads asynchronously.
        forum.findViewById(R.id.subSort).performClick();
        ((TabLayout) forum.findViewById(R.id.subSort).getTag()).getTabAt(2).select();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return order(forum, "两岁宝宝挑食，求支招", "备孕半年终于好孕了，分享经验");
            }
        });

        // The sub-board selector is held in subBoard's tag. It is read before the click, and the
        // click makes it show the board rows.
        View selector = (View) forum.findViewById(R.id.subBoard).getTag();
        forum.findViewById(R.id.subBoard).performClick();
        // Two levels are chosen in turn: first the parent board's row, then the child row that
        // appears once the parent is picked.
        waitForText(selector, "育儿");
        tapRow(selector, "育儿");
        waitForText(selector, "0-1岁");
        tapRow(selector, "0-1岁");
        // Both the label and the list must switch to the chosen sub-board, and threads from the
        // unnarrowed list must be gone.
        waitForText(forum.findViewById(R.id.subBoardText), "0-1岁");
        waitForText(forum.findViewById(R.id.list_view), "宝宝三个月夜醒频繁怎么办");
        assertFalse(texts(forum).contains("备孕半年终于好孕了，分享经验"));
        // The fab stores a draft in AppHelper.tempValues under POST_DATA_KEY before the editor is
        // taken with next; its boardId must be 10, the sub-board chosen above.
        main.findViewById(R.id.fab).performClick();
        assertEquals(10, ((DraftStore.AsksDraft) AppHelper.tempValues.get(EditorRichTextAct.POST_DATA_KEY)).boardId);
        next(main, EditorRichTextAct.class);
    }

    @Test
    public void savedWikiFilterNarrowsTheWikiList() throws Exception {
        // Wiki is tab 2 of the non-community group; the unfiltered list shows an entry that the
        // filter later removes.
        showPage(false, 2);
        View wiki = page(BoardWikiFrag.class);
        waitForText(wiki, "新生儿黄疸");
        // view2 starts EditorWikiFilterAct, but the test never runs that screen: it writes the
        // filter JSON into Settings itself and hands RESULT_OK with no data back to main.
        wiki.findViewById(R.id.view2).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorWikiFilterAct.class.getName(), editor.getComponent().getClassName());
        Settings.getInstance().putString("Logic.Encyclopedia.Filter", "{\"阶段\":[{\"id\":1,\"name\":\"孕期\"}]}");
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, null);
        // subFilter counts the chosen values, here (1) for the single stage in the JSON, and the
        // list narrows to that stage.
        waitForText(wiki.findViewById(R.id.subFilter), "(1)");
        waitForText(wiki, "孕早期需要补充叶酸吗");
        assertFalse(texts(wiki).contains("新生儿黄疸"));
    }

    @Test
    public void asksTabsPastTheFirstNeedSignInThenListFollowedAnswersAndInvitations() throws Exception {
        // Opened while signed out: selecting tab 3 must start AccSignInAct and leave tab 0
        // selected.
        showPage(true, 1);
        View page = page(BoardAsksFrag.class);
        TabLayout tabs = (TabLayout) page.findViewById(R.id.tabLayout);
        waitForText(page, "宝宝发烧38.5度需要去医院吗？");
        tabs.getTabAt(3).select();
        next(main, AccSignInAct.class);
        assertEquals(0, tabs.getSelectedTabPosition());

        // After signIn the same tabs load. list_view3 holds answers the user follows, and
        // list_view4 holds the questions the user was invited to.
        signIn("alice", "alice123");
        tabs.getTabAt(2).select();
        waitForText(page.findViewById(R.id.list_view3), "一般建议满6个月开始添加辅食。");
        tabs.getTabAt(3).select();
        waitForText(page.findViewById(R.id.list_view4), "孕晚期失眠怎么办？");
        assertTrue(texts(page.findViewById(R.id.list_view4)).contains("几个月开始添加辅食比较好？"));
    }

    @Test
    public void failedLoadShowsRetryThatLoadsAgain() throws Exception {
        // The server is stopped before the page loads, so the news tab shows the load-failed text
        // instead of a list.
        server.stop();
        showPage(false, 1);
        View page = page(BoardNewsFragment.class);
        String retry = main.getString(R.string.detail_widget_dataLoadFailedClick);
        waitForText(page, retry);
        // A new server is started and kept in server. The retry row is the grandparent of the
        // failed text; clicking it must load the list again and remove the retry text.
        server = StubServer.start();
        ((View) find(page, retry).getParent().getParent()).performClick();
        waitForText(page, "流感季节如何护理发烧宝宝");
        assertFalse(texts(page).contains(retry));
    }

    @Test
    public void searchWarnsOnEmptyQueryAndNoMatchAndOpensEachResultInItsScreen() throws Exception {
        // menuItem1 on main opens SearchAct, and the screen is taken from main's started intents.
        shadowOf(main).clickMenuItem(R.id.menuItem1);
        SearchAct search = next(main, SearchAct.class);
        EditText edit = (EditText) search.findViewById(R.id.searchEdit);
        View results = search.findViewById(R.id.listResult);
        // Sending while the field is empty must toast queryEmpty.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(toasted(search.getString(R.string.search_msg_queryEmpty)));

        search("没有这样的帖子", edit);
        waitFor(toasted(search.getString(R.string.search_msg_resultEmpty)));

        // A match opens the screen of its own kind: a question row opens DetailAsksAct.
        search("宝宝", edit);
        waitForText(results, "宝宝发烧38.5度需要去医院吗？");
        tapRow(results, "宝宝发烧38.5度需要去医院吗？");
        next(search, DetailAsksAct.class);

        search("辅食", edit);
        waitForText(results, "辅食添加的顺序");
        tapRow(results, "辅食添加的顺序");
        // A wiki row opens DetailNewsAct, whose title must be the wiki board's name.
        DetailNewsAct wiki = next(search, DetailNewsAct.class);
        assertEquals(wiki.getString(R.string.board_title_wiki), ((TextView) wiki.findViewById(R.id.title)).getText().toString());
    }

    /** The search button takes one tap a second. */
    private static void search(String keyword, EditText edit) throws Exception {
        // Waiting 1100 ms clears the one-second gap the button needs, so each send counts and
        // callers need no wait of their own.
        Thread.sleep(1100);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    @Config(qualifiers = "h480dp") // the first page fills the screen: the next one loads when scrolled to
    public void failedLoadMoreLeavesPagingOpen() throws Exception {
        View page = page(BoardHeadlineFragment.class);
        waitForText(page, "孕晚期失眠怎么办？");
        final ListView list = (ListView) page.findViewById(R.id.list_view);
        // shown is the ListView's count after the first page; any header or footer rows are
        // included in it.
        final int shown = list.getCount();
        // scrolled to the end while the server is away: that load fails
        server.stop();
        // Scrolls 100 px at a time and idles after each step until the last row is visible;
        // reaching the end starts the load that fails.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(100);
            idle();
        }
        // About a second of idling, with sleeps in between, lets the failed request return and its
        // failure reach the list.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        // back again, a scroll at the end loads the next page
        server = StubServer.start();
        // Each poll scrolls up 10 px and back down, so the list sees a scroll at its end again. A
        // count above shown proves the failure did not close paging.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.scrollListBy(-10);
                list.scrollListBy(10);
                return list.getCount() > shown;
            }
        });
    }

    @Test
    public void forumNewButtonWithoutBoardTreeLoadsTheTreeAgain() throws Exception {
        signIn("bob", "bob123");
        // itemsByKey is private and static in AppHelper; reflection reaches the live map, so
        // removing the forum entry makes the board tree look as if it was never loaded.
        Field cache = AppHelper.class.getDeclaredField("itemsByKey");
        cache.setAccessible(true);
        Map<String, ForumApi.BoardInfo> boards = (Map<String, ForumApi.BoardInfo>) cache.get(null);
        String key = AppConfig.BoardType.FORUM.getId();
        ForumApi.BoardInfo forum = boards.remove(key);
        // The finally block restores the entry even when an assertion fails. The put inside the
        // try is the one the fab's reload must find.
        try {
            showPage(true, 0);
            View label = page(BoardForumFragment.class).findViewById(R.id.subBoardText);
            // With no tree, the sub-board label shows the load-failed text.
            waitForText(label, main.getString(R.string.boardForum_widget_loadFailed));
            boards.put(key, forum);
            // With the entry back, the fab must load the tree again, and the label changes to the
            // sub-board prompt.
            main.findViewById(R.id.fab).performClick();
            waitForText(label, main.getString(R.string.boardForum_widget_subBoard));
        } finally {
            boards.put(key, forum);
        }
    }

    @Test
    public void followedAnswerCountingOtherThanOneKeepsNothingTheRowShowedBefore() throws Exception {
        signIn("alice", "alice123");
        showPage(true, 1);
        View page = page(BoardAsksFrag.class);
        waitForText(page, "宝宝发烧38.5度需要去医院吗？");
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(2).select();
        ListView answers = (ListView) page.findViewById(R.id.list_view3);
        waitForText(answers, "一般建议满6个月开始添加辅食。");
        // Sets count to 2 on every BoardEntry row in place and skips other items. Notifying the
        // adapter wrapped by HeaderViewListAdapter rebinds the rows, and neither the answer nor
        // the question text shown with count 1 may remain.
        for (int i = 0; i < answers.getCount(); i++)
            if (answers.getItemAtPosition(i) instanceof ForumApi.BoardEntry)
                ((ForumApi.BoardEntry) answers.getItemAtPosition(i)).count = 2;
        ((BaseAdapter) ((HeaderViewListAdapter) answers.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        idle();
        assertFalse(texts(answers).contains("一般建议满6个月开始添加辅食。"));
        assertFalse(texts(answers).contains("几个月开始添加辅食比较好？"));
    }
}
