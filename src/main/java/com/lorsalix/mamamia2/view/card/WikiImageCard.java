/*
 * Shows a wiki post as one large image card. The layout is inflated once and kept in m_rootView.
 * bind runs the superclass binding first, then asks the image loader found by class name to fill
 * the single image view from the first image's big URL, with a default big drawable and a
 * rectangle mask.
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

public class WikiImageCard extends WikiCard {

    //<editor-fold desc="Constructors">

    protected WikiImageCard(Card.CardType type, BaseFragment parentFragm) {
        super(type, parentFragm);
    }

    public WikiImageCard(Card.CardType type, AppActivity parentAct) {
        super(type, parentAct);
    }

    //</editor-fold>

    //<editor-fold desc="Card">

    @Override
    public View createView(View view, ViewGroup container) {
        // Inflates only on the first call; later calls return the same cached root and ignore the
        // passed view.
        if (null == m_rootView) {
            m_rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.card_wiki_1img, container, false);
        }
        return m_rootView;
    }

    @Override
    public void bind(Object data) {
        super.bind(data);

        ForumApi.PostInfo postWiki = (ForumApi.PostInfo) data;

        // bind needs createView to have run first, since it looks the image view up in m_rootView.
        ImageView img1 = (ImageView) m_rootView.findViewById(R.id.post_img1);

        // Entry 0 of the image list is read without a size check, so this card expects a post with
        // at least one image.
        lookup(ImageLoader.class.getName()).load(
                postWiki.post.id,
                new View[]{img1},
                postWiki.post.images.get(0).getBigImageUrl(),
                R.drawable.ic_default_img_big,
                null,
                R.drawable.shape_mask_rect
        );
    }

    //</editor-fold>
}
