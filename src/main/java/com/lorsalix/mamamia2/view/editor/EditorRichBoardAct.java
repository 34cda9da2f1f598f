/*
 * Lets the user pick a board for a new rich post. It starts from a parent BoardInfo passed in
 * through AppHelper's temp-value store under EXTRA_DATA. Each child of that parent becomes a list
 * row, and that child's own children are drawn as tags. Tapping a tag toggles the shared selected
 * field and redraws the list. Submit builds a draft from selected's id, hands it to
 * EditorRichTextAct through the same store and closes this screen.
 */
package com.lorsalix.mamamia2.view.editor;

import android.content.Intent;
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

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppHelper.ThrottledViewClickListener;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.forum.DraftStore.AsksDraft;
import com.lorsalix.mamamia2.forum.ForumApi.BoardInfo;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.FlowLayout;

import java.util.ArrayList;

public class EditorRichBoardAct extends BaseActivity
{
	public static final String	EXTRA_DATA			= EditorRichBoardAct.class.getName() + ".DATA";

	private BoardInfo			data;

	private ListView			listView;
	private Button				submitButton;
	/**
	 * Board whose tag is highlighted and whose id submit uses. It becomes null when the
	 * highlighted tag is tapped again.
	 */
	private BoardInfo			selected;
	/**
	 * List rows: the parent board's direct children, added once in onCreate.
	 */
	private ArrayList<BoardInfo> boards				= new ArrayList<BoardInfo>();

	private BoardAdapter		adapter				= new BoardAdapter();

	public EditorRichBoardAct()
	{
		super(EditorRichBoardAct.class.getName());
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// This is read before setContentView, so a missing board finishes the activity before any
		// view is built.
		data = (BoardInfo)AppHelper.removeTempValue(EXTRA_DATA);
		if( this.data == null ) {
			AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
			finish();
			return;
		}
		
		setContentView(R.layout.editor_rich_board_act);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setupToolbar(toolbar);

		toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
		toolbar.setNavigationOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichBoardAct.Back");
				finish();
			}
		});

		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText(R.string.editor_title_board);

		// Selection starts as the parent board itself. getView matches tags by reference, so a tag
		// is highlighted only if it is this same object.
		selected = data;

		boards.addAll(data.children);

		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(adapter);

		submitButton = (Button)findViewById(R.id.submit);
		// Starts in the style for no selection; each tag click restyles the button from selected
		// != null.
		ThemeUtils.styleButton(submitButton, false, false, false);

		submitButton.setOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichBoardAct.Submit");
				Intent intent;
				// The draft reaches the editor only through the temp store, so putTempValue must
				// run before the activity is started.
				AsksDraft draft = AppHelper.createPictureRequest(selected.id, false, 262145, 1);
				AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, draft);
				intent = new Intent(EditorRichBoardAct.this, EditorRichTextAct.class);
				startActivityForResult(intent, 107);
				finish();
			}

		});

	}

	/**
	 * Each row is a parent board from boards. Its children are drawn as tappable tags inside a
	 * FlowLayout.
	 */
	private class BoardAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return boards.size();
		}

		@Override
		public Object getItem( int position )
		{
			return boards.get(position);
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public boolean isEnabled( int position )
		{
			return false;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			BoardInfo item = boards.get(position);
			if( convertView == null ) {
				convertView = LayoutInflater.from(context).inflate(R.layout.editor_rich_board_item, null);
			}

			TextView tv = (TextView)convertView.findViewById(R.id.tv1);
			tv.setText(item.name);

			FlowLayout flowLayout = (FlowLayout)convertView.findViewById(R.id.flowLayout);
			flowLayout.setTag(item);
			// A recycled row still holds the tags of the last board it showed, so they are all
			// removed and rebuilt here.
			flowLayout.removeAllViews();

			// 加入小版块
			for( final BoardInfo child : item.children ) {
				final TextView tagView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(ThemeUtils.dpToPx(context, 3.0F), 0, ThemeUtils.dpToPx(context, 3.0F), 0);
				tagView.setLayoutParams(layoutParams);
				tagView.setTextSize(13f);
				tagView.setPadding(
					ThemeUtils.dpToPx(context, 5.0F), ThemeUtils.dpToPx(context, 0.0F), ThemeUtils.dpToPx(context, 5.0F),
					ThemeUtils.dpToPx(context, 1.0F)
				);
				tagView.setText(child.name);
				tagView.setTag(child);
				flowLayout.addView(tagView);
				// Highlighting is posted rather than applied inline. Every other tag gets the
				// normal text color and no background, which clears a highlight left from an
				// earlier draw.
				if( child == selected ) {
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
						Analytics.getInstance().trackEvent("UI.Click.EditorRichBoardAct.KeyWord");
						BoardInfo info = (BoardInfo)v.getTag();
						// Tapping the highlighted tag clears the selection; tapping any other tag
						// moves it there. notifyDataSetChanged then rebuilds every row, so the old
						// highlight is dropped.
						selected = selected == info ? null : info;
						adapter.notifyDataSetChanged();
						ThemeUtils.styleButton(submitButton, selected != null, selected != null, false);
					}
				});

			}

			return convertView;
		}

	}

}
