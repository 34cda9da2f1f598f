/*
 * Renders an invitation to answer an asks post, from a BoardRef. The header names the inviting
 * users once each and adds a count when more people invited than are listed. Its click opens one
 * profile or a follow list, depending on inviteCount. Counters and title come from ref.group,
 * colors follow ForumApi.isPostRead, and a tap on the card opens DetailAsksAct. As in the other
 * cards, createView inflates once into rootView, and bind needs that view.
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
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.BoardRef;
import com.lorsalix.mamamia2.forum.ForumApi.UserInfo;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.view.profile.ProfileFollowAct;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;

import java.util.ArrayList;

public class AsksInviteCard extends Card {

	public AsksInviteCard(CardType type, AppActivity activity) {
		super(type, activity);
	}
	
	protected AsksInviteCard(CardType type, BaseFragment fragment) {
		super(type, fragment);
	}

	private View rootView = null;

	@Override
	public View createView(View view, ViewGroup parent) {

		if (rootView == null) {
			LayoutInflater factory = LayoutInflater.from(parent.getContext());
			rootView = factory.inflate(R.layout.card_asks_invite, parent, false);
		}

		return rootView;
	}

	@Override
	public void bind(final Object data) {
		final BoardRef ref = (BoardRef) data;
		// header
		ViewGroup header = (ViewGroup) rootView.findViewById(R.id.post_layout_header);
		// inviteCount goes onto the header's tag, and the listener reads it back from the clicked
		// view; the cast unboxes the stored Integer.
		header.setTag(ref.inviteCount);
		header.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
			@Override
			public void onThrottledClick(View v) {
				final int inviteCount = (int) v.getTag();
				// With exactly one invite, the first listed user's profile opens, so ref.users
				// must be non-empty then; any other count opens the follow list with the post, the
				// current user's profile and the INVITE type.
				if (inviteCount == 1) {
					Analytics.getInstance().track("UI.Click.CardAsksInvite.ProfileOther");
					final Intent intent = new Intent(getContext(), ProfileOtherAct.class);
					AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, ref.users.get(0));
					startForResult(intent, 0);
				} else {
					Analytics.getInstance().track("UI.Click.CardAsksInvite.ProfileFollow");
					final Intent intent = new Intent(getContext(), ProfileFollowAct.class);
					AppHelper.putTempValue(ProfileFollowAct.EXTRA_POST_INFO, ref.group);
					AppHelper.putTempValue(ProfileFollowAct.EXTRA_USER_INFO, AppHelper.loadUserProfile());
					AppHelper.putTempValue(ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.INVITE);
					startForResult(intent, 0);
				}
			}
		});

		// photo
		ImageView photo = (ImageView) rootView.findViewById(R.id.post_photo);

		// Number of listed users, which can be lower than ref.inviteCount.
		int cont_invite_friends = ref.users.size();
		TextView utente = (TextView) rootView.findViewById(R.id.post_username);
		// With an empty users list the photo and name line keep whatever the view last showed.
		if (cont_invite_friends > 0) {
			lookup(ImageLoader.class.getName()).load(ref.group.post.id, new View[]{photo}, ref.users.get(0).icon.getPath(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
			String uname = "";
			int id;
			// skip users listed more than once
			ArrayList<Integer> id_existing = new ArrayList<Integer>();
			for (int i = 0; i < cont_invite_friends; i++) {
				UserInfo u = ref.users.get(i);
				id = u.userId;
				if (id_existing.contains(id))
					continue;

				id_existing.add(id);
				String sname = ref.users.get(i).name;
				// The separator depends on the raw index, not on how many names were written;
				// users with ids 5, 7, 5 named A, B, A give A.B, since index 2 is skipped first.
				if (i != 0)
					uname += ".";
				uname += sname;

			}
			// Example: two listed users and inviteCount 10 give A.B, then many_people formatted
			// with 10, then a space and invite_you_answer.
			if (ref.inviteCount > cont_invite_friends) {
				uname += getResources().getString(R.string.many_people, ref.inviteCount);
			}
			uname += " " + getResources().getString(R.string.invite_you_answer);
			utente.setText(uname);

		}

		TextView title = (TextView) rootView.findViewById(R.id.post_title);

		title.setText(ref.group.post.title);

		TextView cmt = (TextView) rootView.findViewById(R.id.post_comment);
		// The comment counter shows the post's replyCount.
		cmt.setText(String.valueOf(ref.group.replyCount));
		Drawable dc = DrawableCompat.wrap(cmt.getCompoundDrawables()[0].mutate());
		if (ForumApi.isPostRead(ref.group.post.id))
			DrawableCompat.setTint(dc, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
		else
			DrawableCompat.setTint(dc, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));
		dc.setBounds(0, 0, dc.getMinimumWidth(), dc.getMinimumHeight());
		cmt.setCompoundDrawables(dc, null, null, null);

		TextView lik = (TextView) rootView.findViewById(R.id.post_like);
		lik.setText(String.valueOf(ref.group.supportCount));
		// The like counter is hidden with GONE, yet it is still tinted and colored below.
		lik.setVisibility(View.GONE);
		Drawable dl = DrawableCompat.wrap(lik.getCompoundDrawables()[0].mutate());
		if (ForumApi.isPostRead(ref.group.post.id))
			DrawableCompat.setTint(dl, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_light));
		else
			DrawableCompat.setTint(dl, ThemeUtils.resolveIconColor(getContext(), R.attr.cr_icon_normal));
		dl.setBounds(0, 0, dl.getMinimumWidth(), dl.getMinimumHeight());
		lik.setCompoundDrawables(dl, null, null, null);

		TextView btn = (TextView) rootView.findViewById(R.id.post_answer);

		btn.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// The editor request carries the post id, title and the group's JSON; it goes
				// through the temp-value store before EditorRichTextAct starts with request code
				// 100.
				final DraftStore.AskDraft request = AppHelper.createLongTextRequest(ref.group.post.id, ref.group.post.title, ref.group.toJson());
				AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, request);
				final Intent intent = new Intent(getContext(), EditorRichTextAct.class);
				startForResult(intent, 100);
			}
		});
		// INVISIBLE keeps the button's space in the row.
		btn.setVisibility(View.INVISIBLE);

		TextView source = (TextView) rootView.findViewById(R.id.post_source);
		source.setText(ref.group.board.name);

		// The board name shows only while the owner adapter has sourceShown set.
		if (getOwner().isSourceShown())
			source.setVisibility(View.VISIBLE);
		else
			source.setVisibility(View.GONE);

		// The light colors mark a read post; the body text is absent from this layout's color set,
		// unlike the follow card.
		if (ForumApi.isPostRead(ref.group.post.id)) {
			utente.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
			title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
			cmt.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
			lik.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_light));
		} else {
			utente.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
			title.setTextAppearance(getContext(), R.style.Card_Title);
			cmt.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
			lik.setTextColor(ThemeUtils.resolveTextColorResource(getContext(), R.attr.cr_text_normal));
		}

		// go to detail
		rootView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Analytics.getInstance().track("UI.Click.CardAsksInvite.Detail");

				final Intent intent = new Intent(getContext(), DetailAsksAct.class);
				AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, ref.group);
				startForResult(intent, 102);

				ForumApi.markPostRead(ref.group.post.id);
			}
		});

	}

}
