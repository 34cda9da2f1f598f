/*
 * A news card with one image placed on the right. It inflates card_news_1img_right once, lets
 * NewsCard fill the common fields, then loads the first post image as a thumbnail.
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

public class NewsCard1ImgRight extends NewsCard
{
    protected NewsCard1ImgRight(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public NewsCard1ImgRight(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // The layout is inflated once and cached in m_rootView. parent only supplies layout
        // params, since attachToRoot is false, and the view argument is unused.
        if( m_rootView == null )
            m_rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_1img_right, parent, false);

        return m_rootView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);

        ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // Post画面
        ImageView post = (ImageView)m_rootView.findViewById(R.id.post_img1);
        // This card uses the thumbnail URL and the smaller ic_default_img fallback, where
        // NewsCard1Img uses the large URL. The post needs at least one image, or get(0) throws.
        lookup(ImageLoader.class.getName()).load(info.post.id,
                                                    new View[]{post},
                                                    info.post.images.get(0).getThumbUrl(),
                                                    R.drawable.ic_default_img,
                                                    null,
                                                    R.drawable.shape_mask_rect);
    }
}
