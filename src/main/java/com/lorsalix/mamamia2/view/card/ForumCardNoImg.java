/*
 * A forum card without images. It inflates card_forum_0img once, and ForumCard's bind fills every
 * field, with no image loading.
 */
package com.lorsalix.mamamia2.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public class ForumCardNoImg extends ForumCard
{
    protected ForumCardNoImg(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCardNoImg(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // The layout is inflated only on the first call and reused after that. The layout must
        // contain every view ForumCard.bind looks up, including the user row and the post photo.
        if( m_rootView == null )
            m_rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_forum_0img, parent, false);

        return m_rootView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);
    }
}
