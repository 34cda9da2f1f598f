/*
 * Shows a pull-to-refresh list of posts from the headline board, loaded one page at a time through
 * ForumApi. Both reload() and the list's gestures go through refreshListener, which cancels any
 * running HeadlineLoadTask and starts a new one. A refresh starts at offset 0, and load-more
 * starts at the current feed size. The task collects posts in its own buffer from the request
 * callback, then posts onPostExecute to the handler to merge them into feed under feedLock and
 * pick the list, empty or error view. Each pending request id is kept in idList under idListLock
 * so that onDestroy can cancel whatever is still in flight.
 */
package com.lorsalix.mamamia2.view.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.ApiResponse;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.Board;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.ActivityStack;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BoardHeadlineFragment extends BaseListFragment {

    private View            rootView                 = null;
    private ViewGroup       contentView              = null;
    private RefreshListView listView                 = null;

    /**
     * Holds the ids of requests that were issued and have not yet finished or been cancelled; in
     * this class it is only touched through the AppHelper locked-id helpers with idListLock.
     */
    private TreeSet<Long>         idList             = new TreeSet<>();
    private ReentrantLock         idListLock         = new ReentrantLock();
    private ReentrantLock         feedLock           = new ReentrantLock();
    /**
     * Shared with the adapter as its backing list; it is replaced on a load at offset 0 and
     * appended to on load-more, under feedLock.
     */
    private ArrayList<ForumApi.PostInfo> feed        = new ArrayList<>();

    /**
     * The adapter resolves named sources through getDataSource, so after onDestroy the info and
     * board sources resolve to null.
     */
    private EntityListAdapter     adapter            = new EntityListAdapter(feed, this) {
        @Override
        public BaseImageLoader findDataSource(String name) {
            return BoardHeadlineFragment.this.getDataSource(name);
        }
    };

    private HeadlineLoadTask      loadTask           = null;

    private ActivityStack.DispatchHandler dispatchHandler = new ActivityStack.DispatchHandler();
    private ImageLoader           imageLoader        = AppMain.getInstance().getImageLoader();
    /**
     * Both sources share one dispatchHandler, and they get their loader handles only when the view
     * is first created.
     */
    private ApiResponse           infoSource         = new ApiResponse(dispatchHandler);
    private Board                 boardSource        = new Board(dispatchHandler);

    /**
     * Cleared by the first reload call so later calls do nothing; after that, loads come from the
     * list's refresh and load-more gestures or from the retry click on the state view.
     */
    private boolean               enableReload       = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept, so a repeated onCreateView returns it without initialising
        // the sources or the list a second time.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.board_headline_frag, container, false);

        infoSource.init(new BaseImageLoader.LoaderHandle());
        boardSource.init(new BaseImageLoader.LoaderHandle());

        contentView = (ViewGroup)rootView.findViewById(R.id.content);

        adapter.setSourceShown(true);
        adapter.setPlainSourceName(false);

        listView = (RefreshListView)rootView.findViewById(R.id.list_view);
        // Refresh and load-more stay off until a load leaves posts in feed; onPostExecute switches
        // them on.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( infoSource != null ) {
            infoSource.clear();
            infoSource = null;
        }
        if( boardSource != null ) {
            boardSource.clear();
            boardSource = null;
        }
        // Passes the ids still registered, read under idListLock, to cancelTasks so that requests
        // which have not finished are cancelled.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idListLock, idList));
    }

    @Override
    public void reload() {
        if( enableReload ) {
            enableReload = false;
            refreshListener.onRefresh();
        }
    }

    /**
     * Looks up a source by class name; unknown names get null, as do the info and board sources
     * once onDestroy() has cleared them.
     */
    public BaseImageLoader getDataSource(String name) {
        if (name.equals(ImageLoader.class.getName())) {
            return imageLoader;
        } else if (name.equals(ApiResponse.class.getName())) {
            return infoSource;
        } else if (name.equals(Board.class.getName())) {
            return boardSource;
        }
        return null;
    }

    private class HeadlineLoadTask extends AsyncLoadTask<Object> {

        int offset = 0;
        boolean success = false;
        /**
         * Set when the task is constructed, before any result is merged, so only a load that
         * begins with an empty list toggles the loading and content views.
         */
        boolean startedWithEmptyData = feed.size() == 0;
        // -2 marks that no request is pending
        long requestId = -2L;
        ArrayList<ForumApi.PostInfo> buffer = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            if (startedWithEmptyData) {
                ThemeUtils.showState(handler, ThemeUtils.ViewState.LOADING, contentView, null);
                ThemeUtils.showLoading(handler, BoardHeadlineFragment.this.getActivity());
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            if (requestId != -2L) {
                ForumApi.cancelTask(requestId);
                // Drop the id so onDestroy() does not cancel it again; resetting to -2 makes a repeated
                // cancel a no-op.
                AppHelper.removeLockedId(requestId, idListLock, idList);
                requestId = -2L;
            }

            // Pairs with showLoading in onPreExecute so that a cancelled first load does not leave
            // the loading indicator shown.
            if( startedWithEmptyData ){
                ThemeUtils.hideLoading(handler, BoardHeadlineFragment.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute() {
            if( startedWithEmptyData ){
                ThemeUtils.hideLoading(handler, BoardHeadlineFragment.this.getActivity());
            }

            // Content is revealed only when a first load brought back posts; an empty or failed
            // first load falls through to the state view below.
            if( startedWithEmptyData && buffer.size() > 0 ){
                ThemeUtils.showContent(handler, contentView);
            }


            listView.stopRefreshing();
            listView.stopLoadingMore();

            if( success ){
                try {
                    feedLock.lock();
                    // Offset 0 is a refresh, which replaces the old posts; any other offset
                    // appends. For example, with 20 posts held, load-more runs at offset 20, and
                    // feed ends with 20 plus the buffer size.
                    if (offset == 0) {
                        feed.clear();
                    }
                    feed.addAll(buffer);
                }
                finally {
                    feedLock.unlock();
                }
                adapter.notifyDataSetChanged();
            }

            // Also reached after a failed load. Posts kept from earlier stay listed, and only an
            // empty feed shows EMPTY if the request succeeded or ERROR if it did not.
            if( feed.size() == 0 ){
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);
                ThemeUtils.ViewState state = success ? ThemeUtils.ViewState.EMPTY : ThemeUtils.ViewState.ERROR;

                ThemeUtils.showState(handler, state, contentView, new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().record("UI.Click.BoardHeadlineFrag.ErrorRefresh");
                        refreshListener.onRefresh();
                    }
                });
            }
            else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // 如果获得的数据小于10条，说明服务器上没有更多数据了
                if( success && buffer.size() < pageSize ){
                    listView.setNoMoreData();
                }
            }
        }

        @Override
        protected void doInBackground(Object[] objects) {
            if( isCancelled() )
                return;

            // The Integer passed to execute: 0 from onRefresh, or the feed size from onLoadMore.
            offset = (Integer)objects[0];

            try {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] items, int index, ApiRecord data, ForumApi.Result result, boolean fromCache) {
                        // Rejected responses leave success false and the buffer empty, which
                        // onPostExecute shows as ERROR when feed is also empty.
                        if( HeadlineLoadTask.this.isCancelled() || data == null || result == null || ForumApi.isSuccess(data) == false || ForumApi.isHandledCode(result.code) == false )
                            return false;

                        success = true;
                        // Filled into the task's buffer rather than feed so that posts are merged
                        // only when onPostExecute runs on the handler.
                        buffer.addAll((ArrayList<ForumApi.PostInfo>)result.data);
                        return true;
                    }

                    @Override
                    public void onFinish(ApiItem[] requests) {
                        super.onFinish(requests);
                        // The finished request's id leaves idList before onPostExecute is posted,
                        // so a later onDestroy does not cancel it.
                        AppHelper.removeLockedId(requestId, idListLock, idList);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                HeadlineLoadTask.this.onPostExecute();
                            }
                        });
                    }
                };

                int boardId = ForumApi.getBoardId(AppConfig.BoardType.HEADLINE);
                int[] sortItems = AppHelper.getSortOrder(AppConfig.BoardType.HEADLINE);

                // The returned id is what cancel() and idList use; offset and pageSize select
                // which page of the board comes back.
                requestId = ForumApi.getPostList(boardId, null, null, offset, sortItems, 983041, 7, pageSize, callback);
                // Registered so onDestroy() can cancel the request if the fragment goes away first.
                AppHelper.addLockedId(requestId, idListLock, idList);
            }
            catch (Exception e){
                // A throw while issuing the request still posts onPostExecute with success false,
                // so the spinners stop and, on an empty feed, the error view appears.
                AppHelper.handleException(e);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HeadlineLoadTask.this.onPostExecute();
                    }
                });
            }
        }
    }

    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            // Keeps at most one live task: the old task's request is cancelled and unregistered
            // before a new task starts.
            if( loadTask != null )
                loadTask.cancel();

            loadTask = new HeadlineLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if( loadTask != null )
                loadTask.cancel();

            loadTask = new HeadlineLoadTask();
            // Starts from the number of posts already held, so the next page follows directly
            // after them.
            loadTask.execute(feed.size());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 102 only redraws the list from the current feed; it does not fetch again.
        if (requestCode == 102) {
            adapter.notifyDataSetChanged();
        }
    }
}
