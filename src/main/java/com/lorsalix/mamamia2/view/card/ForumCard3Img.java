/*
 * A forum card with a row of three images. It inflates card_forum_3img once, lets ForumCard fill
 * the common fields, then loads the first three post images as thumbnails into post_img1 to
 * post_img3.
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

public class ForumCard3Img extends ForumCard
{
    protected ForumCard3Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard3Img(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // The layout is inflated once and cached in m_rootView. The recycled view argument is
        // never used, and attachToRoot is false.
        if( m_rootView == null )
            m_rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_forum_3img, parent, false);

        return m_rootView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);

        ForumApi.PostInfo info = (ForumApi.PostInfo)data;

        // One ImageLoader lookup serves all three loads. This card needs the cast, while the
        // single-image cards call load on the lookup result directly.
        ImageLoader loader = (ImageLoader)lookup(ImageLoader.class.getName());
        // Post画面1
        ImageView post1 = (ImageView)m_rootView.findViewById(R.id.post_img1);
        // Each load is keyed by the same post id but has its own target view and URL. The post
        // must have at least three images, or get(1) or get(2) throws IndexOutOfBoundsException.
        loader.load(info.post.id, new View[]{post1},
                        info.post.images.get(0).getThumbUrl(),
                        R.drawable.ic_default_img,
                        null,
                        R.drawable.shape_mask_rect);

        // Post画面2
        ImageView post2 = (ImageView)m_rootView.findViewById(R.id.post_img2);
        // The second image reads images index 1, with the same ic_default_img fallback and
        // shape_mask_rect mask as the first.
        loader.load(info.post.id, new View[]{post2},
                info.post.images.get(1).getThumbUrl(),
                R.drawable.ic_default_img,
                null,
                R.drawable.shape_mask_rect);

        // Post画面3
        ImageView post3 = (ImageView)m_rootView.findViewById(R.id.post_img3);
        // The third image reads images index 2. Any images past the third are never shown by this
        // card.
        loader.load(info.post.id, new View[]{post3},
                info.post.images.get(2).getThumbUrl(),
                R.drawable.ic_default_img,
                null,
                R.drawable.shape_mask_rect);
    }
}
