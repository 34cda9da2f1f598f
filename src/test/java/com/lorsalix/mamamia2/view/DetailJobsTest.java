/*
 * Opens posts from the board cards with openCard, takes each screen the app starts with next, and
 * checks titles, the HTML body given to the WebView, replies and sub-replies. body waits until the
 * WebView is shown and has data, then reads that data from Robolectric's shadow. rotated recreates
 * an activity and returns the new instance from ActivityStack. Tests that need a reply send it
 * first through Ui.reply as a signed-in user, so the screens opened afterwards fetch it.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.detail.DetailImageAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.view.detail.DetailReplyAct;
import com.lorsalix.mamamia2.view.detail.DetailReplySubAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Post details and replies, opened from the board cards as a user opens them. */
public class DetailJobsTest extends MainScreenCase {

    /** The body as the web view got it, once it shows. */
    private static String body(View root) throws Exception {
        final WebView web = (WebView) root.findViewById(R.id.web_view);
        // Both conditions are polled because data can be loaded before the view is shown. The
        // result is the raw data argument of the last loadDataWithBaseURL call.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return web.isShown() && shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The screen as a rotation leaves it: a new instance made from the old one's saved state. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T rotated(T activity) {
        // recreate replaces the activity with a new instance built from the saved state. After
        // idle the new one is on top of ActivityStack, and callers must use it from then on
        // instead of the old reference.
        activity.recreate();
        idle();
        return (T) ActivityStack.peek();
    }

    @Test
    public void newsDetailShowsArticle() throws Exception {
        openCard(false, 1, "流感季节如何护理发烧宝宝");
        DetailNewsAct detail = next(main, DetailNewsAct.class);
        // The title must show among the views and the article text inside the web body.
        assertTrue(texts(decor(detail)).contains("流感季节如何护理发烧宝宝"));
        assertTrue(body(decor(detail)).contains("多喝水、勤测体温"));
    }

    @Test
    public void forumDetailShowsBodyAndReplies() throws Exception {
        openCard(true, 0, "备孕半年终于好孕了，分享经验");
        DetailForumAct detail = next(main, DetailForumAct.class);
        waitForText(decor(detail), "恭喜恭喜！");
        assertTrue(texts(decor(detail)).contains("请问有吃什么保健品吗？"));
        assertTrue(body(decor(detail)).contains("坚持锻炼、规律作息"));
    }

    @Test
    public void asksDetailShowsAnswers() throws Exception {
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct detail = next(main, DetailAsksAct.class);
        waitForText(decor(detail), "我们一般超过39度才去医院。");
        assertTrue(body(decor(detail)).contains("精神还可以"));
    }

    @Test
    public void commentButtonListsRepliesWithTheirSubReplies() throws Exception {
        signIn("bob", "bob123");
        // A sub-reply to reply 11 of post 1 is sent before the post is opened, so the reply list
        // must fetch it under its parent reply.
        reply(1, 11, "我们也约好了");
        openCard(false, 1, "春季儿童疫苗接种提醒");
        DetailNewsAct detail = next(main, DetailNewsAct.class);
        // The new-reply text sits in the bottom bar; child 1 of that bar is the comment button.
        View reply = find(decor(detail), detail.getString(R.string.editor_title_newReply));
        ((ViewGroup) reply.getParent()).getChildAt(1).performClick();
        DetailReplyAct replies = next(detail, DetailReplyAct.class);
        waitForText(decor(replies), "已经预约了。");
        // The sub-reply must show inside reply_layout_child, not merely somewhere on the screen.
        waitForText(replies.findViewById(R.id.reply_layout_child), "我们也约好了");
    }

    @Test
    public void replySentFromTheReplyScreenIsListedThereAndOnThePost() throws Exception {
        signIn("bob", "bob123");
        openCard(true, 0, "备孕半年终于好孕了，分享经验");
        DetailForumAct detail = next(main, DetailForumAct.class);
        waitForText(decor(detail), "请问有吃什么保健品吗？");
        // Limiting the search to reply_text views taps the reply row itself.
        tapRow(decor(detail), R.id.reply_text, "请问有吃什么保健品吗？");
        DetailReplySubAct sub = next(detail, DetailReplySubAct.class);
        waitForText(decor(sub), "就是叶酸和维生素D，再加上坚持锻炼。");
        // The sub screen's web view gets the parent reply's text.
        assertTrue(shadowOf((WebView) sub.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("请问有吃什么保健品吗？"));

        // The new-reply button opens a PopupWindow; et1 takes the text and iv1 sends it, and the
        // reply must then show on the sub screen.
        find(decor(sub), sub.getString(R.string.editor_title_newReply)).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.et1)).setText("我们也在补叶酸");
        popup.getContentView().findViewById(R.id.iv1).performClick();
        waitForText(decor(sub), "我们也在补叶酸");

        // Finishing sub and giving its result code to detail replays the return by hand. detail
        // must then show the new reply and the count (5).
        sub.finish();
        shadowOf(detail).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), null);
        waitForText(decor(detail), "我们也在补叶酸");
        assertTrue(texts(decor(detail)).contains("(5)"));
    }

    @Test
    public void tappedPictureOpensViewerOnAllPictures() throws Exception {
        openCard(false, 1, "宝宝睡眠的五个误区");
        DetailNewsAct detail = next(main, DetailNewsAct.class);
        body(decor(detail));
        WebView web = (WebView) detail.findViewById(R.id.web_view);
        // The hit test is set to an image at that URL. A down and an up at the same point, 50 ms
        // apart, act as the tap that opens the viewer.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://x/MamaMia2/Release/Picture/pic_square.png"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        DetailImageAct viewer = next(detail, DetailImageAct.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        // The viewer holds the article's three pictures, with the tapped one current at index 1,
        // and one indicator dot for each picture.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, ((ViewGroup) viewer.findViewById(R.id.indicator)).getChildCount());

        // pages the pager lets go leave it: from the last page back to the first, two stay
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        // idle lets the pager remove the page it let go before its children are counted.
        idle();
        assertEquals(2, pager.getChildCount());

        // After rotation the adapter is rebuilt from saved state and still holds three pictures.
        viewer = rotated(viewer);
        pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void rotatedDetailsKeepTheirPost() throws Exception {
        openCard(false, 1, "春季儿童疫苗接种提醒");
        // Each detail screen is rotated right after it opens and must still show its own post.
        DetailNewsAct news = rotated(next(main, DetailNewsAct.class));
        assertTrue(texts(decor(news)).contains("春季儿童疫苗接种提醒"));
        View reply = find(decor(news), news.getString(R.string.editor_title_newReply));
        ((ViewGroup) reply.getParent()).getChildAt(1).performClick();
        DetailReplyAct replies = rotated(next(news, DetailReplyAct.class));
        waitForText(decor(replies), "已经预约了。");
        news.finish();

        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct asks = rotated(next(main, DetailAsksAct.class));
        waitForText(decor(asks), "我们一般超过39度才去医院。");
        asks.finish();

        openCard(true, 0, "备孕半年终于好孕了，分享经验");
        DetailForumAct forum = rotated(next(main, DetailForumAct.class));
        waitForText(decor(forum), "请问有吃什么保健品吗？");
        tapRow(decor(forum), R.id.reply_text, "请问有吃什么保健品吗？");
        // The sub-reply screen must keep its parent reply across rotation as well.
        DetailReplySubAct sub = rotated(next(forum, DetailReplySubAct.class));
        waitForText(decor(sub), "就是叶酸和维生素D，再加上坚持锻炼。");
    }
}
