package com.lorsalix.mamamia2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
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
        DetailNewsAct detail = Ui.next(main, DetailNewsAct.class);
        Ui.waitForText(detail.findViewById(R.id.lay_recommend), "新生儿黄疸");
    }

    @Test
    public void answersFollowTheChosenSort() throws Exception {
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        final DetailAsksAct detail = Ui.next(main, DetailAsksAct.class);
        Ui.waitForText(decor(detail), "我们一般超过39度才去医院。");
        assertTrue(order(detail, "精神好的话", "我们一般超过39度"));

        detail.findViewById(R.id.reply_layout_sort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.lay_sortbytime_desc).performClick();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return order(detail, "我们一般超过39度", "精神好的话");
            }
        });
    }

    private static boolean order(Activity a, String first, String second) {
        String texts = Ui.texts(decor(a));
        return texts.contains(first) && texts.contains(second) && texts.indexOf(first) < texts.indexOf(second);
    }

    @Test
    public void subRepliesPageOnWithoutRepeats() throws Exception {
        Ui.signIn("bob", "bob123");
        for (int i = 1; i <= 10; i++)
            Ui.reply(12, 6, "第" + i + "条");
        String answer = "精神好的话可以先物理降温并观察，超过39度或精神差请及时就医。";
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct detail = Ui.next(main, DetailAsksAct.class);
        Ui.waitForText(decor(detail), answer);
        Ui.tapRow(decor(detail), answer);
        DetailReplySubAct sub = Ui.next(detail, DetailReplySubAct.class);
        Ui.waitForText(decor(sub), "谢谢医生！");
        String texts = Ui.texts(decor(sub));
        assertEquals(texts.indexOf("第1条\n"), texts.lastIndexOf("第1条\n"));
        assertTrue(texts.contains("第10条\n"));
    }

    @Test
    public void postActionsNeedSignInThenSupportCountsOnceAndEmptyListOpensTheEditor() throws Exception {
        openCard(true, 0, "备孕期间大家都吃什么");
        DetailForumAct detail = Ui.next(main, DetailForumAct.class);
        ViewGroup bar = (ViewGroup) Ui.find(decor(detail), detail.getString(R.string.editor_title_newReply)).getParent();
        TextView support = (TextView) bar.getChildAt(2);
        assertEquals("0", support.getText().toString());
        support.performClick();
        Ui.next(detail, AccSignInAct.class);

        Ui.signIn("alice", "alice123");
        Thread.sleep(1100);
        support.performClick();
        Ui.waitForText(bar, "1");
        Thread.sleep(1100);
        support.performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", support.getText().toString());

        String empty = detail.getString(R.string.detail_widget_dataLoadEmpty4Reply);
        Ui.waitForText(decor(detail), empty);
        Ui.tapRow(decor(detail), empty);
        Ui.next(detail, EditorRichTextAct.class);
    }

    @Test
    public void questionShowsAndTogglesFollowStateAndOpensAnswerEditorAndInviters() throws Exception {
        Ui.signIn("alice", "alice123");
        openCard(true, 1, "几个月开始添加辅食比较好？");
        DetailAsksAct detail = Ui.next(main, DetailAsksAct.class);
        TextView follow = (TextView) detail.findViewById(R.id.post_follow);
        Ui.waitForText(follow, detail.getString(R.string.already_attention));
        follow.performClick();
        Ui.waitForText(follow, detail.getString(R.string.attention));

        detail.findViewById(R.id.post_answer).performClick();
        Ui.next(detail, EditorRichTextAct.class);
        detail.findViewById(R.id.post_invite).performClick();
        ProfileFollowAct inviters = Ui.next(detail, ProfileFollowAct.class);
        Ui.waitForText(decor(inviters), "乐乐妈");
        assertTrue(Ui.texts(decor(inviters)).contains("豆豆爸爸"));
    }

    @Test
    public void menuOpensErrorFormForArticlesAndReportFormForReplies() throws Exception {
        openCard(false, 1, "流感季节如何护理发烧宝宝");
        DetailNewsAct news = Ui.next(main, DetailNewsAct.class);
        shadowOf(news).clickMenuItem(R.id.menuItem1);
        SettingFeedbackAct form = Ui.next(news, SettingFeedbackAct.class);
        Ui.waitForText(decor(form), form.getString(R.string.detail_widget_error));

        news.finish();
        openCard(true, 1, "宝宝发烧38.5度需要去医院吗？");
        DetailAsksAct asks = Ui.next(main, DetailAsksAct.class);
        Ui.waitForText(decor(asks), "我们一般超过39度才去医院。");
        Ui.tapRow(decor(asks), "我们一般超过39度才去医院。");
        DetailReplySubAct sub = Ui.next(asks, DetailReplySubAct.class);
        shadowOf(sub).clickMenuItem(R.id.menuItem1);
        form = Ui.next(sub, SettingFeedbackAct.class);
        Ui.waitForText(decor(form), form.getString(R.string.detail_widget_report));
    }
}
