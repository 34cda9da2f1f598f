/*
 * Fills a reused card view with an ask post's author, board source, title, counts and time, and
 * sets up taps for the author profile, answering and opening the post. When the post carries a
 * comment, the author, counts and time come from that comment; otherwise they come from the post
 * itself. Subclasses must assign itemView in createView before bind runs, because this class
 * returns null from createView. Every color and icon tint follows ForumApi.isPostRead. Each branch
 * sets a value both ways so that a recycled view carries no state over from another post.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;

public class CardAsksHolder extends Card
{
    /**
     * Set by subclass createView; bind assumes it is non-null.
     */
    protected View      itemView        = null;

    protected CardAsksHolder(CardType type, AppActivity activity)
    {
        super(type, activity);
    }

    protected CardAsksHolder(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        return null;
    }

    @Override
    public void bind(Object e)
    {
        final ForumApi.PostInfo     post    = (ForumApi.PostInfo)e;
        // A comment's author takes the place of the post's author, and that same user is shown,
        // gets the avatar and opens on a profile tap.
        final ForumApi.UserInfo     user    = post.comment == null ? post.user : post.comment.author;

        itemView.findViewById(R.id.post_layout_user).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.CardAsks.ProfileOther");
                Intent intent = new Intent(getContext(), ProfileOtherAct.class);
                AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, user);
                startForResult(intent, 0);
            }
        });

        // 头像
        {
            ImageView       imgUserIcon = (ImageView) itemView.findViewById(R.id.post_photo);
            // Loads the avatar under the post's id into the one image view, with a default user
            // drawable and a circular mask shape.
            lookup(ImageLoader.class.getName())
                    .load(post.post.id, new View[] { imgUserIcon }, user.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
        }

        // A missing name becomes an empty string, so a recycled view never keeps the previous
        // user's name.
        String name = user.name == null ? "" : user.name;

        // 用户名
        TextView usernameView = ((TextView)itemView.findViewById(R.id.post_username));
        usernameView.setText(name);

        // 更新来源
        TextView adviserView = ((TextView)itemView.findViewById(R.id.post_source));
        adviserView.setText(post.board.name);

        // The source line is visible only while the owning adapter has sourceShown set.
        if(getOwner().isSourceShown())
            adviserView.setVisibility(View.VISIBLE);
        else
            adviserView.setVisibility(View.GONE);

        // Ask标题
        ((TextView)itemView.findViewById(R.id.post_title)).setText(post.post.title);

        // 评论数、赞成数和时间
        int replyCount, supportCount;
        // With a comment, its floor number stands in for the reply count and its own support count
        // replaces the post's.
        replyCount = post.comment == null ? post.replyCount : post.comment.floor;
        supportCount = post.comment == null ? post.supportCount : post.comment.supportCount;

        TextView commentView = ((TextView)itemView.findViewById(R.id.post_comment));
        commentView.setText(String.valueOf(replyCount));
        // mutate() gives this view its own drawable state, so tinting does not change the same
        // icon elsewhere. The wrap makes setTint work through the support library.
        Drawable comicon = commentView.getCompoundDrawables()[0].mutate();
        comicon = android.support.v4.graphics.drawable.DrawableCompat.wrap(comicon);

        if(ForumApi.isPostRead(post.post.id))
            android.support.v4.graphics.drawable.DrawableCompat.setTint(comicon, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
        else
            android.support.v4.graphics.drawable.DrawableCompat.setTint(comicon, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));

        // setCompoundDrawables uses the drawable's current bounds, so the bounds are set to the
        // minimum size first or the icon may not show.
        comicon.setBounds(0, 0, comicon.getMinimumWidth(), comicon.getMinimumHeight());
        commentView.setCompoundDrawables(comicon, null, null, null);

        TextView likeView = ((TextView)itemView.findViewById(R.id.post_like));
        likeView.setText(String.valueOf(supportCount));
        Drawable likeicon = likeView.getCompoundDrawables()[0].mutate();
        likeicon = android.support.v4.graphics.drawable.DrawableCompat.wrap(likeicon);

        if(ForumApi.isPostRead(post.post.id))
            android.support.v4.graphics.drawable.DrawableCompat.setTint(likeicon, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
        else
            android.support.v4.graphics.drawable.DrawableCompat.setTint(likeicon, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));

        likeicon.setBounds(0, 0, likeicon.getMinimumWidth(), likeicon.getMinimumHeight());
        likeView.setCompoundDrawables(likeicon, null, null, null);

        // The comment's time is used when there is a comment; the value is read with the
        // yyyyMMddHHmmss pattern and shown as a relative time.
        long time = post.comment == null ? post.post.time : post.comment.time;
        ((TextView)itemView.findViewById(R.id.post_time)).setText(AppHelper.relativeTimeFromPattern(time, "yyyyMMddHHmmss"));

        // 回答按钮
        TextView answerText = (TextView)itemView.findViewById(R.id.post_answer);
        answerText.setOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Logged-out users are sent to sign-in instead of the editor.
                if(!AppHelper.isLoggedIn())
                {
                    AppHelper.startSignInForResult(getActivity(), 0);
                    return;
                }
                Analytics.getInstance().track("UI.Click.CardAsks.New");

                // Builds an answer draft from the post's id, title and JSON and passes it to the
                // rich-text editor as a temp value.
                DraftStore.AskDraft requestDraft = AppHelper.createLongTextRequest(post.post.id, post.post.title, post.getJson());

                AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, requestDraft);
                Intent intent = new Intent(getContext(), EditorRichTextAct.class);
                startForResult(intent, 100);
            }
        });

        // Hidden on every bind even though its listener is set above; INVISIBLE still keeps its
        // layout space.
        answerText.setVisibility(View.INVISIBLE);

        // 设置颜色
        if(ForumApi.isPostRead(post.post.id))
        {
            // Read posts use the light text color for name and counts, matching the light icon
            // tint chosen above.
            usernameView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_light));
            commentView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_light));
            likeView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_light));
        }
        else
        {
            usernameView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_normal));
            commentView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_normal));
            likeView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_normal));
        }

        // 点击进入回复列表
        itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Opens the post detail with request code 102, which
                // BoardWikiFrag.onActivityResult answers by redrawing its list.
                Analytics.getInstance().track("UI.Click.CardAsks.Detail");
                Intent intent = new Intent(getContext(), DetailAsksAct.class);
                AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, post);
                startForResult(intent, 102);

                // Marked read after launching, so the next bind shows the read colors and tints.
                ForumApi.markPostRead(post.post.id);
            }
        });
    }
}
