/*
 * Renders a card for a reply in a followed asks post, built from a BoardEntry. createView inflates
 * the layout once and keeps it in rootView. bind then fills that same view, so createView must run
 * before bind. Whether ForumApi.isPostRead holds for the post picks the light or normal tints and
 * text colors. Each click handler stores its payload with AppHelper.putTempValue and then starts
 * the next screen through Card.startForResult.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.BoardEntry;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailReplySubAct;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;

public class AsksFollowCard extends Card {

	public AsksFollowCard(CardType type, AppActivity activity) {
		super(type, activity);
	}
	
	protected AsksFollowCard(CardType type, BaseFragment fragment) {
		super(type, fragment);
	}

	/**
	 * Inflated card layout owned by this card, null until the first createView; bind reads it
	 * without a null check, so binding before createView throws NullPointerException.
	 */
	private View rootView = null;

	@Override
	public View createView(View view, ViewGroup parent) {

		// The convertView argument is ignored: every call after the first returns the view this
		// card already built.
		if (rootView == null) {
			LayoutInflater factory = LayoutInflater.from(parent.getContext());
			// attachToRoot is false so the parent's layout params apply while the adapter stays in
			// charge of adding the view.
			rootView = factory.inflate(R.layout.card_asks_follow, parent, false);
		}

		return rootView;
	}

	@Override
	public void bind(final Object data) {
		final BoardEntry entry = (BoardEntry) data;
		// header
		View header = rootView.findViewById(R.id.post_layout_header);
		// Header tap opens the entry user's profile; the user goes through the temp-value store,
		// so it is put before the activity starts and the new screen reads it back by key.
		header.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Analytics.getInstance().track("UI.Click.CardAsksFollow.ProfileOther");
				final Intent intent = new Intent(getContext(), ProfileOtherAct.class);
				AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, entry.user);
				AsksFollowCard.this.startForResult(intent, 0);
			}
		});

		// photo
		ImageView photo = (ImageView) rootView.findViewById(R.id.post_photo);
		// Loads the user's icon, keyed by userId, into the photo view with a default drawable and
		// a circle mask; entry.user and its icon must be non-null here.
		lookup(ImageLoader.class.getName()).load(entry.user.userId, new View[]{photo}, entry.user.icon.getPath(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);

		// A null name becomes an empty string so the formatted header line in the count-1 case
		// never shows the text null.
		String uname = entry.user.name;
		if (uname == null) {
			uname = "";
		}
		TextView post_username = (TextView) rootView.findViewById(R.id.post_username);
		TextView title = (TextView) rootView.findViewById(R.id.post_title);
		// The same read check runs again after the switch, and that later call decides the title's
		// final appearance.
		if (ForumApi.isPostRead(entry.reply.post.post.id))
			title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
		else
			title.setTextAppearance(getContext(), R.style.Card_Title);

		TextView text = (TextView) rootView.findViewById(R.id.post_text);

		TextView cmt = (TextView) rootView.findViewById(R.id.post_comment);
		// Index 0 of getCompoundDrawables is the left drawable set by the layout; mutate keeps the
		// tint from leaking into other views sharing that drawable, and wrap allows DrawableCompat
		// tinting.
		Drawable dc = DrawableCompat.wrap(cmt.getCompoundDrawables()[0].mutate());
		if (ForumApi.isPostRead(entry.reply.post.post.id))
			DrawableCompat.setTint(dc, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
		else
			DrawableCompat.setTint(dc, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));
		// setCompoundDrawables draws nothing without bounds, so the minimum size is set first.
		dc.setBounds(0, 0, dc.getMinimumWidth(), dc.getMinimumHeight());
		cmt.setCompoundDrawables(dc, null, null, null);

		TextView lik = (TextView) rootView.findViewById(R.id.post_like);
		Drawable dl = DrawableCompat.wrap(lik.getCompoundDrawables()[0].mutate());
		if (ForumApi.isPostRead(entry.reply.post.post.id))
			DrawableCompat.setTint(dl, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
		else
			DrawableCompat.setTint(dl, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));
		dl.setBounds(0, 0, dl.getMinimumWidth(), dl.getMinimumHeight());
		lik.setCompoundDrawables(dl, null, null, null);

		TextView btn = (TextView) rootView.findViewById(R.id.post_answer);
		// INVISIBLE hides the answer button but keeps its space, so the row layout does not shift.
		btn.setVisibility(View.INVISIBLE);

		TextView source = (TextView) rootView.findViewById(R.id.post_source);
		source.setText(entry.reply.post.board.name);

		// The board name shows only while the owner adapter has sourceShown set.
		if (getOwner().isSourceShown())
			source.setVisibility(View.VISIBLE);
		else
			source.setVisibility(View.GONE);

		// Only a count of 1 fills the texts and counters and sets the title and text click
		// targets. Any other count leaves those views as the layout has them, also in a view
		// that showed another entry before.
		switch (entry.count) {
		case 1:
					// The user name is the format argument of the header string.
					String txt = getResources().getString(R.string.user_reply_you_attention_post, uname);
					post_username.setText(txt);
					title.setText(entry.reply.post.post.title);

					// text
					text.setVisibility(View.VISIBLE);
					// AppHelper.parseRichText is called with the reply content and 300, and only
					// the text field of its result is shown.
					text.setText(AppHelper.parseRichText(entry.reply.content, 300).text);

					// comment number
					cmt.setText(String.valueOf(entry.reply.floor));

					// likes number
					lik.setText(String.valueOf(entry.reply.supportCount));

					// go to detail
					title.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
						@Override
						public void onThrottledClick(View v) {
							Analytics.getInstance().track("UI.Click.CardAsksFollow.Detail");

							final Intent intent = new Intent(getContext(), DetailAsksAct.class);
							// data transfer
							AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, entry.reply.post);
							// Request code 102 is also used by the other asks cards when they open
							// DetailAsksAct.
							AsksFollowCard.this.startForResult(intent, 102);

							// The post is marked read after the start call; this card's colors
							// change only when bind runs again.
							ForumApi.markPostRead(entry.reply.post.post.id);
						}
					});
					text.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
						@Override
						public void onThrottledClick(View v) {
							Analytics.getInstance().track("UI.Click.CardAsksFollow.DetailReply");

							final Intent intent = new Intent(getContext(), DetailReplySubAct.class);
							// data transfer
							AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, entry.reply);
							AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, entry.reply.post);

							// Request code 103 tells this reply screen apart from the detail
							// screen's 102.
							AsksFollowCard.this.startForResult(intent, 103);

							ForumApi.markPostRead(entry.reply.post.post.id);
						}
					});

			break;
		// Clears the texts, hides the body and drops both click listeners, so a count-1 binding
		// from earlier leaves nothing behind.
		default:
			post_username.setText("");
			title.setText("");
			title.setOnClickListener(null);
			text.setVisibility(View.GONE);
			text.setOnClickListener(null);
			cmt.setText("");
			lik.setText("");
			break;
		}

		// Runs after the switch so the read-state colors cover both branches, including the
		// cleared views.
		if (ForumApi.isPostRead(entry.reply.post.post.id)) {
			post_username.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
			title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
			text.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
			cmt.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
			lik.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
		} else {
			post_username.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
			title.setTextAppearance(getContext(), R.style.Card_Title);
			text.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
			cmt.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
			lik.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
		}

	}

}
