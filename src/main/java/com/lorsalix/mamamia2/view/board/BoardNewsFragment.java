/*
 * Shows a pull-to-refresh list of posts from the news board, fetched a page at a time through
 * ForumApi. The first reload(), the list's gestures and the retry click all go through
 * refreshListener, which cancels the current NewsLoadTask and starts a new one. A refresh starts
 * at offset 0, and load-more starts after the posts already in items. The task gathers results in
 * its own buffer, and onPostExecute, posted to the handler, merges them into items under itemsLock
 * and chooses the list, empty or error view. Pending request ids live in pendingIds under idLock
 * so that onDestroy can cancel those not yet finished.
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
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BoardNewsFragment extends BaseListFragment {

    private View            rootView                 = null;
    private ViewGroup       contentView              = null;
    private RefreshListView listView                 = null;

    /**
     * Holds the ids of issued requests that have not finished or been cancelled; in this class it
     * is accessed only through the AppHelper locked-id helpers with idLock.
     */
    private TreeSet<Long>   pendingIds               = new TreeSet<>();
    private ReentrantLock   idLock                   = new ReentrantLock();
    private ReentrantLock   itemsLock                = new ReentrantLock();
    /**
     * The adapter's backing list; it is cleared for a refresh and appended to for load-more,
     * always under itemsLock.
     */
    private ArrayList<ForumApi.PostInfo> items       = new ArrayList<>();

    private EntityListAdapter adapter                = new EntityListAdapter(items, this) {
        @Override
        public BaseImageLoader findDataSource(String name) {
            return BoardNewsFragment.this.getDataSource(name);
        }
    };

    private ImageLoader     imageLoader              = AppMain.getInstance().getImageLoader();

    private NewsLoadTask    currentTask              = null;

    /**
     * Lets only the first reload trigger a load; later reload calls are ignored.
     */
    private boolean         firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the tree built earlier, so the list setup below runs once per fragment instance.
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.board_news_frag, container, false);
        contentView = (ViewGroup)rootView.findViewById(R.id.content);

        listView = (RefreshListView)rootView.findViewById(R.id.list_view);
        // Refresh and load-more are enabled only after a load leaves posts in items.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the ids still registered, read under idLock, to cancelTasks so unfinished requests
        // stop.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idLock, pendingIds));
    }

    @Override
    public void reload() {
        if( firstLoad ) {
            firstLoad = false;
            refreshListener.onRefresh();
        }
    }

    public BaseImageLoader getDataSource(String name) {
        // Only the image loader is resolvable here; any other source name gives the adapter null.
        return name.equals(ImageLoader.class.getName()) ? imageLoader : null;
    }

    private class NewsLoadTask extends AsyncLoadTask<Object> {

        int                 offset;
        boolean             success               = false;
        /**
         * Captured at construction, before the merge, so the loading and content views are toggled
         * only for a load that starts from an empty list.
         */
        boolean             startedWithData       = items.size() != 0;
        // -2 marks that no request is pending
        long                requestId             = -2L;
        ArrayList<ForumApi.PostInfo> buffer       = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            if (!startedWithData) {
                ThemeUtils.showState(handler, ThemeUtils.ViewState.LOADING, contentView, null);
                ThemeUtils.showLoading(handler, BoardNewsFragment.this.getActivity());
            }
        }

        @Override
        protected void cancel() {
            super.cancel();

            if (requestId != -2L) {
                ForumApi.cancelTask(requestId);
                // Drop the id so onDestroy() does not cancel it again; resetting to -2 makes a repeated
                // cancel a no-op.
                AppHelper.removeLockedId(requestId, idLock, pendingIds);
                requestId = -2L;
            }

            // Undoes the showLoading from onPreExecute so that a cancelled first load does not
            // leave the indicator visible.
            if( !startedWithData ){
                ThemeUtils.hideLoading(handler, BoardNewsFragment.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute() {
            if( !startedWithData ){
                ThemeUtils.hideLoading(handler, BoardNewsFragment.this.getActivity());
            }

            if( !startedWithData && buffer.size() > 0 ){
                ThemeUtils.showContent(handler, contentView);
            }

            listView.stopRefreshing();
            listView.stopLoadingMore();

            if( success ){
                try{
                    itemsLock.lock();

                    // Offset 0 means refresh and replaces the list. Otherwise the page is
                    // appended, e.g. 30 posts held gives load-more offset 30 and then 30 plus the
                    // buffer size posts.
                    if( offset == 0 ){
                        items.clear();
                    }

                    items.addAll(buffer);
                }
                finally {
                    itemsLock.unlock();
                }

                adapter.notifyDataSetChanged();
            }

            // With no posts at all, the state view shows EMPTY after a successful but empty
            // response and ERROR otherwise; posts kept from an earlier load stay listed after a
            // failure.
            if( items.size() == 0 ){
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ThemeUtils.ViewState state = success ? ThemeUtils.ViewState.EMPTY : ThemeUtils.ViewState.ERROR;

                ThemeUtils.showState(handler, state, contentView, new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().record("UI.Click.BoardNewsFrag.ErrorRefresh");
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

            // Either 0 from onRefresh or items.size() from onLoadMore, as passed to execute.
            offset = (Integer)objects[0];

            try {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] items, int index, ApiRecord data, ForumApi.Result result, boolean fromCache) {
                        // A response that is cancelled, missing or unsuccessful is refused and
                        // success stays false.
                        if( NewsLoadTask.this.isCancelled() || data == null || result == null || !ForumApi.isSuccess(data) || !ForumApi.isHandledCode(result.code) )
                            return false;

                        success = true;
                        // Kept in the buffer until onPostExecute runs on the handler, so items is
                        // modified only there.
                        buffer.addAll((ArrayList<ForumApi.PostInfo>)result.data);
                        return true;
                    }

                    @Override
                    public void onFinish(ApiItem[] requests) {
                        super.onFinish(requests);
                        // Unregisters the finished request before onPostExecute is posted, so
                        // onDestroy will not cancel it.
                        AppHelper.removeLockedId(requestId, idLock, pendingIds);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NewsLoadTask.this.onPostExecute();
                            }
                        });
                    }
                };

                int boardId = ForumApi.getBoardId(AppConfig.BoardType.NEWS);
                int[] sortItems = AppHelper.getSortOrder(AppConfig.BoardType.NEWS);

                // Returns the id used by cancel() and pendingIds; offset and pageSize choose the
                // page.
                requestId = ForumApi.getPostList(boardId, null, null, offset, sortItems, 65537, 7, pageSize, callback);
                // Registered so onDestroy() can cancel the request when the fragment goes away.
                AppHelper.addLockedId(requestId, idLock, pendingIds);
            }
            catch (Exception e){
                // If issuing the request throws, onPostExecute still runs with success false to
                // stop the spinners and show the error view on an empty list.
                AppHelper.handleException(e);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NewsLoadTask.this.onPostExecute();
                    }
                });
            }
        }
    }

    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            // The previous task is cancelled first so its late results cannot be merged alongside
            // the new load.
            if( currentTask != null )
                currentTask.cancel();

            currentTask = new NewsLoadTask();
            currentTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if( currentTask != null )
                currentTask.cancel();

            currentTask = new NewsLoadTask();
            // Uses the count already loaded as the offset, so the next page continues where the
            // list ends.
            currentTask.execute(items.size());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 102 redraws rows from the current items without fetching.
        if (requestCode == 102) {
            adapter.notifyDataSetChanged();
        }
    }
}
