/*
 * Shows one user's replies or collected replies in a pull-to-refresh list, fetched in pages of ten
 * through ForumApi, and lets the list owner delete or uncollect rows. Each refresh or load-more
 * cancels the running PostLoadTask and starts a new one at offset 0 or at the current row count.
 * Its request callback fills a private result list, then posts onPostExecute to the handler, which
 * merges the rows into the shared items list under dataLock and picks a loading, empty, error or
 * content state. Load and delete request ids share requestIds under loadLock, so onDestroy can
 * cancel whatever is still pending. The adapter keeps a per-reply state map under a read-write
 * lock, so a row being deleted keeps its disabled button when its view is rebound.
 */
package com.lorsalix.mamamia2.view.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.board.BaseListFragment;
import com.lorsalix.mamamia2.view.detail.DetailReplySubAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfilePostFrag extends BaseListFragment {

    /**
     * postType, user and targetId must be set before onCreateView: the adapter captures postType
     * when built, and each load reads all three. REPLY and COLLECT pick the list and delete calls
     * and the empty-state texts.
     */
    public                      ProfilePostAct.SourceType   postType;
    /**
     * Whose rows are listed; compared with AppHelper.getUserId() to decide the delete button and
     * own-versus-other empty texts, and in REPLY mode set as the author of every loaded reply.
     */
    public                      ForumApi.UserInfo           user;
    public                      int                         targetId;

    /**
     * Lets reload be requested before the view exists: onCreateView runs reload once the list is
     * built and then clears the flag.
     */
    public                      boolean                     pendingRefresh = false;
    public                      boolean                     needsReload = false;

    private View rootView;
    private ViewGroup contentLayout;
    private ProfilePostAdapter adapter;
    private RefreshListView listView;

    // The list is loaded only once, on the first reload request
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and cached, so a repeated onCreateView returns it without
        // making a second adapter or resetting listeners.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.profile_post_frag, container, false);
        contentLayout = rootView.findViewById(R.id.content);

        // The adapter holds the same items list object, so rows merged in onPostExecute appear
        // after notifyDataSetChanged.
        adapter = new ProfilePostAdapter(items, postType);

        listView = rootView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Refresh and load-more stay off until a load leaves rows in the list; onPostExecute turns
        // them on.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);

        // Runs only after contentLayout, listView and adapter exist, because the load task uses
        // all of them.
        if (pendingRefresh) {
            reload();
            pendingRefresh = false;
        }

        return rootView;
    }

    /**
     * Only the first call starts a load, at offset 0; later calls do nothing, and further loads
     * come from list gestures or the error view's retry.
     */
    @Override
    public void reload() {
        if (firstLoad) {
            firstLoad = false;
            refreshListener.onRefresh();
        }
    }

    /*******************************************************************************************
     * Manage Task
     ******************************************************************************************/
    private PostLoadTask loadTask;

    /**
     * Ids of outstanding network requests, from page loads and from deletes alike; read and
     * written only through AppHelper helpers holding loadLock.
     */
    private TreeSet<Long> requestIds = new TreeSet<>();
    private ReentrantLock loadLock = new ReentrantLock();
    /**
     * Guards items while onPostExecute clears or extends it.
     */
    private ReentrantLock dataLock = new ReentrantLock();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes a copy of the ids under loadLock, then cancels each request in it.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(loadLock, requestIds));
    }

    /*******************************************************************************************
     * Manage Data
     ******************************************************************************************/
    private ArrayList<ForumApi.Reply> items = new ArrayList<>();

    private ImageLoader imageLoader = AppMain.getInstance().getImageLoader();

    /**
     * One page load. doInBackground sends the request, the callback collects rows and sets
     * hasData, and onFinish, or the exception path, posts onPostExecute to the handler.
     */
    private class PostLoadTask extends AsyncLoadTask<Object> {

        boolean hasData = false;

        /**
         * Captured when the task is built, so it tells whether the list already had rows; only
         * then are the full-screen loading state and its hiding skipped.
         */
        boolean hadItems = items.size() != 0;

        /**
         * 0 replaces the list on merge; any other value appends, as for load-more.
         */
        int offset;

        /**
         * -2L means no request is registered, which onCancelled checks before cancelling.
         */
        long requestId = -2L;

        ArrayList<ForumApi.Reply> results = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            if (!hadItems) {
                ThemeUtils.setViewState(handler, ThemeUtils.ViewState.LOADING, contentLayout, null);
                ThemeUtils.showView(handler, getStateView());
            }
        }

        @Override
        protected void onCancelled() {
            // onCancelled is called directly by refreshListener on the old task; it cancels that
            // task's request and drops its id. Resetting to -2L makes a second call do nothing.
            if (requestId != -2L) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, loadLock, requestIds);
                requestId = -2L;
            }

            if (!hadItems) {
                ThemeUtils.hideView(handler, getStateView());
            }
        }

        @Override
        protected void onPostExecute() {
            if (!hadItems) {
                ThemeUtils.hideView(handler, getStateView());
            }

            // The loading cover is taken off only when a first load actually brought rows.
            if (!hadItems && results.size() > 0) {
                ThemeUtils.showContent(handler, contentLayout);
            }

            // Both indicators stop whatever the outcome, including a failed load.
            listView.stopRefreshing();
            listView.stopLoadingMore();

            // hasData is set only by a response that passed every check, so a failed load leaves
            // the current rows untouched.
            if (hasData) {
                try {
                    dataLock.lock();

                    // For example, a refresh passes 0 and replaces 25 shown rows, while a
                    // load-more with 20 rows passes 20 and appends.
                    if (offset == 0) {
                        items.clear();
                    }

                    // In REPLY mode each row's author is replaced by the profile user, whose name
                    // and icon the row header then shows.
                    if (postType == ProfilePostAct.SourceType.REPLY) {
                        for (ForumApi.Reply reply : results) {
                            reply.author = user;
                        }
                    }

                    items.addAll(results);
                } finally {
                    dataLock.unlock();
                }

                adapter.notifyDataSetChanged();
            }

            // With no rows at all, a successful load shows the empty state with a type-specific
            // text, and a failed one shows the error state with a retry.
            if (items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ThemeUtils.ViewState stateType = ThemeUtils.ViewState.ERROR;
                // Stays 0 when postType is neither REPLY nor COLLECT.
                int emptyRes = 0;

                if (hasData) {
                    stateType = ThemeUtils.ViewState.EMPTY;
                    boolean isSelf = user.userId == AppHelper.getUserId();

                    if (postType == ProfilePostAct.SourceType.REPLY) {
                        emptyRes = isSelf ? R.string.profile_widget_emptyTips4Reply : R.string.profile_widget_emptyTips4OtherReply;

                    } else if (postType == ProfilePostAct.SourceType.COLLECT) {
                        emptyRes = isSelf ? R.string.profile_widget_emptyTips4Collect : R.string.profile_widget_emptyTips4OtherCollect;
                    }

                    ThemeUtils.setViewState(handler, stateType, contentLayout, emptyRes, null);

                } else {
                    // Retry goes through onRefresh, so it cancels any running task and loads from
                    // offset 0.
                    ThemeUtils.setViewState(handler, stateType, contentLayout, new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().track("UI.Click.ProfileReplyFrag.ErrorRefresh");
                            refreshListener.onRefresh();
                        }
                    });
                }

            } else {
                // Re-enabled whenever rows remain, even after a failed load-more.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // The page size is 10, so a short page marks the end. For example, a load at
                // offset 20 that returns 7 rows stops further load-more. A failed load does not.
                if (hasData && results.size() < 10) {
                    listView.setNoMoreData();
                }
            }
        }

        /**
         * params[0] is the offset handed to execute; it arrives boxed and is unboxed by the cast.
         */
        @Override
        protected void doInBackground(Object... params) {

            // A task already flagged cancelled sends nothing and does not post onPostExecute.
            if (isCancelled()) {
                return;
            }

            offset = (int) params[0];

            try {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {

                    @Override
                    public boolean onResponse(ApiItem[] items, int index, ApiRecord record, ForumApi.Result result, boolean fromCache) {

                        if (isCancelled() || record == null || result == null) {
                            return false;
                        }

                        if (!ForumApi.isSuccess(record)) {
                            return false;
                        }

                        if (!ForumApi.isHandledCode(result.code)) {
                            return false;
                        }

                        hasData = true;
                        results.addAll((ArrayList<ForumApi.Reply>)result.data);

                        return true;
                    }

                    @Override
                    public void onFinish(ApiItem[] items) {
                        super.onFinish(items);

                        AppHelper.removeLockedId(requestId, loadLock, requestIds);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // Both calls request 10 rows from the current offset; the type arrays are passed
                // through as they are.
                switch (postType) {
                    case REPLY:
                        requestId = ForumApi.getUserReplys(user.userId, targetId, new int[]{1}, offset, 10, callback);
                        break;
                    case COLLECT:
                        requestId = ForumApi.getCollectReplys(user.userId, targetId, new int[]{5}, offset, 10, callback);
                        break;
                }

                // The id is registered only after the request call returns, so onDestroy can
                // reach it from then on.
                AppHelper.addLockedId(requestId, loadLock, requestIds);
            } catch (Exception e) {
                // A thrown request still posts onPostExecute, so the loading state ends; with
                // hasData false an empty list shows the error view.
                AppHelper.handleException(e);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    };

    /**
     * Both handlers cancel the current task before replacing it, so only the newest task's request
     * stays live. Load-more uses the row count as offset: with 30 rows it asks for rows from 30.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            if (loadTask != null) {
                loadTask.onCancelled();
            }

            loadTask = new PostLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if (loadTask != null) {
                loadTask.onCancelled();
            }

            loadTask = new PostLoadTask();
            loadTask.execute(items.size());
        }
    };

    /**
     * Builds each row from a Reply: author header, relative time, floor number, delete button on
     * the user's own list, content text, an optional quoted parent and the parent post's title and
     * first image.
     */
    private class ProfilePostAdapter extends BaseAdapter {

        public ArrayList<ForumApi.Reply> items;
        private ProfilePostAct.SourceType postType;

        private final int itemType = 0;
        private final int parentType = 1;
        private final int footerType = 2;

        ProfilePostAdapter(ArrayList<ForumApi.Reply> items, ProfilePostAct.SourceType type) {
            this.items = items;
            this.postType = type;
        }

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
            // Positions serve as ids, so an id follows the row's place in the list, not the reply.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views are reused, so every later step sets both the shown and hidden cases and
            // replaces listeners to clear old rows' values.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_post_item_reply, null);
            }

            final ForumApi.Reply reply = items.get(position);

            // Opens another user's profile; the user is handed over through AppHelper.putTempValue
            // under ProfileOtherAct.USER_INFO_EXTRA, not as an intent extra.
            class UserClickListener extends AppHelper.ThrottledViewClickListener {

                private ForumApi.UserInfo user;

                UserClickListener(ForumApi.UserInfo user) {
                    this.user = user;
                }

                @Override
                public void onThrottledClick(View v) {

                    Analytics.getInstance().track("UI.Click.ProfileReplyFrag.ProfileOther");

                    Intent intent = new Intent(getActivity(), ProfileOtherAct.class);
                    AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, user);
                    startActivityForResult(intent, 0);
                }
            };

            View userLayout = convertView.findViewById(R.id.reply_layout_header);
            userLayout.setOnClickListener(new UserClickListener(reply.author));

            ImageView userIcon = convertView.findViewById(R.id.reply_photo);
            // The avatar is keyed by the author's user id, with the launcher icon as placeholder
            // and a circular mask.
            imageLoader.load(reply.author.userId, new View[] {userIcon}, reply.author.icon.getUrl(), R.mipmap.ic_launcher, null, R.drawable.shape_mask_circle);

            TextView userName = convertView.findViewById(R.id.reply_username);
            userName.setText(reply.author.name == null ? "" : reply.author.name);

            TextView replyTime = convertView.findViewById(R.id.reply_time);
            // reply.time is parsed with the pattern yyyyMMddHHmmss and shown as a relative time.
            replyTime.setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));

            TextView replyNumber = convertView.findViewById(R.id.reply_comment);
            replyNumber.setText(String.valueOf(reply.floor));

            // The text's left drawable is wrapped so it can be tinted with the theme's normal icon
            // colour, then set back.
            Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(replyNumber.getCompoundDrawables()[0]);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, ThemeUtils.getThemeColor(getActivity(), R.attr.cr_icon_normal));
            replyNumber.setCompoundDrawables(drawable, null, null, null);

            final TextView hideButton = convertView.findViewById(R.id.reply_hide);
            ThemeUtils.setButtonStyle(hideButton, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);

            // The check uses the profile user, not the row author, so the button shows only on the
            // signed-in user's own list.
            if (user.userId != AppHelper.getUserId()) {
                hideButton.setVisibility(View.GONE);

            } else {
                hideButton.setVisibility(View.VISIBLE);

                // DELETING is recorded before the request so a rebind during it still shows the
                // disabled button; this view's text and enabled state are updated at once as well.
                hideButton.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        Analytics.getInstance().track("UI.Click.ProfileReplyFrag.Delete");

                        setState(reply.id, ItemState.DELETING);
                        deleteItem(reply);

                        hideButton.setText(R.string.deleting);
                        hideButton.setEnabled(false);
                    }
                });

                // Reading the stored state makes reused views show deletes still in flight; any
                // other state, including INVALID for unknown ids, gives an enabled delete button.
                ItemState state = getState(reply.id);

                if (state == ItemState.DELETING) {
                    hideButton.setText(R.string.deleting);
                    hideButton.setEnabled(false);

                } else {
                    hideButton.setText(R.string.delete);
                    hideButton.setEnabled(true);
                }
            }

            String text = AppHelper.parseRichText(reply.content, 100).text;

            TextView replyTextView = convertView.findViewById(R.id.reply_text);
            replyTextView.setText(text);

            // Opens DetailReplySubAct for a reply, handing post and reply over through
            // putTempValue.
            class DetailClickListener extends AppHelper.ThrottledViewClickListener {

                private ForumApi.PostInfo post;
                private ForumApi.Reply reply;

                DetailClickListener(ForumApi.PostInfo post, ForumApi.Reply reply) {
                    this.post = post;
                    this.reply = reply;
                }

                @Override
                public void onThrottledClick(View v) {

                    Analytics.getInstance().track("UI.Click.ProfileReplyFrag.DetailReplySub");

                    Intent intent = new Intent(getActivity(), DetailReplySubAct.class);
                    AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                    AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply);
                    startActivityForResult(intent, 0);
                }
            }

            // The text opens the reply detail only for a reply with no parent and status -1.
            if (reply.parent == null && reply.status == -1) {
                replyTextView.setOnClickListener(new DetailClickListener(reply.post, reply));
            }

            ViewGroup parentLayout = convertView.findViewById(R.id.reply_layout_parent);

            if (reply.parent == null) {
                parentLayout.setVisibility(View.GONE);
                
            } else {

                parentLayout.setVisibility(View.VISIBLE);
                parentLayout.setOnClickListener(new DetailClickListener(reply.post, reply.parent));

                String parentName = reply.parent.author.name == null ? "" : reply.parent.author.name;
                String replyParentText = getString(R.string.detail_widget_replyParent);
                // The text is the label, one space, then the name. For a label of length 5 and
                // name "Ann", the light span covers 0 to 5 and the normal span covers 6 to 9.
                SpannableString ssb = new SpannableString(replyParentText + " " + parentName);

                ForegroundColorSpan lightColor = new ForegroundColorSpan(ThemeUtils.getThemeAttrColor(context, R.attr.cr_text_light));
                ForegroundColorSpan normalColor = new ForegroundColorSpan(ThemeUtils.getThemeAttrColor(context, R.attr.cr_text_normal));
                ssb.setSpan(lightColor, 0, replyParentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(normalColor, replyParentText.length() + 1, replyParentText.length() + parentName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView replyParent = convertView.findViewById(R.id.reply_username_parent);
                replyParent.setText(ssb);
                replyParent.setOnClickListener(new UserClickListener(reply.parent.author));

                TextView parentTextView = convertView.findViewById(R.id.reply_text_parent);
                parentTextView.setText(AppHelper.parseRichText(reply.parent.content, 100).text);

                ViewGroup footerLayout = convertView.findViewById(R.id.reply_layout_footer);
                // The footer gets 10dp padding on every side when a parent is quoted.
                int padding = ThemeUtils.dpToPx(context, 10.0F);
                footerLayout.setPadding(padding, padding, padding, padding);
            }

            ViewGroup postLayout = convertView.findViewById(R.id.reply_layout_post);
            postLayout.setOnClickListener(new AppHelper.ThrottledViewClickListener() {

                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().track("UI.Click.ProfileReplyFrag.DetailPost");

                    // Opens the post detail with request code 0.
                    AppHelper.openDetailForResult(reply.post, ProfilePostFrag.this, 0);
                }
            });

            TextView postTitle = convertView.findViewById(R.id.reply_post_title);
            postTitle.setText(reply.post.post.title);

            ImageView postImage = convertView.findViewById(R.id.reply_post_img1);

            // Only the first image of the post is shown; with none the image view is hidden.
            if (reply.post.post.images.size() == 0) {
                postImage.setVisibility(View.GONE);

            } else {
                postImage.setVisibility(View.VISIBLE);
                imageLoader.load(reply.post.post.id, new View[] {postImage}, reply.post.post.images.get(0).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
            }

            return convertView;
        }

        /**
         * Keyed by reply id and guarded by stateLock. A missing id reads as INVALID, and
         * clearState removes the entry, so it reads INVALID again.
         */
        private TreeMap<Integer, ItemState> itemStates = new TreeMap<>();

        ItemState getState(int id) {
            try {
                stateLock.readLock().lock();

                if (itemStates.containsKey(id)) {
                    return itemStates.get(id);
                }

            } finally {
                stateLock.readLock().unlock();
            }

            return ItemState.INVALID;
        }

        void setState(int id, ItemState state) {
            try {
                stateLock.writeLock().lock();
                itemStates.put(id, state);
            } finally {
                stateLock.writeLock().unlock();
            }
        }

        void clearState(int id) {
            try {
                stateLock.writeLock().lock();
                itemStates.remove(id);
            } finally {
                stateLock.writeLock().unlock();
            }
        }

        private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

        /**
         * Deletes a reply in REPLY mode and uncollects it in COLLECT mode. The request id sits in
         * an AtomicLong because the callback, built first, reads it in onFinish.
         */
        private void deleteItem(final ForumApi.Reply reply) {
            try {
                final AtomicLong requestId = new AtomicLong();
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] items, int index, ApiRecord record, ForumApi.Result result, boolean fromCache) {
                        // A successful record with a handled code removes the row. Anything else
                        // shows a network-error toast.
                        if (ForumApi.isSuccess(record)) {

                            if (ForumApi.isHandledCode(result.code)) {
                                // Removal runs on the UI thread because items backs the adapter.
                                runOnUiThread(new AppConfig.UiTask() {
                                    @Override
                                    public void run() {
                                        clearState(reply.id);
                                        ProfilePostAdapter.this.items.remove(reply);

                                        // When the last row goes, the same empty state as an empty
                                        // load is shown, without a retry listener.
                                        if (ProfilePostAdapter.this.items.size() == 0) {
                                            int emptyRes = 0;
                                            ThemeUtils.ViewState stateType = ThemeUtils.ViewState.EMPTY;
                                            boolean isSelf = user.userId == AppHelper.getUserId();

                                            if (ProfilePostFrag.this.postType == ProfilePostAct.SourceType.REPLY) {
                                                emptyRes = isSelf ? R.string.profile_widget_emptyTips4Reply : R.string.profile_widget_emptyTips4OtherReply;

                                            } else if (ProfilePostFrag.this.postType == ProfilePostAct.SourceType.COLLECT) {
                                                emptyRes = isSelf ? R.string.profile_widget_emptyTips4Collect : R.string.profile_widget_emptyTips4OtherCollect;
                                            }

                                            ThemeUtils.setViewState(handler, stateType, contentLayout, emptyRes, null);
                                        }
                                    }
                                });
                            } else {
                                AppHelper.showMessage(R.string.network_error);
                            }

                            // A successful record returns true even when its code was not handled
                            // and only the error toast was shown.
                            return true;
                        }

                        AppHelper.showMessage(R.string.network_error);
                        return false;
                    }

                    @Override
                    public void onFinish(ApiItem[] items) {
                        super.onFinish(items);
                        // The delete's id leaves the same set that page loads use.
                        AppHelper.removeLockedId(requestId.get(), loadLock, requestIds);
                        // The adapter is refreshed after every finish, so button text and enabled
                        // state are read from the current item states. A row that was not removed
                        // gets its delete button back.
                        runOnUiThread(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                // Clearing the state on every finish, then refreshing, gives a row
                                // that was not removed its enabled delete button back.
                                clearState(reply.id);
                                ProfilePostAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                };

                // Stays -2L when postType is neither REPLY nor COLLECT.
                long request = -2L;
                switch (postType) {
                    case REPLY:
                        request = ForumApi.deleteReply(reply.id, callback);
                        break;
                    case COLLECT:
                        request = ForumApi.uncollectReply(reply.id, callback);
                        break;
                }

                requestId.set(request);
                // Deletes share requestIds with page loads, so onDestroy also cancels any
                // pending delete.
                AppHelper.addLockedId(request, loadLock, requestIds);

            } catch (Exception e) {
                // A thrown request only goes to the exception handler; the row keeps the disabled
                // button set at click time.
                AppHelper.handleException(e);
            }
        }
    };

    /**
     * Per-row delete state; getState returns INVALID for any reply id without a stored entry.
     */
    private enum ItemState {
        INVALID,
        DELETING,
        DELETED
    };
}
