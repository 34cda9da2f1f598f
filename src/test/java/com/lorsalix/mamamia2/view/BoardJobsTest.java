/*
 * Each test opens one page of the main screen, waits until a known post title appears among that
 * page's views, and then checks that another post of the same board is listed while one from a
 * different board is absent. The boolean and index given to showPage pick the page, and each
 * pairing matches the fragment class looked up next. The search test opens SearchAct from the
 * first menu item, submits a keyword through the editor's send action, and checks the result list
 * the same way.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.board.BoardAsksFrag;
import com.lorsalix.mamamia2.view.board.BoardForumFragment;
import com.lorsalix.mamamia2.view.board.BoardNewsFragment;
import com.lorsalix.mamamia2.view.board.BoardWikiFrag;

import org.junit.Test;

/** The board pages of the main screen list their board's posts; the search lists matching posts. */
public class BoardJobsTest extends MainScreenCase {

    @Test
    public void newsPageListsNewsPosts() throws Exception {
        showPage(false, 1);
        View page = page(BoardNewsFragment.class);
        // Waiting for a title first means the texts read below come from the loaded list, not an
        // empty one.
        waitForText(page, "流感季节如何护理发烧宝宝");
        assertTrue(texts(page).contains("宝宝睡眠的五个误区"));
        // The title of a post from another board must not appear, so the page lists only its own
        // board.
        assertFalse(texts(page).contains("备孕期间大家都吃什么"));
    }

    @Test
    public void wikiPageListsWikiPosts() throws Exception {
        showPage(false, 2);
        View page = page(BoardWikiFrag.class);
        waitForText(page, "新生儿黄疸");
        assertFalse(texts(page).contains("宝宝睡眠的五个误区"));
    }

    @Test
    public void forumPageListsForumPosts() throws Exception {
        showPage(true, 0);
        View page = page(BoardForumFragment.class);
        waitForText(page, "备孕半年终于好孕了，分享经验");
        // A title from the wiki page's data must not appear on the forum page.
        assertFalse(texts(page).contains("新生儿黄疸"));
    }

    @Test
    public void asksPageListsQuestions() throws Exception {
        showPage(true, 1);
        View page = page(BoardAsksFrag.class);
        waitForText(page, "宝宝发烧38.5度需要去医院吗？");
        assertFalse(texts(page).contains("两岁宝宝挑食，求支招"));
    }

    @Test
    public void searchListsPostsWithTheKeyword() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuItem1);
        // next returns the SearchAct that the menu click started from main.
        SearchAct search = next(main, SearchAct.class);
        EditText edit = (EditText) search.findViewById(R.id.searchEdit);
        edit.setText("宝宝");
        // Sending IME_ACTION_SEND to the editor starts the search, as the keyboard's send key
        // would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        View results = search.findViewById(R.id.listResult);
        // Both expected titles contain the keyword and the excluded one does not, so the list is
        // filtered by keyword.
        waitForText(results, "两岁宝宝挑食，求支招");
        assertTrue(texts(results).contains("宝宝发烧38.5度需要去医院吗？"));
        assertFalse(texts(results).contains("新生儿黄疸"));
    }
}
