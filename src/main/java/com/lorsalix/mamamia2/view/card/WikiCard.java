/*
 * Shared binding for wiki post cards. A subclass inflates its layout into m_rootView, and bind
 * fills the title, reply and like counts and source from a ForumApi.PostInfo, then sets a click
 * that opens DetailNewsAct with type "wiki". Unlike the forum and news cards, this bind uses no
 * read state and always tints icons with cr_icon_normal. It has no time field. createView must run
 * before bind.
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

public class WikiCard extends Card
{
    /**
     * Set once by the subclass's createView and reused. bind reads it directly, so it must already
     * be set.
     */
    protected View      m_rootView    = null;

    protected WikiCard(CardType type, AppActivity act)
    {
        super(type, act);
    }

    protected WikiCard(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // X.X 这个不会被实例化
        return null;
    }

    @Override
    public void bind(Object data)
    {
        // data must be a ForumApi.PostInfo with non-null post and board, which bind reads without
        // checks.
        final ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // 文章标题
        TextView title = (TextView)m_rootView.findViewById(R.id.post_title);
        title.setText(info.post.title);

        // 评论数
        TextView comment = (TextView)m_rootView.findViewById(R.id.post_comment);
        comment.setText(String.valueOf(info.replyCount));

        // The left compound drawable of post_comment must exist, or index 0 is null. It is wrapped
        // without calling mutate() and tinted with cr_icon_normal on every bind.
        Drawable dw = DrawableCompat.wrap(comment.getCompoundDrawables()[0]);
        DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));

        // Bounds are set to the minimum size because setCompoundDrawables draws with the bounds
        // the drawable already has.
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        comment.setCompoundDrawables(dw, null, null, null);

        // 点赞数
        TextView like = (TextView)m_rootView.findViewById(R.id.post_like);
        like.setText(String.valueOf(info.supportCount));

        // The like icon gets the same fixed normal tint, so post_like also needs a left drawable.
        dw = DrawableCompat.wrap(like.getCompoundDrawables()[0]);
        DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        like.setCompoundDrawables(dw, null, null, null);

        // 文章来源
        TextView source = (TextView)m_rootView.findViewById(R.id.post_source);
        // The text is always the raw board name, and only its visibility follows the owner's
        // isSourceShown.
        source.setText(info.board.name);
        if( getOwner().isSourceShown())
            source.setVisibility(View.VISIBLE);
        else
            source.setVisibility(View.GONE);

        // A new listener replaces the old one on every bind, so a click always uses the info bound
        // last.
        m_rootView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.CardWiki.Detail");

                Intent intent = new Intent(getContext(), DetailNewsAct.class);
                // The same detail activity as NewsCard, told apart by the "type" extra. The post
                // goes through AppHelper's temp store under EXTRA_POST_DATA, with request code
                // 102.
                intent.putExtra("type", "wiki");
                AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, info);
                startForResult(intent, 102);

                // The post is marked read in ForumApi, but this class's bind never reads that
                // state, so the card's look does not change.
                ForumApi.markPostRead(info.post.id);
            }
        });
    }
}
