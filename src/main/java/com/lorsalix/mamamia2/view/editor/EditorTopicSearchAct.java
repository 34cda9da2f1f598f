/*
 * Searches forum tags as the user types and lets each result row send an add or delete request for
 * that tag. Text changes call searchTopics with offset 0, and the list's load-more callback calls
 * it with the current row count; replies replace or extend the shared topics list inside a UI task
 * and switch the list's function mask. Every request id sits in pendingIds under requestLock while
 * in flight and is removed in onFinish, so onDestroy can cancel whatever is still open. Per-tag
 * request progress lives in topicStates under stateLock, and the adapter reads it on each bind to
 * draw a button or a spinner.
 */
package com.lorsalix.mamamia2.view.editor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.ScrollListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EditorTopicSearchAct extends BaseActivity {

    /**
     * A tag id missing from topicStates reads as INVALID; ADDING marks a tag whose add or delete
     * request is in flight, and ADDED marks a successful add or a failed delete.
     */
    enum  TopicState
    {
        INVALID,
        ADDING,
        ADDED
        ;
    }

    private ImageView                               leftHeaderImage;
    private ImageView                               rightHeaderImage;
    private EditText                                searchInput;
    private ScrollListView                          tagListView;
    private BaseAdapter                             adapter;
    private ImageLoader imageLoader;

    /**
     * Load-more uses the current row count as the offset, so after two full pages of 30 the next
     * request asks from offset 60; pull-to-refresh is ignored.
     */
    private ScrollListView.RefreshListener refreshListener = new ScrollListView.RefreshListener() {
        @Override
        public void onLoadMore() {
            searchTopics(searchInput.getText().toString().trim(), topics.size());
        }

        @Override
        public void onRefresh() {
            //do nothing
        }
    };

    /**
     * A reply with fewer than pageSize tags is taken as the last page and turns load-more off.
     */
    private final int                               pageSize       = 30;

    /**
     * Ids of search, add and delete requests still in flight; it is read and changed only through
     * the AppHelper helpers that take requestLock, and as a set a repeated id is stored once.
     */
    TreeSet<Long>                           pendingIds      = new TreeSet<Long>();
    ReentrantLock                           requestLock     = new ReentrantLock();
    /**
     * Backing list for the adapter; it is cleared and extended only inside the UI tasks of search
     * replies.
     */
    ArrayList<ForumApi.Tag>                 topics          = new ArrayList<ForumApi.Tag>();
    /**
     * Keyed by tag id and written from request callbacks while rows read it during binding, hence
     * the read/write lock.
     */
    private TreeMap<Integer, TopicState>    topicStates     = new TreeMap<Integer, TopicState>();
    private ReentrantReadWriteLock          stateLock       = new ReentrantReadWriteLock();

    public EditorTopicSearchAct() {
        super(EditorTopicSearchAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_topic_search_act);

        leftHeaderImage = (ImageView) findViewById(R.id.img_header_left);
        rightHeaderImage = (ImageView) findViewById(R.id.img_header_right);
        searchInput = (EditText) findViewById(R.id.editSearch);
        tagListView = (ScrollListView) findViewById(R.id.lv_searchtags);
        imageLoader = AppMain.getInstance().getImageLoader();
        // Mask 2 is the value used while more pages may exist; search replies later switch between
        // 2 and 0.
        tagListView.setFunctionMask(2);
        tagListView.setonRefreshListener(refreshListener);

        leftHeaderImage.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.ImgExit");
                finish();
            }
        });

        // Clearing sets empty text, which reaches afterTextChanged with an empty key and returns
        // early, so the last results stay on screen.
        rightHeaderImage.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.ImgClear");
                searchInput.setText("");
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Surrounding spaces are dropped, so " cat " and "cat" send the same key, and a
                // blank field sends nothing.
                String key = s.toString().trim();
                if(key.length() == 0)
                {
                    return;
                }
                // Every edit starts a fresh offset-0 search; replies for keys typed earlier are
                // discarded once they arrive.
                searchTopics(key, 0);
            }
        };

        searchInput.addTextChangedListener(watcher);

        adapter = new TopicAdapter();
        tagListView.setAdapter(adapter);
    }

    /**
     * Offset 0 starts a new result set that replaces the list, while any other offset appends a
     * page to it.
     */
    public void searchTopics(final String key, final int offset) {
        try {
            // The callback is built before searchTags returns the request id, so it reads the id
            // through this holder when onFinish runs.
            AtomicLong id = new AtomicLong();

            ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                @Override
                public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, final ForumApi.Result result, boolean fromCache) {

                    // A failed transport shows the network error and leaves the list as it was.
                    if (!ForumApi.isSuccess(record)) {
                        AppHelper.showMessage(R.string.network_error);
                        return true;
                    }

                    // Result codes that ForumApi does not treat as handled are ignored without a
                    // message.
                    if (ForumApi.isHandledCode(result.code)) {
                        runUiTask(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                // A reply for a key that is no longer in the field is dropped.
                                if (!key.equals(searchInput.getText().toString().trim())) {
                                    return;
                                }

                                // The reply data is read as the list of tags for this page.
                                final ArrayList<ForumApi.Tag> tags = (ArrayList<ForumApi.Tag>) result.data;

                                // A new search replaces the rows; a load-more page is appended
                                // after them.
                                if (offset == 0) {
                                    topics.clear();
                                }

                                topics.addAll(tags);
                                adapter.notifyDataSetChanged();

                                // For example, a page of 12 tags sets mask 0 and shows the no-more
                                // message, while a full page of 30 keeps mask 2 so the next scroll
                                // asks for another page.
                                if (tags.size() < pageSize) {
                                    tagListView.setFunctionMask(0);
                                    AppHelper.showMessage(R.string.cmn_data_msg_notMore);
                                } else {
                                    tagListView.setFunctionMask(2);
                                }
                            }
                        });
                    }
                    return true;
                }

                @Override
                public void onFinish(HttpClient.ApiItem[] items) {
                    super.onFinish(items);
                    // Dropping the id here keeps onDestroy from cancelling a request that has
                    // already ended.
                    AppHelper.removeLockedId(id.get(), requestLock, pendingIds);

                    runUiTask(new AppConfig.UiTask() {
                        @Override
                        public void run() {
                            // The list's loading indicator is ended after every search, whatever
                            // the outcome.
                            tagListView.finishLoading();
                        }
                    });
                }
            };

            int[] related_type = {2};
            // The callback is passed before the id exists, which is why the id is stored through
            // the AtomicLong.
            id.set(ForumApi.searchTags(key, false, true, related_type, offset, pageSize, callback));
            // Registered so that onDestroy can cancel the search if the screen closes first.
            AppHelper.addLockedId(id.get(), requestLock, pendingIds);

        } catch (Exception e) {
            // If building or sending the request throws, no id is registered and the exception
            // goes to the shared handler.
            AppHelper.handleException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending ids are copied under the lock, and that copy is what gets cancelled.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(requestLock, pendingIds));
    }

    /**
     * Unknown tag ids read as INVALID; the read lock lets several readers check states together.
     */
    public TopicState getTopicState(int tagid) {
        try {
            stateLock.readLock().lock();
            if (topicStates.containsKey(tagid)) {
                return topicStates.get(tagid);
            }
            return TopicState.INVALID;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Writes take the exclusive lock so a row never reads a half-updated map.
     */
    public void setTopicState(int tagid, TopicState state) {
        try {
            stateLock.writeLock().lock();
            topicStates.put(tagid, state);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Removing the entry makes the tag read as INVALID again.
     */
    public void removeTopicState(int tagid) {
        try {
            stateLock.writeLock().lock();
            topicStates.remove(tagid);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Binds one row per entry of topics and uses the tag id as the row id.
     */
    class TopicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return topics.get(position).id;
        }

        @Override
        public View getView(int position, View convertViews, ViewGroup parent) {
            View view = convertViews;

            // Row views are recycled, so a view may still show an earlier tag until the fields
            // below are reset.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.editor_topic_search_item, parent, false);
            }

            final ForumApi.Tag tag = (ForumApi.Tag) getItem(position);
            TextView nameView = (TextView) (view.findViewById(R.id.text_name));
            nameView.setText(tag.name);

            final Button addBtn = (Button) view.findViewById(R.id.btn_add);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

            // The state is read on each bind so a reused row shows the state of the tag it now
            // holds.
            TopicState state = getTopicState(tag.id);
            updateButtons(state, progress, addBtn);
            // The replies below change the row only while it still shows this tag.
            addBtn.setTag(tag.id);

            // Each bind replaces the listener, so clicks always act on the tag the row currently
            // shows.
            addBtn.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.Add");
                    // An ADDED tag sends a delete request; an ADDING tag does nothing, since its
                    // button is hidden and disabled anyway.
                    if (getTopicState(tag.id) == TopicState.ADDED) {

                        // Marking ADDING before the request keeps a second tap from sending
                        // another request for the same tag.
                        setTopicState(tag.id, TopicState.ADDING);
                        updateButtons(TopicState.ADDING, progress, addBtn);
                        final AtomicLong id = new AtomicLong();
                        ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                            private int tagId = tag.id;

                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {

                                // A delete counts as done only when both the transport and the
                                // result code succeed.
                                if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                                    // The state is changed before the UI task, so a row bound in
                                    // between already sees INVALID.
                                    removeTopicState(tagId);
                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (addBtn.getTag().equals(tagId)) {
                                                updateButtons(TopicState.INVALID, progress, addBtn);
                                            }
                                        }
                                    });
                                } else {
                                    // Removal failed: the tag and the row show the added state again.
                                    setTopicState(tagId, TopicState.ADDED);
                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (addBtn.getTag().equals(tagId)) {
                                                updateButtons(TopicState.ADDED, progress, addBtn);
                                            }
                                        }
                                    });
                                }
                                return false;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] items) {
                                super.onFinish(items);
                                AppHelper.removeLockedId(id.get(), requestLock, pendingIds);
                            }
                        };
                        try {
                            // The delete request carries the current user id together with the tag
                            // id.
                            id.set(ForumApi.deleteAttentionTag(AppHelper.getUserId(), tag.id, callback));
                            AppHelper.addLockedId(id.get(), requestLock, pendingIds);
                        } catch (Exception e) {
                            AppHelper.handleException(e);
                        }
                    } else if (getTopicState(tag.id) == TopicState.INVALID) {
                        // When the result list holds exactly 30 tags a limit message is shown; the
                        // add request below is still sent.
                        if (topics.size() == 30) {
                            AppHelper.showMessage(getString(R.string.maxcount_of_skilled_tag_is, 30));
                        }
                        setTopicState(tag.id, TopicState.ADDING);
                        updateButtons(TopicState.ADDING, progress, addBtn);
                        final AtomicLong id = new AtomicLong();
                        ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                            private int tagId = tag.id;

                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {

                                // An add counts as done only when both the transport and the
                                // result code succeed.
                                if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                                    // The state is recorded before the UI task so rebinding this
                                    // tag later shows ADDED even if the row moved on.
                                    setTopicState(tagId, TopicState.ADDED);
                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (addBtn.getTag().equals(tagId)) {
                                                updateButtons(TopicState.ADDED, progress, addBtn);
                                            }
                                        }
                                    });
                                } else {
                                    //failed. restore
                                    removeTopicState(tagId);
                                    runUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (addBtn.getTag().equals(tagId)) {
                                                updateButtons(TopicState.INVALID, progress, addBtn);
                                            }
                                        }
                                    });
                                }
                                return false;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] items) {
                                super.onFinish(items);
                                // Frees the add request's id so onDestroy does not cancel a
                                // request that has already ended.
                                AppHelper.removeLockedId(id.get(), requestLock, pendingIds);
                            }
                        };
                        try {
                            id.set(ForumApi.addAttentionTag(tag.id, callback));
                            AppHelper.addLockedId(id.get(), requestLock, pendingIds);
                        } catch (Exception e) {
                            AppHelper.handleException(e);
                        }
                    }
                }
            });

            return view;
        }

        /**
         * ADDING shows only the spinner and disables the button; ADDED and INVALID hide the
         * spinner and show an enabled button whose label tells the two apart.
         */
        public void updateButtons(TopicState state, ProgressBar progress, Button btn) {

            switch (state) {
                case ADDED:
                    progress.setVisibility(View.GONE);
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(R.string.editor_widget_topicAdded);
                    btn.setEnabled(true);
                    break;
                case ADDING:
                    progress.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.GONE);
                    btn.setEnabled(false);
                    break;
                case INVALID:
                    progress.setVisibility(View.GONE);
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(R.string.editor_widget_topicAdd);
                    btn.setEnabled(true);
                    break;
            }
        }
    }
}
