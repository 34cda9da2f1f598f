/*
 * Renders an asks post that has an image, from a PostInfo. CardAsksHolder supplies itemView and
 * its own bind runs first; this class then styles the title by read state, loads the first image
 * and makes the whole card open DetailAsksAct.
 */
package com.lorsalix.mamamia2.view.card;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.PostInfo;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.AppActivity;
import com.lorsalix.mamamia2.view.BaseFragment;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;

public class AsksImageCard extends CardAsksHolder {

	protected AsksImageCard(CardType type, BaseFragment fragment) {
		super(type, fragment);
	}
	
	public AsksImageCard(CardType type, AppActivity activity) {
		super(type, activity);
	}

	@Override
	public View createView(View view, ViewGroup parent) {

		// itemView belongs to CardAsksHolder; it is inflated once, and convertView is ignored.
		if (itemView == null) {
			LayoutInflater factory = LayoutInflater.from(parent.getContext());
			itemView = factory.inflate(R.layout.card_asks_1img, parent, false);
		}

		return itemView;
	}

	@Override
	public void bind(Object data) {
		// The base binding runs before this class touches its own views.
		super.bind(data);

		final PostInfo info = (PostInfo) data;

		TextView title = (TextView) itemView.findViewById(R.id.post_title);
		if (ForumApi.isPostRead(info.post.id))
			title.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
		else
			title.setTextAppearance(getContext(), R.style.Card_Title);

		ImageView img = (ImageView) itemView.findViewById(R.id.post_img1);
		// Only the first image is used, keyed by post id; an empty images list makes get(0) throw
		// IndexOutOfBoundsException.
		lookup(ImageLoader.class.getName()).load(info.post.id, new View[]{img}, info.post.images.get(0).getUrl(), R.drawable.ic_default_img_big, null, R.drawable.shape_mask_rect);

		itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
			@Override
			public void onThrottledClick(View v) {
				Analytics.getInstance().track("UI.Click.CardAsks1Img.Detail");

				final Intent intent = new Intent(getContext(), DetailAsksAct.class);
				// The PostInfo goes through the temp-value store under DetailAsksAct's key and
				// must be stored before the start call.
				AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, info);
				startForResult(intent, 102);

				// The post is marked read after the start call, so the title style changes on the
				// next bind.
				ForumApi.markPostRead(info.post.id);
			}
		});
	}
}
