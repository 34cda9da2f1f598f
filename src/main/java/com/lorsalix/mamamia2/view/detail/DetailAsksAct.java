/*
 * Shows one question post and its answers in a refreshable list: the post body first, then a label
 * row with the sort control, then answer rows, with a placeholder row while no answer is shown and
 * an end row once the last page has arrived. The post arrives through the temp value store.
 * ReplyLoadTask fetches answers one page at a time, and its request callback hands the results
 * back through handler so they are merged into replies and the row list items under dataLock.
 * ItemAdapter maps each row's DetailItemType to a view holder that inflates and binds that row.
 * The follow, invite, answer, like and sort actions all work on the shared post and sortType, and
 * changing the sort reloads answers from the first page.
 */
package com.lorsalix.mamamia2.view.detail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.Board;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;
import com.lorsalix.mamamia2.widget.ClickableWebView;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Uses members not declared here that come from DetailBaseAct: post, handler, context, dataLock,
 * requestLock, requestIds, resultChanged, postUiTask and getLoaderHost. Request ids are added to
 * requestIds under requestLock when a request starts and removed when it finishes or is cancelled.
 */
public class DetailAsksAct extends DetailBaseAct {
    /**
     * Value of the label row, which wraps the post; LabelHolder.bind does not read from it.
     */
    private static class DetailHolderData {
        ForumApi.PostInfo detail;
        public DetailHolderData(ForumApi.PostInfo detail) {
            this.detail = detail;
        }
    }

    /**
     * Image loader taken from the app instance and used for author avatars in answer rows.
     */
    private ImageLoader dataService = AppMain.getInstance().getImageLoader();

    /**
     * Callers store the PostInfo under this key before starting the screen. Building it from the
     * full class name keeps it apart from other screens' keys in the shared temp store.
     */
    public final static String POST_DATA_KEY = DetailAsksAct.class.getName() + ".POSTDATA";
    private RefreshListView listView;
    private ItemAdapter adapter;
    private Board dataLoader;
    /**
     * Rows in display order. Index 0 is the post content and index 1 the reply label; answers
     * start at index 2 and are followed by emptyItem or doneItem. ReplyLoadTask depends on the
     * first two positions staying fixed when it trims the list.
     */
    private ArrayList<ItemHolder> items = new ArrayList<>();
    /**
     * Exactly one instance of each marker row exists, so ReplyLoadTask can test for it and remove
     * it with contains and remove instead of creating new holders.
     */
    private ItemHolder emptyItem = new ItemHolder(DetailItemType.REPLY_EMPTY, null);
    private ItemHolder doneItem = new ItemHolder(DetailItemType.REPLY_DONE, null);
    /**
     * Task currently in flight. Starting a new load cancels it first, so only the newest task
     * writes to the list.
     */
    private ReplyLoadTask loadTask;
    /**
     * All answers loaded so far across pages. Its size is the value passed as page when more
     * answers are loaded.
     */
    private ArrayList<ForumApi.Reply> replies = new ArrayList<>();
    /**
     * Sort code sent with the reply query. The label shows time descending for 1, time ascending
     * for 2 and quality for 3, which is the starting value.
     */
    public int sortType = 3;
    /**
     * Answer button of the content row. It is captured when that row is inflated so the empty row
     * can trigger it.
     */
    private View answerButton;
    /**
     * Decides the empty row's text. It stays LOADING until the first load ends, becomes SUCCESS
     * after any load that returns data, and becomes FAILURE only when a load fails while it is
     * still LOADING. Once it is SUCCESS, a later failure does not change it.
     */
    private LoadState answerLoadState = LoadState.LOADING;

    /**
     * Fetches one page of answers in the background and collects them in results through the
     * request callback. It then merges them into replies and items in onPostExecute, which runs
     * through handler.
     */
    private class ReplyLoadTask extends AsyncLoadTask<Object> {


        /**
         * Set only when a response passes every check in onResponse. onPostExecute uses it to
         * choose between merging and the failure path.
         */
        boolean hasData = false;
        int page;
        boolean hadReplies = replies.size() != 0;

        /**
         * -2 means no request is registered. cancel checks for it before it cancels and
         * unregisters, and resets it afterwards so a second cancel does nothing.
         */
        long requestId = -2L;
        /**
         * Receives the data list of each accepted response and is appended to replies in
         * onPostExecute.
         */
        ArrayList results = new ArrayList();

        @Override
        protected void doInBackground(Object... objects) {
            if (isCancelled()) return;
            // The value passed to execute: 0 from onRefresh, or replies.size() from onLoadMore.
            page = (int)objects[0];
            try {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(final HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean cached) {
                        // A missing record or result, a failed status or an unhandled code leaves
                        // hasData false. onPostExecute then takes the failure branch.
                        if (isCancelled() || record == null || result == null || !ForumApi.isSuccess(record) || !ForumApi.isHandledCode(result.code))
                            return false;
                        hasData = true;
                        results.addAll((ArrayList)result.data);
                        return true;
                    }
                    @Override
                    public void onFinish(HttpClient.ApiItem[] items) {
                        super.onFinish(items);
                        // Unregisters the finished request so requestIds holds only pending ids.
                        // The merge is then posted through handler so it runs on the handler's
                        // thread and not inside the network callback.
                        AppHelper.removeLockedId(requestId, requestLock, requestIds);
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };
                // Asks for up to 10 replies of this post, ordered by the current sortType. The 10
                // matches the page-size checks in onPostExecute. The returned id is registered
                // right away so cancel can stop the request.
                requestId = ForumApi.queryPostReplyList(post.post.id, 1, new int[]{ sortType}, page, 10, false, callback);
                AppHelper.addLockedId(requestId, requestLock, requestIds);
            } catch(Exception e) {
                // If starting the request throws, onPostExecute still runs with hasData false.
                // This stops the refresh and load-more indicators and shows the failure state.
                AppHelper.handleException(e);
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void cancel() {
            super.cancel();
            if (requestId != -2L) {
                // Stops the network request and drops its id. Because isCancelled is now true, a
                // response that arrives late is ignored both in onResponse and in onPostExecute.
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, requestLock, requestIds);
                requestId = -2L;
            }
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task leaves the list to the task that replaced it.
            if (isCancelled())
                return;
            listView.stopRefreshing();
            listView.stopLoadingMore();

            if (hasData) {
                try {
                    // replies and items change together under dataLock.
                    dataLock.lock();
                    // A first-page load replaces everything. The loop trims items back to the
                    // content and label rows, and this also removes emptyItem and doneItem so the
                    // code below can add them again at the end.
                    if (page == 0) {
                        replies.clear();

                        while (items.size() > 2)
                            items.remove(2);

                    }
                    replies.addAll(results);
                    for (ForumApi.Reply reply : (ArrayList<ForumApi.Reply>)results)
                        items.add(new ItemHolder(DetailItemType.REPLY, reply));
                    // Example: a refresh that returns nothing leaves [content, label, emptyItem].
                    // One that returns 4 answers gives [content, label, 4 replies, doneItem],
                    // because 4 is less than 10.
                    if (replies.size() == 0) {
                        if (!items.contains(emptyItem))
                            items.add(emptyItem);
                    } else {
                        if (items.contains(emptyItem))
                            items.remove(emptyItem);
                        if (!items.contains(doneItem) && results.size() < 10) {
                            items.add(doneItem);
                        }
                    }
                } finally {
                    dataLock.unlock();
                }

                // A short page of fewer than 10 answers means there are no more, so load-more is
                // turned off. A full page of 10 leaves it on so scrolling down fetches the next
                // batch.
                if (results.size() < 10) {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(false);
                } else {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(true);
                }
                answerLoadState = LoadState.SUCCESS;
            }
            else {
                // On failure load-more stays off while pull-to-refresh stays available for a
                // retry. FAILURE is set only while the state is still LOADING, so a failed refresh
                // after an earlier success keeps the loaded-empty text.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(false);
                if (answerLoadState == LoadState.LOADING)
                    answerLoadState = LoadState.FAILURE;
            }

            // Called on every path so the empty row picks up the new answerLoadState text.
            adapter.notifyDataSetChanged();
        }
    }

    public DetailAsksAct() {
        // The base class receives this class's name.
        super(DetailAsksAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_asks_act);

        // The post is handed over through the temp value store under POST_DATA_KEY. The caller
        // must put it there before starting this activity; it is missing when the screen is
        // restored after its process died, and the screen then closes.
        post = (ForumApi.PostInfo) AppHelper.removeTempValue(POST_DATA_KEY);
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar's own title is blanked; the screen title is set on the separate title view
        // below.
        tb.setTitle("");
        setSupportActionBar(tb);
        tb.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        tb.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click.DetailAsksAct.Back");
                onBackPressed();
            }
        });
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.board_title_asks);

        // The loader is created before the post check so onDestroy can clear it even when the
        // screen closes early.
        dataLoader = new Board(getLoaderHost());
        dataLoader.init(new BaseImageLoader.LoaderHandle());
        if (post == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        // Seeds the two fixed rows and the placeholder so the post and a loading tip show before
        // any answer arrives. This order is the one ReplyLoadTask trims back to.
        items.add(new ItemHolder(DetailItemType.CONTENT, post));
        items.add(new ItemHolder(DetailItemType.REPLY_LABEL, new DetailHolderData(post)));
        items.add(emptyItem);

        adapter = new ItemAdapter();
        listView = (RefreshListView)findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        // Starts the first load at page 0 at once, using the same path as a pull-to-refresh.
        refreshListener.onRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(POST_DATA_KEY, post);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the post content loader when the screen goes away.
        dataLoader.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results act. 103 comes back from the reply detail screen opened from an answer
        // row and only redraws rows from the reply objects held here. 100 reloads the answers from
        // the first page.
        if (resultCode == RESULT_OK) {
            if (requestCode == 103)
                adapter.notifyDataSetChanged();
            if (requestCode == 100)
                refreshListener.onRefresh();
        }
    }

    /**
     * Both actions cancel the running task before starting a new one. A replaced task's late
     * result returns early in onPostExecute.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new ReplyLoadTask();
            // 0 requests the first page and makes onPostExecute replace the list instead of
            // appending to it.
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new ReplyLoadTask();
            // Passes the number of answers already held as the page value, for example 20 after
            // two full pages.
            loadTask.execute(replies.size());
        }
    };

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder item = (ItemHolder)getItem(position);
            ViewHolder itemViewHolder;

            // A recycled view is reused only if its stored type tag matches this row's type.
            // Otherwise a new holder is created for the type, and both the holder and the type are
            // stored as tags on the returned view.
            if (convertView == null || convertView.getTag(R.id.tag_item_type) != item.type ) {
                switch (item.type) {
                    case CONTENT:
                        itemViewHolder = new ContentHolder();
                        break;
                    case REPLY:
                        itemViewHolder = new ReplyHolder();
                        break;
                    case REPLY_LABEL:
                        itemViewHolder = new LabelHolder();
                        break;
                    case REPLY_EMPTY:
                        itemViewHolder = new EmptyHolder();
                        break;
                    case REPLY_DONE:
                        itemViewHolder = new DoneHolder();
                        break;
                    default:
                        itemViewHolder = null;
                }
                // Each holder inflates its own view once and returns it, whatever convertView is
                // passed in.
                convertView = itemViewHolder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, itemViewHolder);
                convertView.setTag(R.id.tag_item_type, item.type);
            } else {
                itemViewHolder = (ViewHolder)convertView.getTag(R.id.tag_item_holder);
            }

            // bind runs on every call, including for reused views, so each bind sets every text
            // and listener again.
            itemViewHolder.bind(item.value);

            // Only answer rows manage the divider. It is hidden on the last row and shown
            // otherwise, because a recycled row may have been the last one before.
            View view = convertView.findViewById(R.id.divider);
            if (view != null && item.type == DetailItemType.REPLY) {
                if (position == getCount() - 1)
                    view.setVisibility(View.INVISIBLE);
                else
                    view.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // The type count comes from the COUNT entry's code, so every row type code returned by
            // getItemViewType must stay below it.
            return DetailItemType.COUNT.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ItemHolder) getItem(position)).type.getCode();
        }

        /**
         * Contract for each row kind: createView returns the row's view, and bind fills it from
         * the row's value.
         */
        private abstract class ViewHolder {
            public abstract View createView(View convertView, ViewGroup parent);
            public abstract void bind(Object dataItem);
        }

        /**
         * Content row: post title, body loaded into a web view, and the follow, invite and answer
         * buttons. attentionOn mirrors whether the user follows the post.
         */
        private class ContentHolder extends ViewHolder {
            View itemView;
            boolean attentionOn = false;
            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null) {
                    itemView = LayoutInflater.from(context)
                            .inflate(R.layout.detail_asks_item_content, parent, false);
                    // Stored in the activity field so the empty row can click this button.
                    answerButton = itemView.findViewById(R.id.post_answer);
                }
                return itemView;
            }

            @Override
            public void bind(Object dataItem) {
                final ForumApi.PostInfo detail = (ForumApi.PostInfo)dataItem;
                TextView title = (TextView)itemView.findViewById(R.id.post_title);
                title.setText(detail.post.title);


                final TextView emptyTips = (TextView)itemView.findViewById(R.id.empty_tips);
                // The body starts hidden behind a loading tip. The loader callback is posted
                // through handler, and it either reveals the web view or shows the failure tip.
                emptyTips.setText(R.string.detail_widget_dataLoading);

                final ClickableWebView webView = (ClickableWebView)itemView.findViewById(R.id.web_view);
                webView.setVisibility(View.INVISIBLE);
                // The post id serves both as the load key and as the source given to the loader.
                dataLoader.load(detail.post.id, new View[]{webView}, detail.post.id, new BaseImageLoader.LoadCallback() {
                    @Override
                    public void onResult(boolean success, Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    webView.setVisibility(View.VISIBLE);
                                    emptyTips.setVisibility(View.INVISIBLE);
                                } else {
                                    webView.setVisibility(View.INVISIBLE);
                                    emptyTips.setVisibility(View.VISIBLE);
                                    emptyTips.setText(R.string.detail_widget_dataLoadFailure);
                                }
                            }
                        });
                    }
                });

                Button followButton = (Button)itemView.findViewById(R.id.post_follow);
                bindFollowButton(followButton);

                itemView.findViewById(R.id.post_invite).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Invite");
                        // When logged out, invite opens sign-in with request code 101; otherwise
                        // it opens the invite flow with request code 108.
                        if (!AppHelper.isLoggedIn())
                            AppHelper.startSignInForResult(DetailAsksAct.this, 101);
                        else AppHelper.openAskInvite(AppHelper.loadUserProfile(), DetailAsksAct.this, 108, post);
                    }
                });

                itemView.findViewById(R.id.post_answer).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Answer");
                        // Answer also requires sign-in. It opens a reply dialog built from the
                        // post's id, title and JSON form.
                        if (!AppHelper.isLoggedIn())
                            AppHelper.startSignInForResult(DetailAsksAct.this, 101);
                        else AppHelper.showReplyDialog(true, DetailAsksAct.this,
                                AppHelper.createLongTextRequest(post.post.id, post.post.title, post.toJson()), null);
                    }
                });
            }

            /**
             * Wires the follow toggle, then asks the server for the current follow state if the
             * user is logged in. Both requests register their id under requestLock and remove it
             * in onFinish.
             */
            void bindFollowButton(final Button followButton) {
                ThemeUtils.applyButtonStyle(followButton);
                followButton.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (!AppHelper.isLoggedIn())
                            AppHelper.startSignInForResult(DetailAsksAct.this, 101);
                        else {
                            try {
                                // The callback is created before the request id exists, so the id
                                // goes in a mutable holder that onFinish reads after set has run.
                                final AtomicLong requestId = new AtomicLong();
                                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                                    @Override
                                    public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean cached) {
                                        if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                                            // attentionOn flips only after the server accepts the
                                            // change. The button restyle is handed to postUiTask
                                            // because this runs in the request callback.
                                            attentionOn = !attentionOn;
                                            DetailAsksAct.this.postUiTask(new AppConfig.UiTask() {
                                                @Override
                                                public void run() {
                                                    if (attentionOn) {
                                                        ThemeUtils.setButtonColors(followButton, R.attr.cr_btn_pressed, R.attr.cr_background_dark);
                                                        followButton.setText(R.string.already_attention);
                                                    } else {
                                                        ThemeUtils.setButtonColors(followButton, R.attr.cr_foreground,R.attr.cr_btn_pressed);
                                                        followButton.setText(R.string.attention);
                                                    }
                                                }
                                            });
                                        } else {
                                            AppHelper.showMessage(R.string.network_error);
                                        }
                                        return true;
                                    }

                                    @Override
                                    public void onFinish(HttpClient.ApiItem[] items) {
                                        super.onFinish(items);
                                        AppHelper.removeLockedId(requestId.get(), requestLock, requestIds);
                                    }
                                };
                                long requestIdTemp;
                                // The current attentionOn decides whether the tap sends an
                                // unfollow or a follow request.
                                if (attentionOn) {
                                    Analytics.getInstance().track("UI.Click.DetailAsksAct.unAttentionPost");
                                    requestIdTemp = ForumApi.unattentionPost(post.post.id, callback);
                                } else {
                                    Analytics.getInstance().track("UI.Click.DetailAsksAct.AttentionPost");
                                    requestIdTemp = ForumApi.attentionPost(post.post.id, callback);
                                }
                                requestId.set(requestIdTemp);
                                AppHelper.addLockedId(requestId.get(), requestLock, requestIds);
                            } catch(Exception e) {
                                e.printStackTrace();
                                AppHelper.showMessage(R.string.network_error);
                            }
                        }
                    }
                });
                // Logged-out users keep the default not-following look, because the state query
                // requires sign-in.
                if (!AppHelper.isLoggedIn()) return;
                try {
                    final AtomicLong requestId = new AtomicLong();
                    ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                        @Override
                        public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean cached) {
                            if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                                // The follow flag comes from result.data as a boolean. On an error
                                // attentionOn keeps its previous value, a network error is shown,
                                // and the button is still redrawn from attentionOn.
                                attentionOn = (boolean)result.data;
                            } else {
                                AppHelper.showMessage(getString(R.string.network_error));
                            }
                            DetailAsksAct.this.postUiTask(new AppConfig.UiTask() {
                                @Override
                                public void run() {
                                    if (attentionOn) {
                                        ThemeUtils.setButtonColors(followButton, R.attr.cr_btn_pressed, R.attr.cr_background_dark);
                                        followButton.setText(R.string.already_attention);
                                    } else {
                                        ThemeUtils.setButtonColors(followButton, R.attr.cr_foreground, R.attr.cr_btn_pressed);
                                        followButton.setText(R.string.attention);
                                    }
                                }
                            });
                            return true;
                        }

                        @Override
                        public void onFinish(HttpClient.ApiItem[] items) {
                            super.onFinish(items);
                            AppHelper.removeLockedId(requestId.get(), requestLock, requestIds);
                        }
                    };
                    requestId.set(ForumApi.getPostAttentionState(post.post.id, callback));
                    AppHelper.addLockedId(requestId.get(), requestLock, requestIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Answer row: avatar, author name, relative time, text, floor and like count. Tapping the
         * row opens the reply detail screen.
         */
        private class ReplyHolder extends ViewHolder {
            View itemView;
            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null)
                    itemView = LayoutInflater.from(context)
                            .inflate(R.layout.detail_asks_item_reply, parent, false);
                return itemView;
            }

            @Override
            public void bind(Object dataItem) {
                final ForumApi.Reply reply = (ForumApi.Reply)dataItem;

                // One listener is shared by the avatar and the name. It hands the author to the
                // profile screen through the temp store and then opens it.
                AppHelper.ThrottledViewClickListener mClick = new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.ProfileOther");
                        Intent profileAct = new Intent(DetailAsksAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.author);
                        startActivityForResult(profileAct, 0);
                    }
                };

                ImageView userPhoto = (ImageView) itemView.findViewById(R.id.reply_photo);
                // Loads the author icon keyed by the reply id. The default user drawable is the
                // placeholder and the circle mask shape is applied.
                dataService.load(reply.id, new View[]{userPhoto}, reply.author.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
                userPhoto.setOnClickListener(mClick);
                TextView replyUserName = (TextView) itemView.findViewById(R.id.reply_username);
                replyUserName.setText((reply.author.name == null) ? "" : reply.author.name);
                replyUserName.setOnClickListener(mClick);
                ((TextView)itemView.findViewById(R.id.reply_time)).setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));
                // Only the text field of the parsed rich content is shown.
                String richText = AppHelper.parseRichText(reply.content, 300).text;
                ((TextView) itemView.findViewById(R.id.reply_text)).setText(richText);
                TextView replyComment = ((TextView)itemView.findViewById(R.id.reply_comment));
                replyComment.setText(String.valueOf(reply.floor));
                // The left icon is wrapped so the tint works on older platforms through
                // DrawableCompat. setCompoundDrawables draws with the drawable's own bounds, so
                // they are set to its minimum size first.
                Drawable comment = DrawableCompat.wrap(replyComment.getCompoundDrawables()[0]);
                DrawableCompat.setTint(comment, ThemeUtils.resolveColor(context, R.attr.cr_icon_normal));
                comment.setBounds(0, 0, comment.getMinimumWidth(), comment.getMinimumHeight());
                replyComment.setCompoundDrawables(comment, null, null, null);

                final TextView replyLike = ((TextView)itemView.findViewById(R.id.reply_like));
                replyLike.setText(String.valueOf(reply.supportCount));
                Drawable like = DrawableCompat.wrap(replyLike.getCompoundDrawables()[0]);
                DrawableCompat.setTint(like, ThemeUtils.resolveColor(context, R.attr.cr_icon_normal));
                like.setBounds(0, 0, like.getMinimumWidth(), like.getMinimumHeight());
                replyLike.setCompoundDrawables(like, null, null, null);
                replyLike.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Support");
                        try {
                            // The local count goes up only if supportReply returns without
                            // throwing. resultChanged records for the base class that the data
                            // shown here has changed.
                            ForumApi.supportReply(reply.id);
                            reply.supportCount++;
                            resultChanged = true;
                            replyLike.setText(String.valueOf(reply.supportCount));
                        } catch (Exception e) {
                            AppHelper.handleException(e);
                        }
                    }
                });



                // Hands the reply and the post to the detail screen through the temp store.
                // Request code 103 makes onActivityResult redraw the rows on return.
                itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.DetialReply");
                        Intent detail = new Intent(DetailAsksAct.this, DetailReplySubAct.class);
                        AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply);
                        AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                        startActivityForResult(detail, 103);
                    }
                });
            }
        }

        /**
         * Label row: shows the answers caption and the current sort name, and opens a sort menu
         * when tapped.
         */
        private class LabelHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null)
                    itemView = LayoutInflater.from(context)
                            .inflate(R.layout.detail_asks_item_reply_lable, parent, false);
                return itemView;
            }

            @Override
            public void bind(Object dataItem) {
                TextView tips = (TextView)itemView.findViewById(R.id.text_floorcount);
                tips.setText(getString(R.string.detail_widget_answerAll));
                final TextView sortview = (TextView)itemView.findViewById(R.id.reply_sort);
                // Any sortType other than 1, 2 or 3 leaves the sort label's text unchanged.
                if(sortType == 2){
                    sortview.setText(R.string.detail_widget_sortByTimeAsc);
                } else if(sortType == 1){
                    sortview.setText(R.string.detail_widget_sortByTimeDesc);
                } else if(sortType == 3){
                    sortview.setText(R.string.detail_widget_sortByQuality);
                }
                final View popup = itemView.findViewById(R.id.reply_layout_sort);

                popup.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Sortby");
                        // A dim mask covers the whole window root while the popup is open.
                        // onDismiss removes it, so every dismissal also clears the dimming.
                        final View mask = new View(DetailAsksAct.this);
                        mask.setBackgroundColor(Color.argb(150, 0, 0, 0));

                        final ViewGroup root = (ViewGroup)findViewById(android.R.id.content).getRootView();
                        root.addView(mask);

                        View view = LayoutInflater.from(DetailAsksAct.this).inflate(R.layout.detail_reply_item_label_sort, null);
                        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        // A background drawable lets the focusable popup close on an outside touch
                        // on older platforms, which then runs onDismiss.
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                root.removeView(mask);
                            }
                        });

                        // Moves the popup 5dp to the left of the anchor.
                        int xOff = -ThemeUtils.dpToPx(context, 5.0F);
                        int yOff = ThemeUtils.dpToPx(context, 0.0F);

                        int height = getWindowManager().getDefaultDisplay().getHeight();
                        int[] position = new int[2];
                        ((View)sortview.getParent()).getLocationOnScreen(position);
                        int y = position[1];
                        // Measures the popup with no size limits to get its natural height before
                        // it is shown.
                        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int h = view.getMeasuredHeight();
                        // Not enough room below the anchor: open the popup above it instead
                        if(h * 1.5 > (height - y)){
                            yOff = -((View)sortview.getParent()).getHeight() - h - yOff;
                        }

                        popupWindow.showAsDropDown((View)sortview.getParent(), xOff, yOff);

                        ViewGroup timeAscLayout = (ViewGroup)view.findViewById(R.id.lay_sortbytime_asc);
                        final ImageView timeAscCheck = (ImageView)view.findViewById(R.id.image_sortbytime_asc);

                        ViewGroup timeDescLayout = (ViewGroup)view.findViewById(R.id.lay_sortbytime_desc);
                        final ImageView timeDescCheck = (ImageView)view.findViewById(R.id.image_sortbytime_desc);

                        ViewGroup qualityLayout = (ViewGroup)view.findViewById(R.id.lay_sortbyquailty);
                        final ImageView qualityCheck = (ImageView)view.findViewById(R.id.image_sortbyquailty);

                        // Shows a check mark only next to the active sort.
                        if(sortType == 1){
                            qualityCheck.setVisibility(View.GONE);
                            timeAscCheck.setVisibility(View.GONE);
                            timeDescCheck.setVisibility(View.VISIBLE);
                        } else if(sortType == 2){
                            qualityCheck.setVisibility(View.GONE);
                            timeAscCheck.setVisibility(View.VISIBLE);
                            timeDescCheck.setVisibility(View.GONE);
                        } else if(sortType == 3){
                            timeAscCheck.setVisibility(View.GONE);
                            timeDescCheck.setVisibility(View.GONE);
                            qualityCheck.setVisibility(View.VISIBLE);
                        }

                        // Each option carries its sort code. Picking a different code saves it,
                        // reloads from the first page with that sort, updates the label and tracks
                        // the choice. Picking the current code only closes the popup.
                        class SortClickListener extends AppHelper.ThrottledViewClickListener {
                            private int sort;

                            public SortClickListener(int sort){
                                this.sort = sort;
                            }

                            @Override
                            public void onThrottledClick(View v) {
                                if(sortType != sort){
                                    sortType = sort;
                                    // sortType is assigned before this call, so the new task's
                                    // query uses the new sort.
                                    refreshListener.onRefresh();

                                    if(sortType == 1){
                                        sortview.setText(R.string.detail_widget_sortByTimeDesc);
                                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Sortby"+getString(R.string.detail_widget_sortByTimeDesc));
                                    } else if(sortType == 2){
                                        sortview.setText(R.string.detail_widget_sortByTimeAsc);
                                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Sortby"+getString(R.string.detail_widget_sortByTimeAsc));
                                    } else if(sortType == 3){
                                        sortview.setText(R.string.detail_widget_sortByQuality);
                                        Analytics.getInstance().track("UI.Click.DetailAsksAct.Sortby"+getString(R.string.detail_widget_sortByQuality));
                                    }
                                }
                                popupWindow.dismiss();
                            }
                        };
                        // Option codes match the labels used above: 2 for time ascending, 1 for
                        // time descending, 3 for quality.
                        timeAscLayout.setOnClickListener(new SortClickListener(2));
                        timeDescLayout.setOnClickListener(new SortClickListener(1));
                        qualityLayout.setOnClickListener(new SortClickListener(3));
                    }
                });
            }
        }

        /**
         * Placeholder row shown while there is no answer. Its tip follows answerLoadState.
         */
        private class EmptyHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null) {
                    itemView = LayoutInflater.from(context)
                            .inflate(R.layout.detail_asks_item_reply_empty, parent, false);
                    itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().track("UI.Click.DetailAsksAct.EmptyHolder");
                            // Only after a successful load that returned no answers does a tap act
                            // like the answer button. While loading or after a failure the tap
                            // only gets tracked.
                            if (answerLoadState == LoadState.SUCCESS)
                                answerButton.performClick();
                        }
                    });
                }
                return itemView;
            }

            @Override
            public void bind(Object dataItem) {
                TextView tips = (TextView)itemView.findViewById(R.id.empty_tips);

                // The tip text depends only on answerLoadState, so the row needs a redraw whenever that
                // state changes.
                switch (answerLoadState) {
                    case LOADING:
                        tips.setText(R.string.detail_widget_dataLoading);
                        break;
                    case FAILURE:
                        tips.setText(R.string.detail_widget_dataLoadFailure);
                        break;
                    case SUCCESS:
                        tips.setText(R.string.detail_widget_dataLoadEmpty4Answer);
                        break;
                }
            }
        }

        /**
         * End-of-list row, added once a page shorter than 10 arrives. It shows a fixed layout, so
         * bind has nothing to fill.
         */
        private class DoneHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null)
                    itemView = LayoutInflater.from(context)
                            .inflate(R.layout.detail_reply_item_done, parent, false);
                return itemView;
            }

            @Override
            public void bind(Object dataItem) {
            }
        }
    }
}
