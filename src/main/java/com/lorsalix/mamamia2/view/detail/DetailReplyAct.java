/*
 * Shows one forum post's header followed by its paged list of replies, each reply with its child
 * replies nested below it. The flat items list drives ReplyListAdapter: rows 0 and 1 are always
 * the post header and the reply-count label, and later rows are replies plus a shared empty or
 * done marker row. Pull-to-refresh and load-more both cancel any running ReplyLoadTask and start a
 * new one with an offset, which is 0 for a refresh. Each task sends a reply-list request and a
 * reply-count request, and once both finish, onFinished merges the result into replies and items
 * under dataLock, sets loadState and the paging switches, and redraws. Tapping a reply, its avatar
 * or its author's name opens a sub-reply or profile screen, with the data handed over through
 * AppHelper temp values.
 */
package com.lorsalix.mamamia2.view.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DetailReplyAct extends DetailBaseAct
{
    /**
     * Key under which the opening screen stores the PostInfo in AppHelper's temp values; onCreate
     * removes it, so a stored value is taken once, and onSaveInstanceState stores it again.
     */
    public static String            postInfoKey     = DetailReplyAct.class.getName()+"POSTINFO";

    /**
     * Mutable holder for the label row's text, so the count callback can rewrite the text of the
     * single replyLabelEntry in place and the next redraw shows it.
     */
    private static class LabelData
    {
        public LabelData(String text)
        {
            this.text = text;
        }
        String  text;
    }

    private ImageLoader             imageLoader;
    private RefreshListView         listView;
    private ReplyListAdapter        adapter;
    private ReplyLoadTask           loadTask;

    /**
     * When set and still running, onDestroy interrupts this thread and waits for it.
     */
    NamedThread         loadThread      = null;

    /**
     * Rows shown by ReplyListAdapter, in display order; index 0 is the post header and index 1 the
     * label, and onFinished relies on that when a refresh clears everything from index 2 on.
     */
    private ArrayList<ItemHolder>   items = new ArrayList<ItemHolder>();
    /**
     * Single shared instance that stays at index 1 from onCreate on; its text is the replyAll
     * string followed by the count in brackets, such as "(7)" for seven replies.
     */
    private ItemHolder              replyLabelEntry  = new ItemHolder(DetailItemType.REPLY_LABEL, new LabelData(""));

    /**
     * Marker rows are single instances, so onFinished can test for and remove the very row it
     * added instead of stacking duplicates.
     */
    private ItemHolder              emptyEntry  = new ItemHolder(DetailItemType.REPLY_EMPTY, null);
    private ItemHolder              doneEntry   = new ItemHolder(DetailItemType.REPLY_DONE, null);

    /**
     * All replies loaded so far, in load order; its size is the offset onLoadMore asks for next
     * and the number onDataChanged compares with 10.
     */
    private ArrayList<ForumApi.Reply>   replies = new ArrayList<>();

    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Cancelling the old task stops its network requests and makes its onFinished return
            // early, so only the newest load writes to the list.
            if( loadTask != null )
                loadTask.cancel();

            loadTask = new ReplyLoadTask();
            // Offset 0 also tells onFinished to replace the list rather than append to it.
            loadTask.execute( 0 );
        }

        @Override
        public void onLoadMore()
        {
            // The next page starts at the count already held; with 10 replies loaded, the request
            // asks from offset 10.
            int from = replies != null && replies.size() > 0 ? replies.size() : 0;
            if( loadTask != null )
                loadTask.cancel();

            loadTask = new ReplyLoadTask();
            loadTask.execute( from );
        }
    };

    public DetailReplyAct()
    {
        super(DetailReplyAct.class.getName());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_reply_act);
        // The post has to be stored under postInfoKey before this activity starts. It is missing
        // when the screen is restored after its process died; the screen then closes.
        post = (ForumApi.PostInfo)AppHelper.removeTempValue(postInfoKey);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.DetailReplyAct.Back");
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.title)).setText(R.string.detail_title_replyList);


        imageLoader = AppMain.getInstance().getImageLoader();
        // Without a handed-over post the screen closes here, before any row or load depends on
        // post.
        if( post == null )
        {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        // Initial rows are header, label and the empty row, whose tip is chosen by loadState until
        // replies arrive.
        items.add( new ItemHolder(DetailItemType.CONTENT, post));
        ((LabelData)replyLabelEntry.value).text = getString(R.string.detail_widget_replyAll)+"("+ post.replyCount +")";
        items.add(replyLabelEntry);
        items.add(emptyEntry);

        adapter = new ReplyListAdapter();
        listView = (RefreshListView)findViewById(R.id.list_view);

        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        // Starts the first load at once with offset 0.
        refreshListener.onRefresh();
        setupReply(true, false);
        setupContent();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(postInfoKey, post);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // join blocks the calling thread until the load thread ends, so destruction waits for it
        // to stop.
        if( loadThread != null && loadThread.isAlive() )
        {
            loadThread.interrupt();
            try
            {
                loadThread.join();
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes used by this screen, such as 0 and 109, reach only the base class.
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 is handled as a data change with code 2.
        if( requestCode == 100 && resultCode == RESULT_OK )
            onDataChanged(2);
    }

    @Override
    public void onDataChanged(int code)
    {
        super.onDataChanged(code);
        // Bit 1 or bit 2 reloads from offset 0, but only while fewer than 10 replies are held; for
        // example, code 2 with 3 replies held reloads, while with 25 held nothing reloads here.
        if( ((code&2)!= 0 || (code&1)!= 0) &&
            (replies == null || replies.size() < 10) )
            refreshListener.onRefresh();
    }


    /**
     * Adapter over items; each row type has its own holder class, stored in the row view's tags
     * together with the type, so a recycled view is reused only for a row of the same type.
     */
    private class ReplyListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemHolder          item = items.get(position);
            ItemHolderBase      holder;

            // A recycled view keeps its holder and view only when its stored type matches this
            // row's type.
            if( convertView != null && convertView.getTag(R.id.tag_item_type) == item.type )
                holder = (ItemHolderBase)convertView.getTag(R.id.tag_item_holder);
            else
            {
                switch( item.type )
                {
                case CONTENT:
                    holder = new ContentHolder();
                    break;

                case REPLY:
                    holder = new ReplyHolder();
                    break;
                case REPLY_LABEL:
                    holder = new ReplyLabelHolder();
                    break;

                case REPLY_EMPTY:
                    holder = new EmptyHolder();
                    break;

                case REPLY_DONE:
                    holder = new DoneHolder();
                    break;

                default:
                    holder = null;
                    break;
                }
                // Each new holder inflates its own view in createView; none of the holders here
                // reuse the passed convertView.
                convertView = holder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, holder);
                // These tags are read back by the type check above when the ListView hands this
                // view back for recycling.
                convertView.setTag(R.id.tag_item_type, item.type);
            }

            holder.bindData(item.value);

            // The last reply row hides its divider
            View divider;
            // Only reply rows are checked; with replies at positions 2 to 5 and no done row,
            // position 5 hides its divider, but once the done row sits at 6, position 5 shows it.
            if( (divider = convertView.findViewById(R.id.divider)) != null && item.type == DetailItemType.REPLY )
            {
                if( position == items.size()-1 )
                    divider.setVisibility(View.INVISIBLE);
                else
                    divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType( int position )
        {
            // Type codes must lie between 0 and one below COUNT's code, since a ListView needs
            // every view type below getViewTypeCount.
            return items.get(position).type.getCode();
        }

        @Override
        public int getViewTypeCount()
        {
            return DetailItemType.COUNT.getCode();
        }

        /**
         * createView must run before bindData, which reads the view that createView set.
         */
        private abstract class ItemHolderBase
        {
            public abstract View createView( View convertView, ViewGroup parent );
            public abstract void bindData( Object obj );
        }

        private class ContentHolder extends ItemHolderBase
        {
            View        view;

            TextView    postTitleView;
            TextView    postTimeView;
            TextView    postSourceView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if( view == null )
                    view = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_content, parent, false);
                return view;
            }

            @Override
            public void bindData(Object obj)
            {
                ForumApi.PostInfo       postInfo = (ForumApi.PostInfo)obj;

                postTitleView  = (TextView)view.findViewById(R.id.postTitle);
                postSourceView = (TextView)view.findViewById(R.id.postSource);
                postTimeView   = (TextView)view.findViewById(R.id.postTime);

                postTitleView.setText(postInfo.post.title);
                postSourceView.setText(postInfo.board.name);
                // The time arrives as a 14-digit yyyyMMddHHmmss string and is shown with dashes
                // and colons.
                postTimeView.setText(AppHelper.reformatTime(postInfo.post.time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
            }
        }

        private class ReplyHolder extends ItemHolderBase
        {
            View            view;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if( view == null )
                    view = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_reply, parent, false);
                return view;
            }

            @Override
            public void bindData(Object object)
            {
                final ForumApi.Reply    reply = (ForumApi.Reply)object;
                // One listener serves both the avatar and the user name; the author is stored as a
                // temp value just before ProfileOtherAct starts.
                AppHelper.ThrottledViewClickListener onProfileClick = new AppHelper.ThrottledViewClickListener()
                {
                    @Override public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.DetailReplyAct.ProfileOther");
                        Intent intent = new Intent(DetailReplyAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.author);
                        startActivityForResult(intent, 0);
                    }
                };

                ImageView photoView = (ImageView)view.findViewById(R.id.reply_photo);
                // The image is keyed by reply.id and loaded into photoView, with the default user
                // drawable and a circular mask shape passed as resources.
                imageLoader.load(reply.id, new View[]{ photoView }, reply.author.icon.getUrl(),
                                 R.drawable.vec_default_user, null,
                                 R.drawable.shape_mask_circle);

                photoView.setOnClickListener(onProfileClick);

                TextView usernameView = (TextView)view.findViewById(R.id.reply_username);
                // A null author name shows as empty text.
                usernameView.setText(reply.author.name == null ? "" : reply.author.name);
                usernameView.setOnClickListener(onProfileClick);

                TextView timeView = (TextView)view.findViewById(R.id.reply_time);
                timeView.setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));

                String text;
                text = AppHelper.parseRichText(reply.content, -2).text;
                TextView textView = (TextView)view.findViewById(R.id.reply_text);
                textView.setText(text);

                ViewGroup childLayout = (ViewGroup)view.findViewById(R.id.reply_layout_child);
                // The child area is hidden when there are no children; reply.children itself must
                // be non-null here.
                if( reply.children.size() == 0 )
                    childLayout.setVisibility(View.GONE);
                else
                {
                    childLayout.setVisibility(View.VISIBLE);
                    SubReplyAdapter adapter = new SubReplyAdapter(reply.children);

                    ListView subListView = (ListView)view.findViewById(R.id.list_view);
                    subListView.setAdapter(adapter);
                    // The nested ListView sits inside a list row; measureListViewHeight is called
                    // after setAdapter so it sees the child rows.
                    AppHelper.measureListViewHeight(subListView);

                    TextView moreView = (TextView)view.findViewById(R.id.reply_more);
                    // The label carries the number of child replies loaded with this reply.
                    moreView.setText(getString(R.string.detail_widget_replyMore, reply.children.size()));
                    moreView.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                    {
                        @Override public void onThrottledClick(View v)
                        {
                            Analytics.getInstance().logEvent("UI.Click.DetailReplyAct.DetailReplyByMore");
                            Intent intent = new Intent(DetailReplyAct.this, DetailReplySubAct.class);
                            // Both the reply and the post go into temp values before
                            // DetailReplySubAct starts; this tap uses request code 109, and the
                            // whole-row tap below uses 0.
                            AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply);
                            AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                            startActivityForResult(intent, 109);
                        }
                    });
                }

                // Tapping anywhere else on the row opens the same sub-reply screen.
                view.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                {
                    @Override public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.DetailReplyAct.DetailReplyByView");
                        Intent intent = new Intent(DetailReplyAct.this, DetailReplySubAct.class);
                        AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply);
                        AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }

        private class ReplyLabelHolder extends ItemHolderBase
        {
            View        view;
            TextView    titleView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if( view == null )
                    view = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_reply_lable, parent, false);
                return view;
            }

            @Override
            public void bindData(Object object)
            {
                LabelData       lableData = (LabelData)object;

                titleView = (TextView)view.findViewById(R.id.text_lable);
                titleView.setText(lableData.text);
            }
        }

        /**
         * The empty row's tap leads to clickReply only after a successful load found no replies,
         * not while loading or after a failure.
         */
        private class EmptyHolder extends ItemHolderBase
        {
            View            view;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if( view == null )
                {
                    view = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty, parent, false);
                    view.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                    {
                        @Override public void onThrottledClick(View v)
                        {
                            Analytics.getInstance().logEvent("UI.Click.DetailReplyAct.EmptyHolder");
                            if( loadState == LoadState.SUCCESS )
                                clickReply();
                        }
                    });
                }
                return view;
            }

            @Override
            public void bindData(Object object)
            {
                TextView tipsView = (TextView)view.findViewById(R.id.empty_tips);
                // Any state other than the three listed leaves the previous tip in place.
                switch( loadState )
                {
                case SUCCESS:
                    tipsView.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                    break;
                case FAILURE:
                    tipsView.setText(R.string.detail_widget_dataLoadFailure);
                    break;
                case LOADING:
                    tipsView.setText(R.string.detail_widget_dataLoading);
                    break;
                }
            }
        }

        /**
         * The done row has fixed content, so nothing is bound.
         */
        private class DoneHolder extends ItemHolderBase
        {
            View        view;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if( view == null )
                    view = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_done, parent, false);
                return view;
            }

            @Override
            public void bindData(Object object)
            {
            }
        }
    }



    /**
     * Loads one page of replies and the current reply count in parallel, then applies both results
     * once in onFinished.
     */
    private class ReplyLoadTask extends AsyncLoadTask<Object>
    {
        /**
         * Offset given to execute; 0 means the result replaces the list, any other value appends
         * to it.
         */
        int             loadMode;
        /**
         * Set only by the reply-list callback, so a successful count request alone still ends as a
         * failed load.
         */
        boolean         hasData         = false;
        boolean         hadReplies      = replies.size()==0?false:true;
        /**
         * -2L marks "no request outstanding"; cancel only acts while a real id is held. requestId
         * is the reply list request, countRequestId the reply count request.
         */
        long            requestId       = -2L;
        long            countRequestId  = -2L;

        /**
         * Replies from this task's response, merged into replies in onFinished.
         */
        ArrayList       loadedReplies   = new ArrayList();

        @Override
        protected void onStart()
        {
        }

        @Override
        protected void cancel()
        {
            // Marks the task cancelled, cancels both network requests and drops their ids, so a
            // later cancel does nothing.
            super.cancel();
            if( requestId != -2L )
            {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, requestLock, requestIds);
                requestId = -2L;
            }
            if( countRequestId != -2L )
            {
                ForumApi.cancelTask(countRequestId);
                AppHelper.removeLockedId(countRequestId, requestLock, requestIds);
                countRequestId = -2L;
            }
        }

        @Override
        protected void onFinished()
        {
            // A cancelled task leaves the list to the task that replaced it.
            if( isCancelled() )
                return;
            // Both indicators are stopped, whichever gesture started this load.
            listView.stopRefresh();
            listView.stopLoadMore();

            if( hasData )
            {
                try
                {
                    // replies and items are changed only while dataLock is held.
                    dataLock.lock();

                    if( loadMode == 0 )
                    {
                        replies.clear();
                        // A refresh keeps the header and label at indexes 0 and 1 and drops the
                        // old replies along with any empty or done marker.
                        while( items.size() > 2 )
                            items.remove(2);
                    }

                    replies.addAll(loadedReplies);
                    for( ForumApi.Reply r : (ArrayList<ForumApi.Reply>)loadedReplies )
                        items.add(new ItemHolder(DetailItemType.REPLY, r));

                    // For a refresh, 0 replies leaves header, label and empty row; 4 replies give
                    // header, label, the 4 replies and the done row; 10 give no done row and leave
                    // load-more on.
                    if( replies.size() == 0 )
                    {
                        if( !items.contains(emptyEntry) )
                            items.add(emptyEntry);
                    }
                    else
                    {
                        if( items.contains(emptyEntry) )
                            items.remove(emptyEntry);
                        // A page shorter than 10 is taken as the last page.
                        if( !items.contains(doneEntry) && loadedReplies.size() < 10 )
                            items.add(doneEntry);
                    }
                }
                finally
                {
                    dataLock.unlock();
                }

                // Fewer than 10 turns load-more off because no further page is expected; a full
                // page of 10 keeps it on.
                if( loadedReplies.size() < 10 )
                {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(false);
                }
                else
                {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(true);
                }

                loadState = LoadState.SUCCESS;
            }
            else
            {
                // After a failure both gestures stay on so the user can retry.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // Only LOADING turns into FAILURE; a SUCCESS from an earlier load stays, so rows
                // already shown keep their state.
                if( loadState == LoadState.LOADING )
                    loadState = LoadState.FAILURE;
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void doInBackground(Object... param)
        {
            // A task cancelled before it runs sends no requests.
            if( isCancelled() )
                return;

            // param[0] is the Integer offset passed to execute.
            loadMode = (int)param[0];

            try
            {
                // The result is applied once both the reply list and the reply count requests have finished
                final AtomicInteger     reqCount = new AtomicInteger(2);
                ForumApi.RequestCallback    replysCB = new ForumApi.RequestCallback()
                {
                    @Override
                    public boolean onResponse( ApiItem[] apiItems, int i, ApiRecord apiRecord, ForumApi.Result result, boolean b )
                    {
                        if( ReplyLoadTask.this.isCancelled() )
                            return false;

                        // A missing record, a missing result or a failing code returns without
                        // setting hasData.
                        if( apiRecord == null || result == null || !ForumApi.isSuccess(apiRecord) || !ForumApi.isHandledCode(result.code) )
                            return false;

                        hasData = true;
                        loadedReplies.addAll((ArrayList)(result.data));
                        return true;
                    }

                    @Override
                    public void onFinish( ApiItem[] items )
                    {
                        super.onFinish(items);

                        // The request id leaves the locked id set whether the request succeeded or
                        // not.
                        AppHelper.removeLockedId(requestId, requestLock, requestIds);
                        // Whichever callback finishes second posts onFinished through the task's
                        // handler; if the count finishes first, reqCount goes from 2 to 1, and the
                        // reply list's finish then takes it to 0 and posts.
                        if( reqCount.decrementAndGet() == 0 )
                        {
                            ReplyLoadTask.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ReplyLoadTask.this.onFinished();
                                }
                            });
                        }
                    }
                };

                ArrayList<ArrayList<Integer> > order = new ArrayList<ArrayList<Integer> >();
                ArrayList<Integer>             subOrder = new ArrayList<Integer>();

                subOrder.add(1);
                order.add(subOrder);

                subOrder = new ArrayList<Integer>();
                subOrder.add(1);
                order.add(subOrder);

                // Two limits are passed together with their count, and order likewise holds two
                // entries; the 10 equals the page size that onFinished compares with.
                int[]   maxReplys = { 10, 2 };
                requestId = ForumApi.queryPostReplys(post.post.id, maxReplys.length, maxReplys, order, loadMode, replysCB);

                // Registering the id lets cancel remove it again under requestLock.
                AppHelper.addLockedId(requestId, requestLock, requestIds);

                ForumApi.RequestCallback    countCB = new ForumApi.RequestCallback()
                {
                    @Override
                    public boolean onResponse( ApiItem[] apiItems, int i, ApiRecord apiRecord, ForumApi.Result result, boolean b )
                    {
                        if( ReplyLoadTask.this.isCancelled() )
                            return false;

                        if( apiRecord == null || result == null || !ForumApi.isSuccess(apiRecord) || !ForumApi.isHandledCode(result.code) )
                            return false;

                        // When the count differs, post.replyCount and the label text are rewritten
                        // and resultChanged is set; the new label shows on the next redraw, such
                        // as the notifyDataSetChanged in onFinished.
                        if( post.replyCount != (int)result.data )
                        {
                            post.replyCount = (int)result.data;
                            resultChanged = true;
                            ((LabelData)replyLabelEntry.value).text = getString(R.string.detail_widget_replyAll)+"("+ post.replyCount +")";
                        }

                        return true;
                    }

                    @Override
                    public void onFinish( ApiItem[] items )
                    {
                        super.onFinish(items);

                        AppHelper.removeLockedId(countRequestId, requestLock, requestIds);
                        if( reqCount.decrementAndGet() == 0 )
                        {
                            ReplyLoadTask.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ReplyLoadTask.this.onFinished();
                                }
                            });
                        }
                    }
                };

                // The count request runs alongside the reply-list request.
                countRequestId = ForumApi.queryPostCount(post.post.id, countCB);

                AppHelper.addLockedId(countRequestId, requestLock, requestIds);
            }
            catch( Exception e )
            {
                // If queryPostCount throws, reqCount cannot reach zero, so this posted call is
                // what runs onFinished, as a failure unless the reply callback has already set
                // hasData.
                AppHelper.handleException(e);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onFinished();
                    }
                });
            }
        }
    }

    /**
     * Adapter for a reply's child replies: one simple row each, showing author name and text,
     * reusing convertView when one is given.
     */
    private class SubReplyAdapter extends BaseAdapter
    {
        public ArrayList<ForumApi.Reply> subReplies;


        SubReplyAdapter(ArrayList<ForumApi.Reply> subReplies)
        {
            this.subReplies = subReplies;
        }

        @Override
        public int getCount()
        {
            return subReplies.size();
        }

        @Override
        public Object getItem(int position)
        {
            return subReplies.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ForumApi.Reply      reply = subReplies.get(position);

            if( convertView == null )
            {
                LayoutInflater  inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = inflater.inflate(R.layout.detail_reply_item_subreply, parent, false);
            }

            TextView usernameView = (TextView)convertView.findViewById(R.id.reply_username);
            TextView textView     = (TextView)convertView.findViewById(R.id.reply_text);

            usernameView.setText(reply.author.name == null ? "" : reply.author.name);

            // Child text is parsed with the same rich-text call as top-level replies.
            String content = AppHelper.parseRichText(reply.content, -2).text;
            textView.setText(content);


            return convertView;
        }
    }
}
