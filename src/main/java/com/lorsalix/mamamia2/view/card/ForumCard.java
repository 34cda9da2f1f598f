/*
 * Shared binding for forum post cards. A subclass inflates its layout into m_rootView in
 * createView, then calls this bind, which fills the user row, board source, title, reply and like
 * counts and post time from a ForumApi.PostInfo. Whether ForumApi.isPostRead reports the post as
 * read decides between light and normal theme colours for icons and text. bind wires two click
 * targets: the user row opens that user's profile, and the whole card opens the post detail and
 * marks the post read. createView must run before bind, because bind looks up every child view
 * through m_rootView.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;

public class ForumCard extends Card
{
    /**
     * Root of the inflated card layout. A subclass's createView sets it once and reuses it after
     * that, and bind reads it unconditionally, so it must be non-null before bind runs.
     */
    protected View      m_rootView    = null;

    protected ForumCard(CardType type, AppActivity act)
    {
        super(type, act);
    }

    protected ForumCard(CardType type, BaseFragment fragment)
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
        // data must be a ForumApi.PostInfo, or this cast throws ClassCastException. Its post, user
        // and board fields are read directly below, so each must be non-null.
        ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // 用户区域
        View viewUser = m_rootView.findViewById(R.id.post_layout_user);
        // A new listener replaces the old one on every bind, so the click always acts on the info
        // bound last.
        viewUser.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {

                Analytics.getInstance().onEvent("UI.Click.CardForum.ProfileOther");

                Intent intent = new Intent(getContext(), ProfileOtherAct.class);
                // The user object is handed over through AppHelper's temp-value store under
                // ProfileOtherAct.USER_INFO_EXTRA, not as an Intent extra. It is stored before the
                // activity is started with request code 0.
                AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, info.user);
                startForResult(intent, 0);
            }
        });

        // Loads the user's icon thumbnail into ivLogo, keyed by post id, with vec_default_user as
        // the fallback drawable and shape_mask_circle as the mask. user.icon must be non-null.
        ImageView ivLogo = (ImageView)m_rootView.findViewById(R.id.post_photo);
        lookup(ImageLoader.class.getName()).load(info.post.id,
                                                    new View[]{ivLogo},
                                                    info.user.icon.getThumbUrl(),
                                                    R.drawable.vec_default_user,
                                                    null,
                                                    R.drawable.shape_mask_circle);

        String name = info.user.name == null ? "" : info.user.name;

        TextView username = (TextView)m_rootView.findViewById(R.id.post_username);
        username.setText(name);

        // 所属区域的名字
        TextView source = (TextView)m_rootView.findViewById(R.id.post_source);
        // When the owner hides sources, the view is set to GONE so it takes no layout space.
        // Otherwise the board name from the post is the default text.
        if( getOwner().isSourceShown()) {
            String sourceName = info.board.name;
            // The full board record is looked up by id. If it exists and the owner does not ask
            // for plain names, the text becomes the board path joined with a middle dot. A depth
            // above 2 passes false to getPath and any other depth passes true, so depth 3 gives
            // getPath(false, "·") and depth 2 gives getPath(true, "·").
            ForumApi.BoardInfo board = AppHelper.findItemById(info.board.id);
            if (board != null && !getOwner().isPlainSourceName()) {
                sourceName = board.getPath(board.getDepth() > 2 ? false : true, "\u00b7");
            }

            source.setText(sourceName);
            source.setVisibility(View.VISIBLE);
        }
        else
            source.setVisibility(View.GONE);

        // 文章标题
        TextView title = (TextView)m_rootView.findViewById(R.id.post_title);
        title.setText(info.post.title);

        // 评论数
        TextView comment = (TextView)m_rootView.findViewById(R.id.post_comment);
        comment.setText(String.valueOf(info.replyCount));

        // The left compound drawable is mutated before it is wrapped, so the tint changes only
        // this view's copy and not other views that share the drawable's state. The layout must
        // give post_comment a left drawable, or index 0 is null. Read posts get cr_icon_light and
        // unread posts get cr_icon_normal.
        Drawable dw = DrawableCompat.wrap(comment.getCompoundDrawables()[0].mutate());
        if( ForumApi.isPostRead(info.post.id) )
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));
        // Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, draws with whatever bounds the drawable already has.
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        comment.setCompoundDrawables(dw, null, null, null);

        // 点赞数
        TextView like = (TextView)m_rootView.findViewById(R.id.post_like);
        like.setText(String.valueOf(info.supportCount));

        // The like icon goes through the same mutate, tint and bounds steps, and post_like also
        // needs a left drawable.
        dw = DrawableCompat.wrap(like.getCompoundDrawables()[0].mutate());
        if( ForumApi.isPostRead(info.post.id) )
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTint(dw, ThemeUtils.getAttrColor(getContext(), R.attr.cr_icon_normal));
        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
        like.setCompoundDrawables(dw, null, null, null);

        // 发帖时间
        TextView time = (TextView)m_rootView.findViewById(R.id.post_time);
        // post.time must be a 14-digit string in the form yyyyMMddHHmmss, year through second, for
        // AppHelper to turn it into display text.
        time.setText(AppHelper.relativeTimeFromPattern(info.post.time, "yyyyMMddHHmmss"));

        // 分辨颜色
        if( ForumApi.isPostRead(info.post.id) )
        {
            // Both branches set all four of username, title, comment and like, so a card bound
            // again with a post in the other read state gets no leftover colours.
            username.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_light));
            title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
            comment.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_light));
            like.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_light));
        }
        else
        {
            username.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_normal));
            title.setTextAppearance(getContext(), R.style.Card_Title);
            comment.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_normal));
            like.setTextColor(ThemeUtils.getAttrTextColor(getContext(), R.attr.cr_text_normal));
        }

        // A click on the whole card opens the post detail. info goes through the temp-value store
        // under DetailForumAct.POST_DATA_EXTRA, and the activity starts with request code 102.
        m_rootView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().onEvent("UI.Click.CardForum.Detail");

                Intent intent = new Intent(getContext(), DetailForumAct.class);
                AppHelper.putTempValue(DetailForumAct.POST_DATA_EXTRA, info);
                startForResult(intent, 102);

                // The post is marked read after the detail activity is requested. The read styling
                // is chosen only inside bind, so this card shows it the next time bind runs.
                ForumApi.markPostRead(info.post.id);
            }
        });
    }
}
