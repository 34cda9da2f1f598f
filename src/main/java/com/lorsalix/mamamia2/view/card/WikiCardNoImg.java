/*
 * A wiki card without images. It inflates card_wiki_0img once, and WikiCard's bind fills every
 * field.
 */
package com.lorsalix.mamamia2.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public class WikiCardNoImg  extends WikiCard
{
    protected WikiCardNoImg(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public WikiCardNoImg(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // The layout is inflated only on the first call and cached in m_rootView. It must contain
        // every view WikiCard.bind looks up, and the recycled view argument is ignored.
        if( m_rootView == null )
            m_rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_wiki_0img, parent, false);

        return m_rootView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);
    }
}
