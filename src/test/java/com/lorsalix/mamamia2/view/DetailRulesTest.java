/*
 * Checks rules of the detail screens by opening posts from board cards and driving their controls.
 * The rules cover related wiki articles, reply sort, late replies from an older sort, sub-reply
 * paging, the support and follow toggles, sign-in gates, invite lists and the report menu. sortBy
 * opens the reply sort popup and clicks one of its items. Repeated taps are spaced by sleeps of
 * about 1100 ms, as BoardRulesTest's search helper spaces its sends.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.view.detail.DetailReplySubAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.view.profile.ProfileFollowAct;
import com.lorsalix.mamamia2.view.setting.SettingFeedbackAct;
import com.lorsalix.mamamia2.view.setting.account.AccSignInAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Rules the detail screens rest on: related posts, reply order and paging, post actions, the menu. */
public class DetailRulesTest extends MainScreenCase {

    @Test
    public void wikiArticleRecommendsRelatedWikiArticle() throws Exception {
        openCard(false, 2, "辅食添加的顺序");
        DetailNewsAct detail = next(main, DetailNewsAct.class);
        waitForText(detail.findViewById(R.id.lay_recommend), "新生儿黄疸");
    }

    @Test
    public void answersFollowTheChosenSort() throws Exception {
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        final DetailAsksAct detail = next(main, DetailAsksAct.class);
        waitForText(decor(detail), "我们一般超过39度才去医院。");
        // The default order puts the first answer above the second; sorting by time, newest first,
        // must swap them.
        assertTrue(order(decor(detail), "精神好的话", "我们一般超过39度"));

        sortBy(detail, R.id.lay_sortbytime_desc);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return order(decor(detail), "我们一般超过39度", "精神好的话");
            }
        });
    }

    @Test
    public void repliesOfASupersededSortNeverReplaceTheChosenOne() throws Exception {
        openCard(true, 0, "备孕半年终于好孕了，分享经验");
        final DetailForumAct detail = next(main, DetailForumAct.class);
        waitForText(decor(detail), "恭喜恭喜！");
        // The time-ascending request is held by the server until release; awaitHeld returning true
        // shows that the request arrived.
        server.holdNext("queryPostReplyList");
        sortBy(detail, R.id.lay_sortbytime_asc);
        assertTrue(server.awaitHeld());
        Thread.sleep(1100);
        // Quality sort is chosen while the older request is still pending, and its order must show
        // first.
        sortBy(detail, R.id.lay_sortbyquailty);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return order(decor(detail), "恭喜恭喜！", "谢谢分享！");
            }
        });
        // the answer in time order comes after the one by quality
        server.release();
        // A second of sleep and an idle let the held answer arrive late. The list must keep
        // quality order, so the late reply list did not replace it.
        Thread.sleep(1000);
        idle();
        assertTrue(order(decor(detail), "谢谢分享！", "请问有吃什么保健品吗？"));
    }

    private static void sortBy(Activity detail, int item) {
        // The popup is the latest PopupWindow that Robolectric recorded for the application; item
        // is the id of one of its sort rows.
        detail.findViewById(R.id.reply_layout_sort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
    }

    @Test
    public void subRepliesPageOnWithoutRepeats() throws Exception {
        signIn("bob", "bob123");
        // Ten sub-replies to reply 6 of post 12 give the sub list rows to page through.
        for (int i = 1; i <= 10; i++)
            reply(12, 6, "第" + i + "条");
        String answer = "精神好的话可以先物理降温并观察，超过39度或精神差请及时就医。";
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct detail = next(main, DetailAsksAct.class);
        waitForText(decor(detail), answer);
        tapRow(decor(detail), answer);
        DetailReplySubAct sub = next(detail, DetailReplySubAct.class);
        waitForText(decor(sub), "谢谢医生！");
        String texts = texts(decor(sub));
        // The trailing newline keeps the first text from matching inside the tenth ("第1条" inside
        // "第10条"). Equal first and last indexes mean it shows exactly once.
        assertEquals(texts.indexOf("第1条\n"), texts.lastIndexOf("第1条\n"));
        assertTrue(texts.contains("第10条\n"));
    }

    @Test
    public void postActionsNeedSignInThenSupportCountsOnceAndEmptyListOpensTheEditor() throws Exception {
        openCard(true, 0, "备孕期间大家都吃什么");
        DetailForumAct detail = next(main, DetailForumAct.class);
        ViewGroup bar = (ViewGroup) find(decor(detail), detail.getString(R.string.editor_title_newReply)).getParent();
        // Child 2 of the action bar is the support count, which is "0" before anyone supports the
        // post.
        TextView support = (TextView) bar.getChildAt(2);
        assertEquals("0", support.getText().toString());
        support.performClick();
        next(detail, AccSignInAct.class);

        signIn("alice", "alice123");
        Thread.sleep(1100);
        // Signed in, one tap raises the count to 1. A second tap more than a second later must
        // leave it at 1.
        support.performClick();
        waitForText(bar, "1");
        Thread.sleep(1100);
        support.performClick();
        // 300 ms and an idle let any answer to the second tap land before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", support.getText().toString());

        // This post has no replies; tapping its empty-state row must open the editor.
        String empty = detail.getString(R.string.detail_widget_dataLoadEmpty4Reply);
        waitForText(decor(detail), empty);
        tapRow(decor(detail), empty);
        next(detail, EditorRichTextAct.class);
    }

    @Test
    public void replyToAReplyWhileSignedOutOpensSignInOnly() throws Exception {
        openCard(true, 0, "备孕半年终于好孕了，分享经验");
        DetailForumAct detail = next(main, DetailForumAct.class);
        waitForText(decor(detail), "就是叶酸和维生素D，再加上坚持锻炼。");
        tapRow(decor(detail), R.id.reply_text, "就是叶酸和维生素D，再加上坚持锻炼。");
        next(detail, AccSignInAct.class);
        // Only the sign-in screen may open; no reply popup may be recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void questionShowsAndTogglesFollowStateAndOpensAnswerEditorAndInviters() throws Exception {
        signIn("alice", "alice123");
        openCard(true, 1, "几个月开始添加辅食比较好？");
        DetailAsksAct detail = next(main, DetailAsksAct.class);
        TextView follow = (TextView) detail.findViewById(R.id.post_follow);
        // alice already follows this question; one tap must change the label to the follow text.
        waitForText(follow, detail.getString(R.string.already_attention));
        follow.performClick();
        waitForText(follow, detail.getString(R.string.attention));

        detail.findViewById(R.id.post_answer).performClick();
        next(detail, EditorRichTextAct.class);
        // post_invite opens ProfileFollowAct, which lists the users to invite.
        detail.findViewById(R.id.post_invite).performClick();
        ProfileFollowAct inviters = next(detail, ProfileFollowAct.class);
        waitForText(decor(inviters), "乐乐妈");
        assertTrue(texts(decor(inviters)).contains("豆豆爸爸"));
    }

    @Test
    public void inviteListWithNoInvitersShowsItsEmptyState() throws Exception {
        signIn("alice", "alice123");
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct detail = next(main, DetailAsksAct.class);
        waitForText(decor(detail), "我们一般超过39度才去医院。");
        detail.findViewById(R.id.post_invite).performClick();
        final ProfileFollowAct inviters = next(detail, ProfileFollowAct.class);
        // Waits until the loading text is gone, since the empty state has no text of its own to
        // wait for. The expected string is the title line followed by one empty line.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(decor(inviters)).contains(inviters.getString(R.string.detail_widget_dataLoading));
            }
        });
        // only the title and the empty state's blank tip show
        assertEquals(inviters.getString(R.string.invite_users) + "\n\n", texts(decor(inviters)));
    }

    @Test
    public void menuOpensErrorFormForArticlesAndReportFormForReplies() throws Exception {
        openCard(false, 1, "流感季节如何护理发烧宝宝");
        DetailNewsAct news = next(main, DetailNewsAct.class);
        // On an article, menuItem1 opens the feedback form as an error report; on a reply's sub
        // screen it opens the form as a report.
        shadowOf(news).clickMenuItem(R.id.menuItem1);
        SettingFeedbackAct form = next(news, SettingFeedbackAct.class);
        waitForText(decor(form), form.getString(R.string.detail_widget_error));

        news.finish();
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct asks = next(main, DetailAsksAct.class);
        waitForText(decor(asks), "我们一般超过39度才去医院。");
        tapRow(decor(asks), "我们一般超过39度才去医院。");
        DetailReplySubAct sub = next(asks, DetailReplySubAct.class);
        shadowOf(sub).clickMenuItem(R.id.menuItem1);
        form = next(sub, SettingFeedbackAct.class);
        waitForText(decor(form), form.getString(R.string.detail_widget_report));
    }
}
