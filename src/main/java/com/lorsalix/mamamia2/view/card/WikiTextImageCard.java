/*
 * Shows a wiki post as a card with its brief text beside one small image. The layout is inflated
 * once and cached in m_rootView. bind calls the superclass binding, sets the brief text, and then
 * either has the image loader found by class name load the first image's small URL, or shows a
 * fixed fallback drawable when the post has no images.
 */
package com.lorsalix.mamamia2.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public class WikiTextImageCard extends WikiCard {

    //<editor-fold desc="Constructors">

    protected WikiTextImageCard(Card.CardType type, BaseFragment parentFragm) {
        super(type, parentFragm);
    }

    public WikiTextImageCard(Card.CardType type, AppActivity parentAct) {
        super(type, parentAct);
    }

    //</editor-fold>

    //<editor-fold desc="Card">

    @Override
    public View createView(View view, ViewGroup container) {
        // Inflation happens once; every later call returns the cached root, whatever view is
        // passed in.
        if (null == m_rootView) {
            m_rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.card_wiki_1img_left, container, false);
        }
        return m_rootView;
    }

    @Override
    public void bind(Object data) {
        super.bind(data);

        ForumApi.PostInfo postWiki = (ForumApi.PostInfo) data;

        ((TextView) m_rootView.findViewById(R.id.post_text)).setText(postWiki.post.brief);

        // Like the text view above, this is found in m_rootView, so createView must run before
        // bind.
        ImageView img1 = (ImageView) m_rootView.findViewById(R.id.post_img1);

        // An empty image list skips the loader and shows the local default picture instead. This
        // branch also overwrites whatever image a recycled card showed before.
        if (postWiki.post.images.size() > 0) {
            lookup(ImageLoader.class.getName()).load(
                    postWiki.post.id,
                    new View[]{img1},
                    postWiki.post.images.get(0).getSmallImageUrl(),
                    R.drawable.ic_default_img,
                    null,
                    R.drawable.shape_mask_rect
            );
        } else {
            img1.setImageResource(R.drawable.img_baike_default);
        }


    }

    //</editor-fold>
}
