/*
 * A header card that shows only the clinic board title string. It carries no data, so bind does
 * nothing.
 */
package com.lorsalix.mamamia2.view.card;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;

public class ClinicTitleCard extends Card
{
    protected ClinicTitleCard(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ClinicTitleCard(CardType type, AppActivity act)
    {
        super(type, act);
    }

    @Override
    public View createView(View view, ViewGroup parent)
    {
        // createView builds a new TextView on every call. It ignores the recycled view argument
        // and caches nothing, unlike the post cards that keep m_rootView.
        TextView tv = new TextView(parent.getContext());
        tv.setText(R.string.board_title_clinic);
        return tv;
    }

    @Override
    public void bind(Object data)
    {

    }
}
