/*
 * Shows one forum reply with its sub-replies as a list that can refresh and load more, and lets
 * the user answer the thread from it. onCreate takes the reply and post from the AppHelper temp
 * store and seeds listItems with a content row, a label row and the empty row. It then starts a
 * ReplyLoadTask through the refresh listener. Each task asks ForumApi for a slice of sub-replies
 * and posts publishResult back through handler, which rebuilds listItems under dataLock.
 * ReplyAdapter turns every ItemHolder into a row through a per-type ViewHolder, and a posted reply
 * sets bit 1 through onDataChanged so the list reloads.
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
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;
import com.lorsalix.mamamia2.widget.ClickableWebView;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;

public class DetailReplySubAct extends DetailBaseAct
{
    /**
     * Keys into the AppHelper temp store, not Intent extras; the caller puts the reply and post
     * there before starting this screen, and the class-name prefix keeps them apart from other
     * screens' keys.
     */
    public static String EXTRA_REPLY_DATA = DetailReplySubAct.class.getName() + "REPLYDATA";
    public static String EXTRA_POST_INFO = DetailReplySubAct.class.getName() + "POSTINFO";

    /**
     * Privates
     */
    private RefreshListView replyList;

    /**
     * Row model for the adapter: index 0 is always the content item and index 1 the label, then
     * the loaded sub-replies, then at most one emptyItem or doneItem.
     */
    private ArrayList<ItemHolder> listItems = new ArrayList<>();

    /**
     * Each of these two rows is a single instance that is reused, so listItems.contains and remove
     * can find it on every load.
     */
    private ItemHolder emptyItem = new ItemHolder(DetailBaseAct.DetailItemType.REPLY_EMPTY, null);
    private ItemHolder doneItem = new ItemHolder(DetailBaseAct.DetailItemType.REPLY_DONE, null);
    private ReplyAdapter adapter;
    /**
     * The task in flight, if any; the refresh and load-more paths cancel it before replacing it,
     * so only the newest task ever publishes.
     */
    private ReplyLoadTask loadTask;

    /**
     * All sub-replies loaded so far; its size is the offset for the next load-more.
     */
    private ArrayList<ForumApi.Reply> replies = new ArrayList<>();

    /**
     * Items requested per call; a reply with fewer items than this means the server has no more.
     */
    private final int pageSize = 10;

    private ImageLoader imageLoader;

    /**
     * A refresh restarts from offset 0, and load-more continues from replies.size(). For example,
     * after two full pages of 10, onLoadMore requests from 20.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            if(loadTask != null)
                loadTask.cancelRequest();
            loadTask = new ReplyLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore()
        {
            if(loadTask != null)
                loadTask.cancelRequest();
            loadTask = new ReplyLoadTask();
            loadTask.execute(replies.size());
        }
    };


    public DetailReplySubAct()
    {
        super(DetailReplySubAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_reply_sub_act);

        // Both values are removed from the temp store as they are read. They are missing when the
        // screen is restored after its process died; it then closes.
        reply = (ForumApi.Reply) AppHelper.removeTempValue(EXTRA_REPLY_DATA);
        post = (ForumApi.PostInfo) AppHelper.removeTempValue(EXTRA_POST_INFO);
        Toolbar tbar = (Toolbar) findViewById(R.id.toolbar);
        tbar.setTitle("");
        setupToolbar(tbar);

        tbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        tbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.DetailReplySubAct.Back");
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.detail_title_replyDetail);

        imageLoader = AppMain.getInstance().getImageLoader();
        if(reply == null)
        {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        // The empty row is added up front so that it shows the loading text from loadState until
        // the first result arrives.
        listItems.add(new ItemHolder(DetailItemType.CONTENT, reply));
        listItems.add(new ItemHolder(DetailBaseAct.DetailItemType.REPLY_LABEL, new LabelData(getString(R.string.detail_widget_replyAllSub))));
        listItems.add(emptyItem);

        adapter = new ReplyAdapter();
        replyList = (RefreshListView) findViewById(R.id.list_view);
        replyList.setOnRefreshListener(refreshListener);
        replyList.setAdapter(adapter);
        // Called only after the listener and adapter are attached, because publishResult calls
        // back into replyList and adapter.
        refreshListener.onRefresh();

        setMenuFlags(false, true);

        // The reply bar is set up and shown only when reply.flag is not 1.
        if(reply.flag != 1)
        {
            initReplyBar();
            showReplyBar();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(EXTRA_REPLY_DATA, reply);
        AppHelper.putTempValue(EXTRA_POST_INFO, post);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Only bit 1 of dataType reloads the list. For example, 3 triggers a refresh, while 2 only
     * reaches the base class.
     */
    @Override
    public void onDataChanged(int dataType)
    {
        super.onDataChanged(dataType);

        if((dataType & 1) != 0)
            refreshListener.onRefresh();
    }

    /**
     * Inner classes
     */
    private class ReplyLoadTask extends AsyncLoadTask<Object>
    {
        /**
         * Holds the offset passed to execute; 0 marks a refresh, which publishResult uses to clear
         * the old rows.
         */
        int page;
        boolean hasResult = false;
        /**
         * -2 means no request is outstanding, so cancelRequest has nothing to cancel or
         * unregister.
         */
        long requestId = -2;
        boolean hadReplies = replies.size() != 0;
        /**
         * Filled from the network callback and read by publishResult after onFinish posts it.
         */
        ArrayList loadedReplies = new ArrayList();

        @Override
        protected void onDismiss2()
        {

        }

        /**
         * Cancels the ForumApi request as well as the task, and drops its id from the shared
         * requestIds set guarded by requestLock. Resetting to -2 makes a second call do nothing.
         */
        @Override
        protected void cancelRequest()
        {
            super.cancelRequest();
            if(requestId != -2)
            {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, requestLock, requestIds);
                requestId = -2;
            }
        }

        @Override
        protected void publishResult()
        {
            // A cancelled task leaves the list to the task that replaced it.
            if(isCanceled())
                return;
            // Both spinners are stopped whatever the outcome, since the task may have come from
            // either a refresh or a load-more.
            replyList.finishRefresh();
            replyList.finishLoadMore();

            if(hasResult)
            {
                try
                {
                    dataLock.lock();

                    // A refresh replaces everything below the label. This also drops a doneItem
                    // left by the last load, so it can be judged again from the new page.
                    if(this.page == 0)
                    {
                        replies.clear();
                        // keep the content item and the label item
                        while(listItems.size() > 2)
                            listItems.remove(2);
                    }

                    replies.addAll(loadedReplies);


                    for(ForumApi.Reply data : (ArrayList<ForumApi.Reply>) loadedReplies)
                    {
                        listItems.add(new ItemHolder(DetailItemType.REPLY, data));
                    }

                    // The empty row stands alone only when nothing at all is loaded. Otherwise the
                    // done row is added once, when the last page was short. For example, a refresh
                    // returning 4 items gives rows content, label, 4 replies, done.
                    if(replies.size() == 0)
                    {
                        if(!listItems.contains(emptyItem))
                            listItems.add(emptyItem);
                    }
                    else
                    {
                        listItems.remove(emptyItem);


                        if(!listItems.contains(doneItem))
                        {
                            if (loadedReplies.size() < pageSize)
                            {
                                listItems.add(doneItem);
                            }
                        }
                    }
                }
                finally
                {
                    dataLock.unlock();
                }

                // A full page of 10 leaves load-more on, because more may exist; a short page
                // turns it off. Refresh stays available either way.
                if(loadedReplies.size() < pageSize)
                {
                    replyList.setRefreshEnable(true);
                    replyList.setLoadMoreEnable(false);
                }
                else
                {
                    replyList.setRefreshEnable(true);
                    replyList.setLoadMoreEnable(true);
                }

                loadState = LoadState.SUCCESS;
            }
            else
            {
                // On failure, load-more is turned back on so the user can retry the same offset,
                // since replies did not grow.
                replyList.setRefreshEnable(true);
                replyList.setLoadMoreEnable(true);

                if(loadState == LoadState.LOADING)
                {
                    // 只修改数据加载空的状态
                    loadState = LoadState.FAILURE;
                }
            }

            // The adapter is notified in every non-cancelled case, so the empty row picks up the
            // new loadState text.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void fetchInBackground(Object... params)
        {
            if(isCanceled())
                return;

            // The offset arrives as the first execute argument, either 0 or replies.size().
            page = (int) params[0];

            try
            {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback()
                {
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] items, int iIndex, Response.ApiRecord resp, ForumApi.Result result, boolean fromCache)
                    {
                        // Each check returns false without setting hasResult. A rejected response,
                        // a failed call or an unhandled result code therefore all end in the
                        // failure branch of publishResult.
                        if(ReplyLoadTask.this.isCanceled())
                            return false;

                        if(resp == null || result == null)
                            return false;

                        /**
                         * 事务失败
                         */
                        if(!ForumApi.isSuccess(resp))
                            return false;

                        /**
                         * 请求结果非正确
                         */
                        if(!ForumApi.isHandledCode(result.code))
                            return false;

                        hasResult = true;

                        // result.data is taken to be a list of ForumApi.Reply, which publishResult
                        // casts it to.
                        loadedReplies.addAll((ArrayList)result.data);

                        return true;
                    }

                    // onFinish runs after the responses are handled. It unregisters the request id
                    // and hands publishResult to handler, because that method touches views and
                    // the adapter.
                    @Override
                    public void onFinish(HttpClient.ApiItem[] apiList)
                    {
                        super.onFinish(apiList);

                        AppHelper.removeLockedId(requestId, requestLock, requestIds);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ReplyLoadTask.this.publishResult();
                            }
                        });
                    }
                };

                // Uses the parent reply's id with the offset in page and pageSize. The returned id
                // is registered so that cancelRequest and teardown can find it.
                requestId = ForumApi.queryReplyReplyList(reply.id, -1, new int[] {1}, page, pageSize, false, callback);
                AppHelper.addLockedId(requestId, requestLock, requestIds);
            }
            catch (Exception e)
            {
                AppHelper.handleException(e);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        publishResult();
                    }
                });
            }
        }
    }

    /**
     * Adapters
     */
    private class ReplyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return listItems.size();
        }

        @Override
        public Object getItem(int i)
        {
            return listItems.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Row ids come from the holder's hashCode, so they are tied to the ItemHolder rather
            // than to its position.
            return listItems.get(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ItemHolder item = listItems.get(position);

            ViewHolder holder = null;

            // A recycled view is reused only if it was built for the same item type. Otherwise a
            // new holder is created and inflates a fresh view, and both the holder and the type
            // are stored as tags for the next reuse.
            if(convertView == null || convertView.getTag(R.id.tag_item_type) != item.type)
            {
                switch(item.type)
                {
                    case REPLY_LABEL:
                        holder = new LabelHolder();
                        break;
                    case REPLY_EMPTY:
                        holder = new EmptyHolder();
                        break;
                    case REPLY_DONE:
                        holder = new DoneHolder();
                        break;
                    case REPLY:
                        holder = new ReplyHolder();
                        break;
                    case CONTENT:
                        holder = new ContentHolder();
                        break;
                    default:
                        break;
                }

                convertView = holder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, holder);
                convertView.setTag(R.id.tag_item_type, item.type);
            }
            else
                holder = (ViewHolder) convertView.getTag(R.id.tag_item_holder);

            // Binding runs on every call, including reuse, so each holder must reset everything it
            // shows.
            holder.bindData(item.value);

            return convertView;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The type code doubles as the view type, so every code must be below
            // DetailItemType.COUNT, which getViewTypeCount reports.
            return listItems.get(position).type.getCode();
        }

        @Override
        public int getViewTypeCount()
        {
            return DetailItemType.COUNT.getCode();
        }

        /**
         * Each holder inflates its row in createView and fills it in bindData; getView always
         * calls createView before the first bindData on a holder.
         */
        private abstract class ViewHolder
        {
            public abstract View createView(View convertView, ViewGroup parent);
            public abstract void bindData(Object data);
        }

        private class ReplyHolder extends ViewHolder
        {
            View replyView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                // The view is inflated once per holder; getView makes a new holder whenever it
                // cannot reuse one.
                if(replyView == null)
                    replyView = LayoutInflater.from(context).inflate(R.layout.detail_reply_sub_item_reply, parent, false);
                return replyView;
            }

            @Override
            public void bindData(Object data)
            {
                final ForumApi.Reply reply = (ForumApi.Reply) data;

                // The author is put into the temp store just before ProfileOtherAct starts, which
                // is where that screen reads it from.
                AppHelper.ThrottledViewClickListener profileListener = new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().track("UI.Click.DetailReplySubAct.ProfileOtherByReply");
                        Intent intent = new Intent(DetailReplySubAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.author);
                        startActivityForResult(intent, 0);
                    }
                };

                ImageView photo = (ImageView) replyView.findViewById(R.id.reply_photo);
                imageLoader.load(reply.id, new View[] {photo}, reply.author.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
                photo.setOnClickListener(profileListener);

                TextView userName = (TextView) replyView.findViewById(R.id.reply_username);
                userName.setText(reply.author.name == null ? "" : reply.author.name);
                userName.setOnClickListener(profileListener);

                TextView time = (TextView) replyView.findViewById(R.id.reply_time);
                // reply.time is read with the pattern yyyyMMddHHmmss and shown as a time relative
                // to now.
                time.setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));

                String text = AppHelper.parseRichText(reply.content, -2).text;
                TextView textView = (TextView) replyView.findViewById(R.id.reply_text);
                textView.setText(text);

                // 回复
                replyView.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        // A signed-out user is sent to sign in with request code 101 instead of
                        // seeing the reply dialog.
                        if(!AppHelper.isLoggedIn())
                            AppHelper.startSignInForResult(DetailReplySubAct.this, 101);
                        else
                        {
                            Analytics.getInstance().track("UI.Click.DetailReplySubAct.Reply");

                            // The reply request is built from the thread's post id and title and
                            // this sub-reply's id, along with the post serialized to JSON.
                            AppHelper.showReplyDialog(
                                    false,
                                    DetailReplySubAct.this,
                                    AppHelper.createTextRequestForType(post.post.id, reply.id, post.post.title, post.toJson()),
                                    new AppHelper.ReplyCallback()
                                    {
                                        @Override
                                        public void onReplied(HtmlParser.ParseResult pre, ArrayList<String> photos) {
                                            // On success, the reply's floor count goes up and
                                            // resultChanged is set. onDataChanged(1) then reloads
                                            // the sub-reply list so the new reply appears.
                                            postUiTask(new BaseActivity.UiTask()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    AppHelper.showMessage(R.string.reply_success);
                                                    reply.floor++;
                                                    resultChanged = true;
                                                    onDataChanged(1);
                                                }
                                            });
                                        }
                                    }
                            );
                        }
                    }
                });
            }
        }

        /**
         * Shows the parent reply in full. Unlike ReplyHolder, its body is rendered as HTML in a
         * ClickableWebView, and only the user name opens the profile.
         */
        private class ContentHolder extends ViewHolder
        {
            View contentView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if(contentView == null)
                {
                    contentView = LayoutInflater.from(context).inflate(R.layout.detail_reply_sub_item_content, parent, false);
                }
                return contentView;
            }

            @Override
            public void bindData(Object data)
            {
                final ForumApi.Reply reply = (ForumApi.Reply) data;

                ImageView photo = (ImageView) contentView.findViewById(R.id.reply_photo);
                imageLoader.load(reply.id, new View[] {photo}, reply.author.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);

                TextView userName = (TextView) contentView.findViewById(R.id.reply_username);
                userName.setText(reply.author.name == null ? "" : reply.author.name);
                userName.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().track("UI.Click.DetailReplySubAct.ProfileOtherByContent");
                        Intent intent = new Intent(DetailReplySubAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.author);
                        startActivityForResult(intent, 0);
                    }
                });

                TextView time = (TextView) contentView.findViewById(R.id.reply_time);
                time.setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));

                ClickableWebView webView = (ClickableWebView) contentView.findViewById(R.id.web_view);
                AppHelper.parseRichText(reply.content, 0);
                String htmlContent =  AppHelper.formatContent(reply.content, -2);
                // Loaded as text (not a data: URL), so '%' and '#' in the reply stay as written and
                // non-ASCII text is decoded as UTF-8.
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            }
        }

        private class LabelHolder extends ViewHolder
        {
            View labelRoot;
            TextView labelView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                // The label and done rows inflate a new view on every createView call, using the
                // list's own context.
                LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                labelRoot = li.inflate(R.layout.detail_reply_item_reply_lable, parent, false);
                return labelRoot;
            }

            @Override
            public void bindData(Object data)
            {
                LabelData ld = (LabelData) data;
                labelView = (TextView) labelRoot.findViewById(R.id.text_lable);
                labelView.setText(ld.text);
            }
        }

        private class DoneHolder extends ViewHolder
        {
            View doneView;

            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                doneView = li.inflate(R.layout.detail_reply_item_done, parent, false);
                return doneView;
            }

            /**
             * The done row has no data to bind; its layout is fixed.
             */
            @Override
            public void bindData(Object data)
            {

            }
        }

        private class EmptyHolder extends ViewHolder
        {
            View emptyView;

            /**
             * Tapping the empty row offers to write a reply, but only once loading has succeeded.
             * While loading, or after a failure, the tap is only tracked.
             */
            @Override
            public View createView(View convertView, ViewGroup parent)
            {
                if(emptyView == null)
                {
                    emptyView = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty, parent, false);
                    emptyView.setOnClickListener(new AppHelper.ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick(View v)
                        {
                            Analytics.getInstance().track("UI.Click.DetailReplySubAct.EmptyHolder");

                            if(loadState == LoadState.SUCCESS)
                                clickReply();
                        }
                    });
                }

                return emptyView;
            }

            @Override
            public void bindData(Object data)
            {
                TextView textView = (TextView) emptyView.findViewById(R.id.empty_tips);
                // The text follows loadState, so one row serves as the loading, failure and
                // no-replies message.
                switch(loadState)
                {
                    case FAILURE:
                        textView.setText(R.string.detail_widget_dataLoadFailure);
                        break;
                    case SUCCESS:
                        textView.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                        break;
                    case LOADING:
                        textView.setText(R.string.detail_widget_dataLoading);
                        break;
                }
            }
        }

    }

    /**
     * Value of the label row: the text shown above the sub-replies.
     */
    private static class LabelData
    {
        public LabelData(String text)
        {
            this.text = text;
        }

        String text;
    }
}
