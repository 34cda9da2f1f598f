/*
 * Extends the shared ask card with a read-dependent title style and an optional summary of the
 * post's comment. bind first lets CardAsksHolder fill the common fields, then restyles the title
 * and shows or hides the summary. Tapping the summary stores the comment and the post as temp
 * values, opens the reply detail screen and marks the post read.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.detail.DetailReplySubAct;

/**
 * 标题栏和摘要
 */

public class CardAsks0ImgHolder extends CardAsksHolder
{
    public CardAsks0ImgHolder(CardType type, AppActivity activity)
    {
        super(type, activity);
    }

    protected CardAsks0ImgHolder(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // The layout is inflated once per holder and reused on every later call; convertView is
        // not used.
        if(itemView == null)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_asks_0img, parent, false);

        return itemView;
    }

    @Override
    public void bind(Object e)
    {
        // The parent fills in user, counts and title first. The title text it sets keeps its
        // value, and only its appearance is changed here.
        super.bind(e);

        final ForumApi.PostInfo post = (ForumApi.PostInfo)e;

        // 根据是否读过，设置标题颜色
        TextView titleView = (TextView)itemView.findViewById(R.id.post_title);
        if (ForumApi.isPostRead(post.post.id))
            titleView.setTextAppearance(this.getContext(), R.style.Card_Title_HasRead);
        else
            titleView.setTextAppearance(this.getContext(), R.style.Card_Title);

        // 摘要
        final TextView textView = (TextView)itemView.findViewById(R.id.post_text);

        // Without a comment the summary is hidden. Because views are reused, it must be made
        // visible again in the other branch.
        if(post.comment == null)
        {
            textView.setVisibility(View.GONE);

        }
        else
        {
            if(ForumApi.isPostRead(post.post.id))
                textView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_light));
            else
                textView.setTextColor(ThemeUtils.resolveColor(getContext(), R.attr.cr_text_normal));

            textView.setVisibility(View.VISIBLE);
            // Shows the plain text that AppHelper.parseRichText returns for the comment's rich
            // content.
            textView.setText(AppHelper.parseRichText(post.comment.content, 256).text);

            textView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v)
                {
                    Analytics.getInstance().track("UI.Click.CardAsks0Img.Detail");

                    Intent intent = new Intent(getContext(), DetailReplySubAct.class);
                    // The detail screen receives the comment and the post through AppHelper temp
                    // values rather than intent extras, so both are stored before the activity
                    // starts.
                    AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, post.comment);
                    AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);

                    startForResult(intent, 103);
                    // Marks the post read after launching, so the next bind of this card uses the
                    // read title style and light text color.
                    ForumApi.markPostRead(post.post.id);
                }
            });

        }


    }
}
