/*
 * Lets the user choose tags for a draft that the rich-text editor hands over, and then has that
 * editor send it. onCreate takes the editor out of AppHelper's temp values under POST_DATA_KEY, so
 * the opener must store it there before starting this screen; without it the screen shows a
 * message and closes. Tag groups come from the app-wide user list, and TagAdapter draws each group
 * as a row of tappable tag views. Each tap adds or removes ids in the draft's tags list, which is
 * the editor's own draft, so what is chosen here is what submitDraft sends.
 */
package com.lorsalix.mamamia2.view.editor;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppHelper.ThrottledViewClickListener;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.DraftStore.AsksDraft;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.FlowLayout;

import java.util.ArrayList;

/**
 * Last step of a post whose draft needs tags: the user picks up to the draft's maxTags tags from
 * the grouped tag list, then the editor that opened this screen sends the draft.
 */
public class EditorRichTagsAct extends BaseActivity
{
	/**
	 * Key under which the opener stores the EditorRichTextAct instance; onCreate reads it once and
	 * removes it.
	 */
	public static final String	POST_DATA_KEY		= EditorRichTagsAct.class.getName() + ".POSTDATA";

	/**
	 * Editor that opened this screen; its draft is the one being tagged, and its submitDraft does
	 * the sending.
	 */
	private EditorRichTextAct	editor;
	/**
	 * Same object as editor.draft, so tag ids changed here change the editor's draft directly.
	 */
	private AsksDraft			draft;

	private Button				submitButton;
	/**
	 * Rows of the list; stays empty when the user list is not loaded, so the list then shows
	 * nothing.
	 */
	private ArrayList<ForumApi.TagGroup> groups		= new ArrayList<ForumApi.TagGroup>();

	private TagAdapter			adapter				= new TagAdapter();

	public EditorRichTagsAct()
	{
		super(EditorRichTagsAct.class.getName());
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// The temp value is the editor itself; removing it keeps the activity from staying pinned
		// in the static map.
		editor = (EditorRichTextAct)AppHelper.removeTempValue(POST_DATA_KEY);
		if( editor == null ) {
			AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
			finish();
			return;
		}
		// The cast assumes the editor's draft is an AsksDraft; any other draft type throws
		// ClassCastException here.
		draft = (AsksDraft)editor.draft;

		setContentView(R.layout.editor_rich_tags_act);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setupToolbar(toolbar);

		toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
		toolbar.setNavigationOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.Back");
				finish();
			}
		});

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(R.string.editor_title_tags);

		// The tag list is the one ConfigUpdater builds; it is null until that has finished.
		ForumApi.UserList userList = AppMain.getInstance().getUserList();
		if( userList == null ) {
			AppHelper.showMessage(R.string.editor_msg_wikiFilterLoadFailure);
		} else {
			groups.addAll(userList.boards);
		}

		ListView listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		submitButton = (Button)findViewById(R.id.submit);
		// Button look depends on whether any tag is chosen; the same call runs after every tag
		// tap, so the button follows the chosen count.
		ThemeUtils.styleButton(submitButton, !draft.tags.isEmpty(), !draft.tags.isEmpty(), false);

		submitButton.setOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.Submit");
				// Restyled with all flags false at once, the same look as with no tags chosen,
				// while the send runs.
				ThemeUtils.styleButton(submitButton, false, false, false);
				// submitDraft finishes the editor at once and dismisses this loading dialog when the
				// send is over. The callback runs on the sending thread.
				AppHelper.showLoadingDialog(EditorRichTagsAct.this, R.string.editor_msg_richsending, false, null);
				editor.submitDraft(new EditorRichTextAct.ResultCallback() {
					@Override
					public void onResult( boolean succeeded )
					{
						// Dismissing the dialog and finishing touch the UI, so they are posted
						// through runOnUi.
						runOnUi(new AppConfig.UiTask() {
							@Override
							public void run()
							{
								// On failure the draft stays in the draft box, as when the editor
								// sends by itself.
								AppHelper.dismissLoadingDialog();
								// This screen closes whatever the result; succeeded is not read
								// here.
								finish();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Each row is a tag group; its tags are drawn as tappable tags inside a FlowLayout. A tag is
	 * chosen when its id is in the draft's tags.
	 */
	private class TagAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return groups.size();
		}

		@Override
		public Object getItem( int position )
		{
			return groups.get(position);
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public boolean isEnabled( int position )
		{
			// Rows themselves are not selectable; only the tag views inside a row respond to taps.
			return false;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			ForumApi.TagGroup item = groups.get(position);
			if( convertView == null ) {
				// Inflated only when there is no recycled row; everything below is rebuilt on
				// every call, since a reused row may hold another group's tags.
				convertView = LayoutInflater.from(context).inflate(R.layout.editor_rich_board_item, null);
			}

			TextView tv = (TextView)convertView.findViewById(R.id.tv1);
			tv.setText(item.name);

			FlowLayout flowLayout = (FlowLayout)convertView.findViewById(R.id.flowLayout);
			// Drops the tag views a recycled row still holds before this group's are added.
			flowLayout.removeAllViews();

			for( final ForumApi.Tag tag : item.items ) {
				final TextView tagView = new TextView(context);
				// LinearLayout.LayoutParams carry the margins that FlowLayout reads through
				// MarginLayoutParams.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(ThemeUtils.dpToPx(context, 3.0F), 0, ThemeUtils.dpToPx(context, 3.0F), 0);
				tagView.setLayoutParams(layoutParams);
				tagView.setTextSize(13f);
				tagView.setPadding(
					ThemeUtils.dpToPx(context, 5.0F), ThemeUtils.dpToPx(context, 0.0F), ThemeUtils.dpToPx(context, 5.0F),
					ThemeUtils.dpToPx(context, 1.0F)
				);
				tagView.setText(tag.name);
				flowLayout.addView(tagView);
				if( draft.tags.contains(tag.id) ) {
					// The highlight is posted to the view's queue, so it runs on a later UI pass
					// after the tag view has been added to the row.
					tagView.post(new Runnable() {
						@Override
						public void run()
						{
							ThemeUtils.highlightView(tagView, true, true, true);
						}
					});
				} else {
					tagView.setTextColor(ThemeUtils.getThemeColor(context, R.attr.cr_text_normal));
					tagView.setBackgroundDrawable(null);
				}

				tagView.setOnClickListener(new ThrottledViewClickListener() {
					@Override
					public void onThrottledClick( View v )
					{
						Analytics.getInstance().trackEvent("UI.Click.EditorRichTagsAct.KeyWord");
						// Tapping a chosen tag again removes it; no more than maxTags are taken.
						if( draft.tags.contains(tag.id) ) {
							// Integer.valueOf makes this remove(Object); remove(int) would instead
							// drop the element at position tag.id.
							draft.tags.remove(Integer.valueOf(tag.id));
						} else if( draft.tags.size() >= draft.maxTags ) {
							AppHelper.showMessage(getString(R.string.maxcount_of_skilled_tag_is, draft.maxTags));
							return;
						} else {
							draft.tags.add(tag.id);
						}
						// Redraws every row so each tag's highlight matches draft.tags again.
						adapter.notifyDataSetChanged();
						ThemeUtils.styleButton(submitButton, !draft.tags.isEmpty(), !draft.tags.isEmpty(), false);
					}
				});
			}

			return convertView;
		}
	}
}
