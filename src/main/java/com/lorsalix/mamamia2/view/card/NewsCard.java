/*
 * Shared binding for news post cards. A subclass inflates its layout into m_rootView, and bind
 * fills the title, reply and like counts, post time and source from a ForumApi.PostInfo. It tints
 * and colours them by read state, then wires a click that opens the news detail screen. Unlike
 * ForumCard, news cards have no user row, the time is hidden, and the source is always the raw
 * board name. createView must run before bind.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;

public class NewsCard  extends Card
{
    /**
     * Set once by the subclass's createView and reused. Every lookup in bind goes through it, so
     * it must be non-null first.
     */
    protected View      m_rootView    = null;

    protected NewsCard(CardType type, AppActivity act)
    {
        super(type, act);
    }

    protected NewsCard(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        return null;
        // X.X 这个不会被实例化
    }

    @Override
    public void bind(Object data)
    {
        // data must be a ForumApi.PostInfo with non-null post and board, or the cast or the field
        // reads fail.
        final ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // 文章标题
        TextView title = (TextView)m_rootView.findViewById(R.id.post_title);
        title.setText(info.post.title);

        // 评论数
        TextView comment = (TextView)m_rootView.findViewById(R.id.post_comment);
        comment.setText(String.valueOf(info.replyCount));

        // The icon is mutated before tinting, so only this view's copy takes the tint.
        // post_comment needs a left compound drawable, or index 0 is null.
        Drawable dw = DrawableCompat.wrap(comment.getCompoundDrawables()[0].mutate());
        if( ForumApi.isPostRead(info.post.id) )
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));
        // Bounds must be set explicitly because setCompoundDrawables uses the drawable's current
        // bounds as given.
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        comment.setCompoundDrawables(dw, null, null, null);

        // 点赞数
        TextView like = (TextView)m_rootView.findViewById(R.id.post_like);
        like.setText(String.valueOf(info.supportCount));

        dw = DrawableCompat.wrap(like.getCompoundDrawables()[0].mutate());
        if( ForumApi.isPostRead(info.post.id) )
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        like.setCompoundDrawables(dw, null, null, null);

        // 发帖时间
        TextView time = (TextView)m_rootView.findViewById(R.id.post_time);
        // The time text is still computed from the 14-digit yyyyMMddHHmmss string, but the view is
        // set to GONE on every bind, so news cards never show it.
        time.setText(AppHelper.relativeTimeFromPattern(info.post.time, "yyyyMMddHHmmss"));
        time.setVisibility(View.GONE);

        // 文章来源
        TextView source = (TextView)m_rootView.findViewById(R.id.post_source);
        // The text is always the board name, with no path lookup. Only its visibility follows the
        // owner's isSourceShown.
        source.setText(info.board.name);
        if( getOwner().isSourceShown())
            source.setVisibility(View.VISIBLE);
        else
            source.setVisibility(View.GONE);

        // 分辨颜色
        if( ForumApi.isPostRead(info.post.id) )
        {
            // News cards have no username, so only the title style and the two count colours
            // switch with read state.
            title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
            comment.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_light));
            like.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_light));
        }
        else
        {
            title.setTextAppearance(getContext(), R.style.Card_Title);
            comment.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_normal));
            like.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_normal));
        }

        // The listener is replaced on every bind, so a click always acts on the info bound last.
        m_rootView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.CardNews.Detail");

                Intent intent = new Intent(getContext(), DetailNewsAct.class);
                // The "type" extra is set to "news" for DetailNewsAct, which WikiCard also opens
                // with "wiki". The post itself goes through AppHelper's temp store under
                // EXTRA_POST_DATA, and the activity starts with request code 102.
                intent.putExtra("type", "news");
                AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, info);
                startForResult(intent, 102);

                // The read colours are applied only in bind, so marking the post read here shows
                // on this card the next time it is bound.
                ForumApi.markPostRead(info.post.id);
            }
        });
    }
}
