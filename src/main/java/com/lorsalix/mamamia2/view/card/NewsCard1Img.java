/*
 * A news card with one large image. It inflates card_news_1img once, lets NewsCard fill the common
 * fields, then loads the first post image from its large URL.
 */
package com.lorsalix.mamamia2.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public class NewsCard1Img extends NewsCard
{
    protected NewsCard1Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public NewsCard1Img(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // The layout is inflated only when m_rootView is null, so later calls return the cached
        // view. The recycled view argument is ignored, and attachToRoot is false.
        if( m_rootView == null )
            m_rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_1img, parent, false);

        return m_rootView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);

        ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // Post画面
        ImageView post = (ImageView)m_rootView.findViewById(R.id.post_img1);
        // This runs after super.bind, so the text fields are filled first. images must hold at
        // least one entry, or get(0) throws. The fallback is ic_default_img_big with a
        // shape_mask_rect mask.
        lookup(ImageLoader.class.getName()).load(info.post.id,
                                                    new View[]{post},
                                                    info.post.images.get(0).getLargeUrl(),
                                                    R.drawable.ic_default_img_big,
                                                    null,
                                                    R.drawable.shape_mask_rect);
    }
}
