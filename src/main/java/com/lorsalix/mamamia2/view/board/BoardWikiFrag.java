/*
 * Shows a paged, refreshable list of wiki-board posts that the user can sort in one of two orders
 * and narrow with filter groups kept in Settings. Pull-to-refresh, load-more, sort changes and
 * filter reloads all go through refreshListener. It cancels any running WikiLoader and starts a
 * new one with an offset of 0 or the current item count. The loader turns filterGroups into id
 * lists, calls ForumApi.getPostList, and posts onPostExecute to the handler, where the results
 * replace or extend the shared items list under listLock before the adapter is notified. Nothing
 * is fetched in onCreateView; the first reload() call loads the filters and starts the first
 * fetch, unless a sort click does so first.
 */
package com.lorsalix.mamamia2.view.board;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.ApiResponse;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.ActivityStack;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.view.editor.EditorWikiFilterAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 百科
 */

public class BoardWikiFrag extends BaseListFragment
{
    /**
     * One-element arrays passed as the sort argument of getPostList. The sort click handler
     * compares sortType by reference, so sortType must only ever hold one of these two constants.
     */
    private static final int[]  SORT_HOT        = { 16 };
    private static final int[]  SORT_PUBLISH    = { 13 };
    /**
     * Request code for the filter editor; onActivityResult reloads the filters only when that
     * editor returns RESULT_OK.
     */
    private static final int    REQ_FILTER      = 110;

    private View                    rootView;
    private ViewGroup               contentView;
    private RefreshListView         listView;

    /**
     * Starts as the hot order; the sort view toggles it and updates the subSortText label to
     * match.
     */
    private int[]                   sortType    = SORT_HOT;
    /**
     * The single loader in flight; every refresh or load-more cancels it before replacing it.
     */
    private WikiLoader              loadTask;

    // 异步请求处理队列
    private TreeSet<Long>           loadingIds   = new TreeSet<>();
    private ReentrantLock           idLock       = new ReentrantLock();
    /**
     * Guards the changes to items in onPostExecute.
     */
    private ReentrantLock           listLock     = new ReentrantLock();

    /**
     * The same list object is handed to the adapter below, so changes show up only after
     * notifyDataSetChanged.
     */
    private ArrayList<ForumApi.PostInfo> items      = new ArrayList<>();
    private ArrayList<FilterGroup>  filterGroups = new ArrayList<>();
    /**
     * Lets the first reload() call, and only that one, pull the filters and start the initial
     * fetch.
     */
    private boolean                 firstResume = true;

    private ActivityStack.DispatchHandler dispatchHandler = new ActivityStack.DispatchHandler();

    private ImageLoader             imageLoader = AppMain.getInstance().getImageLoader();
    private ApiResponse             dataLoader  = new ApiResponse(dispatchHandler);

    private class WikiLoader extends AsyncLoadTask<Object>
    {
        /**
         * Set from the first execute argument: 0 for a refresh, items.size() for load-more.
         */
        int                     offset;
        boolean                 succeeded   = false;
        /**
         * Evaluated when the loader is constructed, so it records whether the list already had
         * posts. The full-screen loading state and its removal depend on this snapshot, not on the
         * live list.
         */
        boolean                 hasItems    = items.size() != 0;
        /**
         * -2 marks "no request issued"; cancel only cancels and unregisters an id that differs
         * from it.
         */
        long                    requestId   = -2L;
        ArrayList<ForumApi.PostInfo>  results     = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            if(!hasItems)
            {
                // Shows the loading state only for an empty list; when there are posts, the list's
                // own refresh or load-more indicator is the feedback.
                ThemeUtils.showState(handler, ThemeUtils.ViewState.LOADING, contentView, null);
                ThemeUtils.showLoading(handler, getActivity());
            }
        }

        @Override
        protected void cancel()
        {
            super.cancel();

            // Cancels the network request and drops its id from loadingIds, then resets the field
            // so a second cancel does nothing.
            if(requestId != -2L)
            {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idLock, loadingIds);
                requestId = -2L;
            }

            if(!hasItems)
                ThemeUtils.hideLoading(handler, getActivity());
        }

        @Override
        protected void onPostExecute()
        {
            if(!hasItems)
                ThemeUtils.hideLoading(handler, getActivity());

            // Clears the loading state only when the list was empty and this batch brought posts;
            // otherwise the state chosen below stands.
            if(!hasItems && results.size() > 0)
                ThemeUtils.clearState(handler, contentView);

            // Ends both refresh and load-more indicators, whichever one started this load.
            listView.stopRefresh();
            listView.stopLoadMore();

            // 添加内容
            if(succeeded)
            {
                try
                {
                    listLock.lock();

                    // An offset of 0 means a refresh, so the new batch replaces the list.
                    // Load-more with 20 posts shown uses offset 20 and appends after them.
                    if(offset == 0)
                        items.clear();

                    items.addAll(results);
                }
                finally
                {
                    listLock.unlock();
                }
                adapter.notifyDataSetChanged();
            }

            // 显示状态
            if(items.size() == 0)
            {
                // With nothing to show, both gestures are turned off, and the state view's click
                // becomes the only way to retry.
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ThemeUtils.ViewState state;

                // A failed load shows the error state; a successful load with no posts shows the
                // empty state.
                if(!succeeded) {
                    state = ThemeUtils.ViewState.ERROR;
                } else {
                    state = ThemeUtils.ViewState.EMPTY;
                }

                ThemeUtils.showState(handler, state, contentView, new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().track("UI.Click.BoardWikiFrag.ErrorRefresh");
                        refreshListener.onRefresh();
                    }
                });

            }
            else
            {
                // With posts present, both gestures are re-enabled, even after an earlier empty or
                // error state turned them off.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // A batch of fewer than 10 posts ends paging. For example, 7 results mark the list
                // as having no more data. A failed load leaves paging open.
                if(succeeded && results.size() < pageSize)
                    listView.setNoMoreData();
            }


        }

        @Override
        protected void doInBackground(Object... params)
        {
            if(isCancelled())
                return;

            // The first argument must be an Integer, or the cast throws.
            offset = (Integer)params[0];

            // One inner list per filter group, holding the ids of all items in that group. For
            // example, groups of ids {1, 2} and {5} become [[1, 2], [5]].
            ArrayList<ArrayList<Integer>> filters = new ArrayList<>();

            for(FilterGroup filterGroup : filterGroups)
            {
                ArrayList<Integer> groupIds = new ArrayList<>();

                for (FilterItem item : filterGroup.items)
                    groupIds.add(item.id);

                filters.add(groupIds);
            }

            try
            {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback()
                {
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] list, int index, final Response.ApiRecord record, final ForumApi.Result result, boolean fromCache)
                    {
                        // Responses that arrive after cancel, or without a record or result, are
                        // ignored, so succeeded stays false unless a valid response came in.
                        if(!isCancelled() && record != null && result != null) {
                            if (ForumApi.isSuccess(record) && (ForumApi.isHandledCode(result.code))) {
                                succeeded = true;
                                // Appends rather than replaces, so every accepted response adds
                                // its posts to the same batch.
                                results.addAll((ArrayList<ForumApi.PostInfo>) result.data);
                                return true;
                            }
                        }

                        return false;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] list)
                    {
                        super.onFinish(list);

                        // Unregisters the request and hands the rest of the work to the handler,
                        // so onPostExecute runs there and not in this callback.
                        AppHelper.removeLockedId(requestId, idLock, loadingIds);
                        WikiLoader.this.handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                WikiLoader.this.onPostExecute();
                            }
                        });

                    }

                };

                // Passes the filter id lists, offset, current sortType and pageSize; the two
                // numeric arguments in between are passed unchanged on every call.
                requestId = ForumApi.getPostList(ForumApi.getBoardId(AppConfig.BoardType.WIKI), null, filters, offset, sortType,
                        131073,
                        7,
                        pageSize, callback);

                // The id is recorded only after getPostList returns it, and onFinish and cancel
                // remove it again.
                AppHelper.addLockedId(requestId, idLock, loadingIds);
            }
            catch (Exception e)
            {
                // On any exception the loader still posts onPostExecute with succeeded false. The
                // indicators therefore stop, and an empty list shows the error state.
                AppHelper.handleException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WikiLoader.this.onPostExecute();
                    }
                });
            }
        }
    }

    private RefreshListView.RefreshListener refreshListener   = new RefreshListView.RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // Cancelling first keeps one loader in flight, so a late result from an older request
            // cannot be mixed into the list.
            if(loadTask != null)
                loadTask.cancel();

            loadTask = new WikiLoader();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore()
        {
            if(loadTask != null)
                loadTask.cancel();

            loadTask = new WikiLoader();
            // The offset is the count of posts already loaded, so the next page continues after
            // them.
            loadTask.execute(items.size());
        }
    };
    private EntityListAdapter adapter = new EntityListAdapter(items, this)
    {
        @Override
        public BaseImageLoader findDataSource(String name)
        {
            // Card data-source lookups made through the adapter are answered by this fragment's
            // findDataSource.
            return BoardWikiFrag.this.findDataSource(name);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built once and returned on later calls, so its listeners and adapter binding
        // are set only once.
        if(rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.board_wiki_frag, null);

        dataLoader.init(new BaseImageLoader.LoaderHandle());

        contentView = (ViewGroup) rootView.findViewById(R.id.content);

        listView = (RefreshListView)rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        // 排序
        rootView.findViewById(R.id.view1).setOnClickListener(new AppHelper.ThrottledViewClickListener(500L) {
            @Override
            public void onThrottledClick(View v)
            {
                // The label and sort order switch together. The list is then cleared and shown as
                // empty before the refresh, so posts from the old order never stay on screen.
                String sort;
                if(sortType == SORT_HOT)
                {
                    sortType = SORT_PUBLISH;
                    sort = getString(R.string.boardWiki_widget_sortPublish);
                }
                else
                {
                    sortType = SORT_HOT;
                    sort = getString(R.string.boardWiki_widget_sortHot);
                }

                ((TextView)rootView.findViewById(R.id.subSortText)).setText(sort);

                // Sets the empty state first as a placeholder; onPostExecute then replaces it with
                // the new posts or with the empty or error state.
                ThemeUtils.showState(handler, ThemeUtils.ViewState.EMPTY, contentView, new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().track("UI.Click.BoardWikiFrag.EmptyRefresh");
                        refreshListener.onRefresh();
                    }
                });

                items.clear();
                adapter.notifyDataSetChanged();
                refreshListener.onRefresh();
            }
        });

        // 筛选
        rootView.findViewById(R.id.view2).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.BoardWikiFrag.EditWikiFilter");

                Intent intent = new Intent(getActivity(), EditorWikiFilterAct.class);
                startActivityForResult(intent, REQ_FILTER);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(dataLoader != null)
            dataLoader.clear();

        // Cancels all requests still in loadingIds, using a copy taken under idLock.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idLock, loadingIds));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode)
        {
            case REQ_FILTER:
                if(resultCode == Activity.RESULT_OK)
                    reloadFilters();
                break;

            // 102 is the request code CardAsksHolder uses when it opens a post's detail. Redrawing
            // the list lets cards pick up colors that depend on the post's read state.
            case 102:
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void reload()
    {
        // 根据过滤器列表拉取内容
        if(firstResume)
        {
            // The flag is cleared before reloadFilters, so later calls only rebind the fab.
            firstResume = false;
            reloadFilters();
        }

        // The fab is looked up in the activity, not in rootView, so its listener is set again on
        // every reload() call.
        getActivity().findViewById(R.id.fab).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.BoardWikiFrag.FabEditWikiFilter");

                Intent intent = new Intent(getActivity(), EditorWikiFilterAct.class);
                startActivityForResult(intent, REQ_FILTER);
            }
        });
    }

    /**
     * Matches on fully qualified class names and returns null for any other name.
     */
    public BaseImageLoader findDataSource(String name)
    {
        if (name.equals(ImageLoader.class.getName()))
            return imageLoader;
        else if (name.equals(ApiResponse.class.getName()))
            return dataLoader;
        else
            return null;
    }


    /**
     * One selectable filter value; id is what gets sent to the server.
     */
    private class FilterItem
    {
        private String      name;
        private int         id;
        private boolean     selected;
    }

    /**
     * A named group of filter items; each group becomes one inner id list in the request.
     */
    private class FilterGroup
    {
        private String              title;
        private ArrayList<FilterItem> items = new ArrayList<>();
    }

    // 重新拉取过滤器设置
    private void reloadFilters()
    {
        // Settings stores a JSON object whose keys are group titles and whose values are arrays of
        // objects with id and name. The "{}" default gives no groups and the filterAll label.
        String wiki = Settings.getInstance().getString("Logic.Encyclopedia.Filter", "{}");

        ArrayList<String> condList = new ArrayList<>();
        // Groups are cleared before parsing. If the parse throws part-way, the catch below keeps
        // the groups built so far, and the list is still reset and refreshed after it.
        try
        {
            // 旧数据脏数据清除
            filterGroups.clear();

            JSONObject wikiJson = JSONObject.parseObject(wiki);
            for(String key : wikiJson.keySet())
            {
                JSONArray jsonItems = wikiJson.getJSONArray(key);
                ArrayList<FilterItem> items = new ArrayList<>();

                for(int i = 0; i < jsonItems.size(); i++)
                {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);

                    FilterItem item = new FilterItem();
                    // getInteger returns an Integer that is unboxed here; an item without an id
                    // throws, and the catch below handles it.
                    item.id = jsonItem.getInteger("id");
                    item.name = jsonItem.getString("name");
                    item.selected = true;

                    items.add(item);
                    condList.add(item.name);
                }

                FilterGroup filterGroup = new FilterGroup();
                filterGroup.title = key;
                filterGroup.items.addAll(items);
                filterGroups.add(filterGroup);
            }

            int count;
            // The label shows the total number of items across all groups. For example, groups
            // with 2 and 1 items show 3.
            if(filterGroups.size() > 0)
            {
                count = 0;
                for(FilterGroup filterGroup : filterGroups)
                    count += filterGroup.items.size();

                int                 foreColor       = ThemeUtils.resolveColor(context, R.attr.cr_foreground);
                String              description     = ThemeUtils.getString(context, R.string.boardWiki_widget_filterPart) + "(<font color=\"#%06X\">%s</font>)";
                // Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six hex
                // digits; 0xFF336699 becomes "336699" in the font tag.
                description                         = String.format(description, foreColor & 0xFFFFFF, count);

                ((TextView)rootView.findViewById(R.id.subFilter)).setText(Html.fromHtml(description));
            }
            else
                ((TextView)rootView.findViewById(R.id.subFilter)).setText(R.string.boardWiki_widget_filterAll);


        }
        catch (Exception e)
        {
            AppHelper.handleException(e);
        }

        // Same reset as a sort change: empty placeholder, cleared list, then a refresh from offset
        // 0 with the new filterGroups.
        ThemeUtils.showState(handler, ThemeUtils.ViewState.EMPTY, contentView, new AppHelper.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().track("UI.Click.BoardWikiFrag.EmptyFilterRefresh");
                refreshListener.onRefresh();
            }
        });

        items.clear();
        adapter.notifyDataSetChanged();

        refreshListener.onRefresh();
    }
}
