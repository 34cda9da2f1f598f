/*
 * Lists saved drafts from DraftStore and lets the user reopen, inspect, delete or clear them. The
 * activity and DraftAdapter share one drafts list by reference. The menu reads that same list to
 * choose the clear item's color. A row tap hands the draft to EditorRichTextAct through
 * AppHelper's temp store and waits for a result; onActivityResult then reloads everything from
 * DraftStore. When a clear, delete or reload leaves the list empty, the empty state is shown.
 */
package com.lorsalix.mamamia2.view.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppConfig.BoardType;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppHelper.ThrottledViewClickListener;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.ThemeUtils.ViewState;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.DraftStore.AskDraft;
import com.lorsalix.mamamia2.forum.DraftStore.Draft;
import com.lorsalix.mamamia2.forum.DraftStore.AsksDraft;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.PostInfo;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;

import java.util.ArrayList;

public class EditorRichDraftAct extends BaseActivity
{
	private ViewGroup				contentView;

	/**
	 * Must equal the case label in onActivityResult. Row taps launch the editor with it, so the
	 * list is reloaded when the editor returns.
	 */
	private final int				requestCode			= 1;
	private Context					context				= this;

	/**
	 * Same object as DraftAdapter.items, passed in the initializer below, so removals through
	 * either name are seen by both.
	 */
	private ArrayList<Draft>		drafts				= new ArrayList<Draft>();
	private DraftAdapter			adapter				= new DraftAdapter(drafts);

	public EditorRichDraftAct()
	{
		super(EditorRichDraftAct.class.getName());
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.editor_rich_draft_act);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setupToolbar(toolbar);

		toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
		toolbar.setNavigationOnClickListener(new ThrottledViewClickListener() {
			@Override
			public void onThrottledClick( View v )
			{
				Analytics.getInstance().trackEvent("UI.Click.EditorRichDraftAct.Back");
				finish();
			}
		});

		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.editor_title_richDraft);

		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);

		// 读取草稿
		drafts.addAll(DraftStore.load());
		adapter.notifyDataSetChanged();

		contentView = (ViewGroup)findViewById(R.id.content);
		// The empty state is shown only when DraftStore returned no drafts.
		if( drafts.size() == 0 ) {
			ThemeUtils.showState(handler, ViewState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate(R.menu.menu_1, menu);
		MenuItem menuItem = menu.findItem(R.id.menuItem1);
		// With no drafts the clear item uses the light text color, otherwise the foreground color.
		// The invalidateOptionsMenu calls elsewhere re-run this so the color follows the list.
		if( drafts.size() == 0 ) {
			menuItem.setTitle(ThemeUtils.getThemedText(context, R.string.cmn_menu_clear, R.attr.cr_text_light));
		} else {
			menuItem.setTitle(ThemeUtils.getThemedText(context, R.string.cmn_menu_clear, R.attr.cr_foreground));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Clearing runs only with at least one draft and empties both the in-memory list and
		// DraftStore. super.onOptionsItemSelected is called in every case, including after a
		// clear.
		if( item.getItemId() == R.id.menuItem1 && drafts.size() > 0 ) {
			drafts.clear();
			adapter.notifyDataSetChanged();
			DraftStore.clear();
			AppHelper.showMessage(R.string.editor_msg_richDraftClearSuccess);
			
			if( drafts.size() == 0 ) {
				ThemeUtils.showState(handler, ViewState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null);
			}
			invalidateOptionsMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only the editor launch from a row reloads the list. resultCode and data are not read, so
		// drafts are reloaded however the editor finished. The menu is refreshed here only when
		// the reload leaves no drafts.
		switch ( requestCode ) {
		case 1:
			drafts.clear();
			drafts.addAll(DraftStore.load());
			adapter.notifyDataSetChanged();
			
			if( drafts.size() == 0 ) {
				ThemeUtils.showState(handler, ViewState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null);
				invalidateOptionsMenu();
			}
			break;
		}

	}

	private class DraftAdapter extends BaseAdapter
	{
		private ArrayList<Draft>	items;

		public DraftAdapter( ArrayList<Draft> items )
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem( int position )
		{
			return items.get(position);
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			if( convertView == null ) {
				convertView = LayoutInflater.from(context).inflate(R.layout.editor_rich_draft_item, null);
			}
			final Draft draft = items.get(position);
			convertView.setTag(draft);
			convertView.setOnClickListener(new ThrottledViewClickListener() {
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent("UI.Click.EditorRichDraftAct.Edit");
					// Marks the draft as being edited before handing it to EditorRichTextAct. The
					// editor's return comes back to onActivityResult through requestCode.
					draft.editing = true;
					AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, draft);
					Intent intent = new Intent(context, EditorRichTextAct.class);
					startActivityForResult(intent, requestCode);
				}
			});

			TextView tv1 = (TextView)convertView.findViewById(R.id.tv1); // 标题
			TextView tv2 = (TextView)convertView.findViewById(R.id.tv2); // 内容
			TextView tv3 = (TextView)convertView.findViewById(R.id.tv3); // 附加信息
			TextView btn1 = (TextView)convertView.findViewById(R.id.btn1); // 详情
			TextView btn2 = (TextView)convertView.findViewById(R.id.btn2); // 移除
			ThemeUtils.styleButtonColors(btn1, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);
			ThemeUtils.styleButtonColors(btn2, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);

			// Only types 1 and 2 set the title, label line and detail button. Type 1 is cast to
			// AsksDraft and hides the detail button; its label depends on whether boardId equals
			// the ASKS board's id. Type 2 is cast to AskDraft: mode 2 gets the asks label with a
			// relative time, and other modes get the comment label with no time.
			if( draft.type == 1 ) {
				tv1.setText(draft.title);
				btn1.setVisibility(View.GONE);

				AsksDraft pd = (AsksDraft)draft;
				if( pd.boardId == ForumApi.getBoardId(BoardType.ASKS) ) {
					tv3.setText("问答 · " + AppHelper.formatRelativeTime(draft.time));
				} else {
					tv3.setText("论坛 · " + AppHelper.formatRelativeTime(draft.time));
				}

			} else if( draft.type == 2 ) {
				tv1.setText(draft.title);
				btn1.setVisibility(View.VISIBLE);

				AskDraft ad = (AskDraft)draft;
				if( ad.mode == 2 ) {
					tv3.setText("问答 · " + AppHelper.formatRelativeTime(draft.time));
					btn1.setText(R.string.editor_widget_richDraftAsks);
				} else {
					tv3.setText("评论 · ");
					btn1.setText(R.string.editor_widget_richDraftPost);
				}
			}

			// Builds a one-line preview. Newlines in text pieces become spaces. A piece starting
			// with "<img>" becomes placeholder P, with a space before it when text precedes and a
			// space after it unless it is the last piece. Example: ["a\nb", "<img>x", "c"] gives
			// "a b", then "a b P " (piece 1 of 3 is not last), then "a b P c".
			String result = "";
			int piece = 0;
			for( String content : draft.contents ) {
				if( content.startsWith("<img>") ) {
					if( result.length() > 0 ) {
						result = result + " ";
					}
					result = result + getString(R.string.editor_widget_richDraftImgPlaceholder);
					if( piece < draft.contents.size() - 1) {
						result = result + " ";
					}
				} else {
					result = result + content.replaceAll("\n", " ");
				}
				piece++;
			}
			tv2.setText(result);

			// btn1 is visible only for type 2 drafts, hence the cast to AskDraft. draft.tag is
			// parsed as JSON into the PostInfo that the detail screen receives through the temp
			// store.
			btn1.setOnClickListener(new ThrottledViewClickListener() {
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent("UI.Click.EditorRichDraftAct.Detail");
					PostInfo postInfo = ForumApi.parsePostView(JSONObject.parseObject(draft.tag));
					AskDraft ad = (AskDraft)draft;
					if( ad.mode == 2 ) { // 如果是问答,直接跳转到问答
						Intent intent = new Intent(context, DetailAsksAct.class);
						AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, postInfo);
						startActivity(intent);
					} else {
						// Posts on the news or wiki board open DetailNewsAct with a "type" extra, and
						// all other boards open DetailForumAct.
						int boardId = postInfo.board.id;
						int board_news = ForumApi.getBoardId(BoardType.NEWS);
						int board_wiki = ForumApi.getBoardId(BoardType.WIKI);
						if( boardId == board_news || boardId == board_wiki ) {
							Intent intent = new Intent(context, DetailNewsAct.class);
							if( boardId == board_news ) {
								intent.putExtra("type", "news");
							} else {
								intent.putExtra("type", "wiki");
							}
							AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, postInfo);
							startActivity(intent);
						}
						else {
							Intent intent = new Intent(context, DetailForumAct.class);
							AppHelper.putTempValue(DetailForumAct.POST_DATA_EXTRA, postInfo);
							startActivity(intent);
						}
					}
				}
			});

			btn2.setOnClickListener(new ThrottledViewClickListener() {
				@Override
				public void onThrottledClick( View v )
				{
					Analytics.getInstance().trackEvent("UI.Click.EditorRichDraftAct.Remove");
					// The row is removed only when DraftStore.delete reports success; otherwise
					// nothing changes on screen. Removing the last draft shows the empty state and
					// rebuilds the menu so the clear item turns light.
					if( DraftStore.delete(draft) ) {
						items.remove(draft);
						notifyDataSetInvalidated();
						AppHelper.showMessage(R.string.editor_msg_richDraftDeleteSuccess);
						if( items.size() == 0 ) {
							ThemeUtils.showState(handler, ViewState.EMPTY, contentView, R.string.editor_msg_richDraftEmpty, null);
							invalidateOptionsMenu();
						}
					}
				}
			});

			return convertView;
		}
	}

}
