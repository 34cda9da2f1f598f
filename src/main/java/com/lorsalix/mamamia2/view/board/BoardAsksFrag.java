/*
 * Shows the asks board's four lists in one fragment and switches between them with the tab bar.
 * The first reload or a tab selection calls loadTab, which shows one list, hides the other three,
 * and refreshes that list only if its store is empty. A refresh or load-more calls onCancelled on
 * the tab's previous task and executes a new one with offset 0 or the current item count.
 * doInBackground only starts a ForumApi request whose callback fills the task's pageItems, then
 * onFinish posts onPostExecute to handler. onPostExecute merges the batch into the store and
 * updates the shared state view and the list's refresh and load-more switches. The fab opens the
 * rich text editor with a prepared draft, or sign-in first.
 */
package com.lorsalix.mamamia2.view.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.BoardEntry;
import com.lorsalix.mamamia2.forum.ForumApi.BoardRef;
import com.lorsalix.mamamia2.forum.ForumApi.PostInfo;
import com.lorsalix.mamamia2.forum.ForumApi.RequestCallback;
import com.lorsalix.mamamia2.forum.ForumApi.Result;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.view.ActivityStack;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Asks board screen with four tabs: recommend, recent, attention and invite. Each tab has its own
 * list view, item store, lock and load task. Pending request ids from all tabs are collected in
 * loadedIds under idsLock, so onDestroyView() can cancel them together.
 */
public class BoardAsksFrag extends BaseListFragment
{
    /**
     * Kept after the first inflate, so a later onCreateView hands back the same view with its
     * lists, adapters and loaded items still in place.
     */
    private View                    rootView;
    /**
     * The one container that all four tabs use for their loading, empty and error state views,
     * which is why loadTab clears it before showing another list.
     */
    private ViewGroup               contentContainer;

    private TabLayout               tabLayout;

    private RefreshListView         recommendListView;
    private RecommendTask           recommendTask;
    /**
     * Holds the id of each request from when its start call returns until its onFinish or
     * onCancelled removes it. Being a set, an id added twice is stored once.
     */
    private TreeSet<Long>           loadedIds = new TreeSet<>();
    private ReentrantLock           idsLock = new ReentrantLock();
    /**
     * Taken by onPostExecute while it clears and appends recommendItems.
     */
    private ReentrantLock           recommendLock = new ReentrantLock();
    private EntityListAdapter       recommendAdapter;
    /**
     * The list the recommend adapter reads directly. Its size is the offset for load-more and
     * decides the task's isCached flag.
     */
    private ArrayList<PostInfo>     recommendItems = new ArrayList<>();

    private RefreshListView         recentListView;
    private RecentTask              recentTask;
    private ReentrantLock           recentLock = new ReentrantLock();
    private EntityListAdapter       recentAdapter;
    private ArrayList<PostInfo>     recentItems = new ArrayList<>();

    private RefreshListView         attentionListView;
    private AttentionTask           attentionTask;
    private ReentrantLock           attentionLock = new ReentrantLock();
    private EntityListAdapter       attentionAdapter;
    /**
     * Holds BoardEntry objects, not posts, because this tab's request returns dynamics.
     */
    private ArrayList<BoardEntry>   attentionItems = new ArrayList<>();

    private RefreshListView         inviteListView;
    private InviteTask              inviteTask;
    private ReentrantLock           inviteLock = new ReentrantLock();
    private EntityListAdapter       inviteAdapter;
    /**
     * Holds BoardRef objects from the invite request.
     */
    private ArrayList<BoardRef>     inviteItems = new ArrayList<>();

    private ActivityStack.DispatchHandler dispatchHandler = new ActivityStack.DispatchHandler();
    /**
     * The app-wide ImageLoader, handed to every adapter through findDataByName.
     */
    private ImageLoader             dataSource = AppMain.getInstance().getImageLoader();

    /**
     * Lets reload start the first load only once. Later reloads only attach the fab listener
     * again.
     */
    private boolean                 firstResume = true;

    /**
     * Internal tab ids run from 1 to 4, while TabLayout positions run from 0 to 3. onTabSelected
     * maps position p to id p+1, so position 2 gives tabAttention, 3.
     */
    private final int               tabRecommend = 1;
    private final int               tabRecent = 2;
    private final int               tabAttention = 3;
    private final int               tabInvite = 4;
    /**
     * Starts on recommend, so the first reload loads the recommend list.
     */
    private int                     currentTab = tabRecommend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On a repeat call the cached view is returned before any setup, so tabs, listeners and
        // adapters are not added a second time.
        if (rootView != null) {
            return rootView;
        } else {
            // attachToRoot is false because the fragment system attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.board_asks_frag, container, false);
        }

        contentContainer = (ViewGroup)rootView.findViewById(R.id.content);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.boardAsks_tab1_name));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.boardAsks_tab2_name));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.boardAsks_tab3_name));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.boardAsks_tab4_name));
        // The listener is added after the four tabs, so the first tab becoming selected during
        // addTab does not reach it. The first load comes from reload instead.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Must run after rootView is set, because it looks up the four list views inside it.
        initLists();

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Only pending requests end here. rootView, the adapters and the item stores are kept for
        // a later onCreateView.
        super.onDestroyView();
        // Cancel every request that is still pending
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idsLock, loadedIds));
    }

    @Override
    public void reload()
    {
        // The list only loads on the first reload. After that, refreshing is left to the pull
        // gesture, load-more and the state view's retry.
        if(firstResume)
        {
            firstResume = false;
            loadTab(currentTab);
        }

        // Looked up in the activity, so reload needs the fragment attached. Setting the listener
        // on each reload keeps it pointing at this fragment.
        FloatingActionButton fab = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.BoardAsksFrag.New");
                // A logged-out user goes to sign-in with request code 101, and no draft is
                // created.
                if( !AppHelper.isLoggedIn() ) {
                    AppHelper.startSignInForResult(BoardAsksFrag.this.getActivity(), 101);
                    return;
                }
                // Builds the draft for the asks board id. The values 524289 and 1 are passed
                // through as they are.
                DraftStore.AsksDraft  draft = AppHelper.createPictureRequest(ForumApi.getBoardId(AppConfig.BoardType.ASKS), false,
                                                                             524289, 1);
                draft.needTags = true;
                // The draft goes to the editor through a stored temp value under POST_DATA_KEY,
                // not through intent extras. It must be stored before the activity starts, so the
                // editor can find it.
                AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, draft);
                Intent intent = new Intent(BoardAsksFrag.this.getContext(), EditorRichTextAct.class);
                // Started for result with request code 107.
                startActivityForResult(intent, 107);
            }
        });
    }

    /**
     * Only the ImageLoader class name matches and returns the shared dataSource. Any other name
     * gives null. name must not be null, because equals is called on it.
     */
    public BaseImageLoader findDataByName(String name)
    {
        if (name.equals(ImageLoader.class.getName()))
            return dataSource;

        return null;
    }

    /**
     * Maps tab positions to internal tab ids and keeps logged-out users on the first tab.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if(!AppHelper.isLoggedIn()) {
                // Only the first tab is available without signing in
                if(tab.getPosition()>0) {
                    AppHelper.startSignInForResult(getActivity(), 101);
                    tabLayout.getTabAt(0).select();
                }
            } else {
                // Drops everything queued on handler before switching, including pending
                // state-view updates and posted onPostExecute runs.
                handler.removeCallbacksAndMessages(null);
                switch(tab.getPosition()) {
                    case 0:
                        loadTab(tabRecommend);
                        break;
                    case 1:
                        loadTab(tabRecent);
                        break;
                    case 2:
                        loadTab(tabAttention);
                        break;
                    case 3:
                        loadTab(tabInvite);
                        break;
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Recommend and recent load without sign-in, while attention and invite need it. Example:
     * logged out, loadTab(tabAttention) opens sign-in with code 101 and leaves currentTab and
     * visibility unchanged.
     */
    private void loadTab(int tab)
    {
        if( (tab==tabRecommend || tab==tabRecent) || AppHelper.isLoggedIn() ) {
            // Clears the shared state view, so another tab's loading or error view does not cover
            // this list.
            ThemeUtils.clearStateView(handler, contentContainer);
            currentTab = tab;
            // Exactly one of the four lists stays visible, the one matching currentTab.
            recommendListView.setVisibility( currentTab == tabRecommend ? View.VISIBLE : View.GONE );
            recentListView.setVisibility( currentTab == tabRecent ? View.VISIBLE : View.GONE );
            attentionListView.setVisibility(currentTab == tabAttention ? View.VISIBLE : View.GONE);
            inviteListView.setVisibility( currentTab == tabInvite ? View.VISIBLE : View.GONE );
            // A refresh starts only for an empty store. Example: going back to recent after it has
            // loaded 15 items sends no request and shows those 15.
            switch (currentTab) {
                case tabRecommend:
                    if(recommendItems.size()==0)
                        recommendRefreshListener.onRefresh();
                    break;
                case tabRecent:
                    if(recentItems.size()==0)
                        recentRefreshListener.onRefresh();
                    break;
                case tabAttention:
                    if(attentionItems.size()==0)
                        attentionRefreshListener.onRefresh();
                    break;
                case tabInvite:
                    if(inviteItems.size()==0)
                        inviteRefreshListener.onRefresh();
                    break;
            }
        } else {
            AppHelper.startSignInFromFragment(this, 101);
        }
    }

    /**
     * Each adapter wraps its store list itself, so changes to the list appear after
     * notifyDataSetChanged. All four resolve image loaders through findDataByName.
     */
    private void initLists() {
        recommendAdapter = new EntityListAdapter(recommendItems, this) {
            @Override
            public BaseImageLoader findDataSource(String name) {
                return findDataByName(name);
            }
        };

        recentAdapter = new EntityListAdapter(recentItems, this) {
            @Override
            public BaseImageLoader findDataSource(String name) {
                return findDataByName(name);
            }
        };

        attentionAdapter = new EntityListAdapter(attentionItems, this) {
            @Override
            public BaseImageLoader findDataSource(String name) {
                return findDataByName(name);
            }
        };

        inviteAdapter = new EntityListAdapter(inviteItems, this) {
            @Override
            public BaseImageLoader findDataSource(String name) {
                return findDataByName(name);
            }
        };

        recommendListView = (RefreshListView)rootView.findViewById(R.id.list_view1);
        // Pull-to-refresh and load-more start off. onPostExecute turns them on once the store has
        // items, so an empty list offers only the state view's retry.
        recommendListView.setRefreshEnable(false);
        recommendListView.setLoadMoreEnable(false);
        recommendListView.setAdapter(recommendAdapter);
        recommendListView.setOnRefreshListener(recommendRefreshListener);

        recentListView = (RefreshListView)rootView.findViewById(R.id.list_view2);
        recentListView.setRefreshEnable(false);
        recentListView.setLoadMoreEnable(false);
        recentListView.setAdapter(recentAdapter);
        recentListView.setOnRefreshListener(recentRefreshListener);

        attentionListView = (RefreshListView)rootView.findViewById(R.id.list_view3);
        attentionListView.setRefreshEnable(false);
        attentionListView.setLoadMoreEnable(false);
        attentionListView.setAdapter(attentionAdapter);
        attentionListView.setOnRefreshListener(attentionRefreshListener);

        inviteListView = (RefreshListView)rootView.findViewById(R.id.list_view4);
        inviteListView.setRefreshEnable(false);
        inviteListView.setLoadMoreEnable(false);
        inviteListView.setAdapter(inviteAdapter);
        inviteListView.setOnRefreshListener(inviteRefreshListener);
    }

    /**
     * Both paths call onCancelled on the old task, which cancels its pending request and drops its
     * id, before a new task replaces it. A task executes only once, so a new one is built each
     * time.
     */
    RefreshListView.RefreshListener recommendRefreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if(recommendTask!=null)
                recommendTask.onCancelled();
            recommendTask = new RecommendTask();
            // Offset 0 makes onPostExecute clear the store before adding the batch.
            recommendTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(recommendTask!=null)
                recommendTask.onCancelled();
            recommendTask = new RecommendTask();
            // The current item count is the offset. Example: with 20 items loaded, execute(20)
            // asks for items from 20 on. The new task sees a non-empty store, so no full-screen
            // loading view is shown.
            recommendTask.execute(recommendItems.size());
        }
    };

    /**
     * Same cancel-then-replace pattern for the recent tab.
     */
    RefreshListView.RefreshListener recentRefreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if(recentTask!=null)
                recentTask.onCancelled();
            recentTask = new RecentTask();
            recentTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(recentTask!=null)
                recentTask.onCancelled();
            recentTask = new RecentTask();
            recentTask.execute(recentItems.size());
        }
    };

    /**
     * Same pattern for the attention tab, with counts taken from attentionItems.
     */
    RefreshListView.RefreshListener attentionRefreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if(attentionTask!=null)
                attentionTask.onCancelled();
            attentionTask = new AttentionTask();
            attentionTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(attentionTask!=null)
                attentionTask.onCancelled();
            attentionTask = new AttentionTask();
            attentionTask.execute(attentionItems.size());
        }
    };

    /**
     * Same pattern for the invite tab, with counts taken from inviteItems.
     */
    RefreshListView.RefreshListener inviteRefreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if(inviteTask!=null)
                inviteTask.onCancelled();
            inviteTask = new InviteTask();
            inviteTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(inviteTask!=null)
                inviteTask.onCancelled();
            inviteTask = new InviteTask();
            inviteTask.execute(inviteItems.size());
        }
    };

    /**
     * Loads one batch of recommended posts. doInBackground only starts the request. Results arrive
     * in the callback, and onPostExecute is posted to handler from onFinish, or from the catch
     * block on failure.
     */
    private class RecommendTask extends AsyncLoadTask<Object>
    {
        /**
         * 0 for a refresh, otherwise the offset passed by onLoadMore. Set in doInBackground and
         * read in onPostExecute to decide whether the store is cleared.
         */
        int                             page;
        /**
         * Set once any response passes the success checks, even one with no posts. With an empty
         * store this chooses EMPTY over ERROR.
         */
        boolean                         hasNewData = false;
        /**
         * Evaluated when the task is built, before execute. True means the store already shows
         * items, so the full-screen loading view and indicator are skipped.
         */
        boolean                         isCached = recommendItems.size()!=0;

        // -2 marks that no request is pending
        long                            requestId = -2L;
        /**
         * Collects only this batch. It is merged into recommendItems in onPostExecute.
         */
        ArrayList<PostInfo>             pageItems = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            // The LOADING state and the loading indicator appear only for an empty store.
            if( !isCached ) {
                ThemeUtils.showStateView(handler, ThemeUtils.ViewState.LOADING, contentContainer, null);
                ThemeUtils.showLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Only a request that was registered is cancelled and removed from loadedIds.
            // Resetting to -2 makes a second call skip this block.
            if( requestId != -2L ) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idsLock, loadedIds);
                requestId = -2L;
            }

            // Hides the indicator only when onPreExecute showed it.
            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute()
        {
            // Runs on handler after the request finishes or fails to start. It hides the indicator
            // and stops both list animations before the merge and state decisions.
            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }

            // The state view is cleared only when this batch brought items. Otherwise the check
            // below replaces the LOADING view with EMPTY or ERROR.
            if( !isCached && pageItems.size()>0 ) {
                ThemeUtils.clearStateView(handler, contentContainer);
            }

            recommendListView.finishRefresh();
            recommendListView.finishLoadMore();
            // Merges only after a successful response, so a failed load-more keeps the items
            // already shown. Example: a refresh with 10 posts clears the old items and shows 10,
            // and a load-more at offset 10 that returns 4 gives 14.
            if (hasNewData) {
                try {
                    recommendLock.lock();
                    if ( page == 0 ){
                        recommendItems.clear();
                    }
                    recommendItems.addAll(pageItems);
                } finally {
                    recommendLock.unlock();
                }
                recommendAdapter.notifyDataSetChanged();
            }

            // An empty store turns both gestures off and shows EMPTY after a successful but empty
            // response, or ERROR otherwise. Either view's click runs a fresh refresh from offset
            // 0.
            if (recommendItems.size() == 0) {
                recommendListView.setRefreshEnable(false);
                recommendListView.setLoadMoreEnable(false);
                ThemeUtils.ViewState viewState = hasNewData?ThemeUtils.ViewState.EMPTY:ThemeUtils.ViewState.ERROR;
                ThemeUtils.showStateView(handler, viewState, contentContainer, new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.BoardAsksFrag.RecommentErrorRefresh");
                        recommendRefreshListener.onRefresh();
                    }
                });
            } else {
                recommendListView.setRefreshEnable(true);
                recommendListView.setLoadMoreEnable(true);
                // A batch shorter than 10, the count also passed to getPostList, shows
                // no-more-data. Example: 7 items arrive, so the end is shown; 10 items arrive, so
                // load-more stays open. A failed load leaves it open too.
                if (hasNewData && pageItems.size() < pageSize)
                    recommendListView.showNoMoreData();
            }
        }

        @Override
        protected void doInBackground(Object... params)
        {
            // A task cancelled before it runs starts no request.
            if( isCancelled() )
                return;

            // The offset arrives boxed as an Integer and is unboxed by the cast.
            page = (int)params[0];

            try {
                // Each response that passes the checks appends its posts to pageItems and reports
                // that it was used. Responses after cancellation, and null or failed ones, add
                // nothing and leave hasNewData false.
                ForumApi.RequestCallback requestCallback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] reqItem, int index, Response.ApiRecord rsp, ForumApi.Result handled, boolean fromCache)
                    {
                        boolean    hasItem = false;

                        if (!RecommendTask.this.isCancelled() && rsp!=null && handled!=null ){
                            if( ForumApi.isSuccess(rsp) && ForumApi.isHandledCode(handled.code) ) {
                                // Unchecked cast. If handled.data is not a list of posts, reading
                                // its elements as PostInfo fails with ClassCastException.
                                ArrayList<PostInfo> posts = (ArrayList<PostInfo>)handled.data;
                                hasNewData = true;
                                pageItems.addAll(posts);
                                hasItem = true;
                            }
                        }

                        return hasItem;
                    }

                    // Runs when the request completes. It removes the id and posts onPostExecute.
                    @Override
                    public void onFinish(ApiItem[] reqItem)
                    {
                        super.onFinish(reqItem);
                        // The id leaves loadedIds once the request is done, so onDestroyView() does not try to
                        // cancel finished requests.
                        AppHelper.removeLockedId(requestId, idsLock, loadedIds);

                        // List and view updates run through handler, not directly in this
                        // callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                final int boardId = ForumApi.getBoardId(AppConfig.BoardType.ASKS);
                // Recommend uses the board's configured sort order. Recent passes a fixed flags
                // array instead.
                final int[] flags = AppHelper.getSortOrder(AppConfig.BoardType.ASKS);
                // The returned id is stored so that onCancelled can cancel this request. page goes
                // in as the offset, and 524289 and 7 are passed through as they are.
                requestId = ForumApi.getPostList(boardId, null, null, page, flags,
                                                 524289, 7, pageSize, requestCallback);

                // Registered only after the call returns; from here on onDestroyView() can cancel it.
                AppHelper.addLockedId(requestId, idsLock, loadedIds);
            } catch (Exception e) {
                // Any exception while building or starting the request is handled here.
                // onPostExecute is still posted with hasNewData false, so an empty tab shows ERROR
                // with retry and a filled one keeps its items.
                AppHelper.handleException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    }

    /**
     * Loads one batch of recent posts with the same flow as RecommendTask. It differs in the fixed
     * flags passed to getPostList and in its analytics event.
     */
    private class RecentTask extends AsyncLoadTask<Object>
    {
        int                             page;
        boolean                         hasNewData = false;
        /**
         * Evaluated when the task is built. A non-empty recent store skips the full-screen loading
         * view.
         */
        boolean                         isCached = recentItems.size()!=0;

        // -2 marks that no request is pending
        long                            requestId = -2L;
        ArrayList<PostInfo>             pageItems = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            if( !isCached ) {
                ThemeUtils.showStateView(handler, ThemeUtils.ViewState.LOADING, contentContainer, null);
                ThemeUtils.showLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Cancels and unregisters only a request that was started. The reset to -2 makes a
            // repeat call skip this block.
            if( requestId != -2L ) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idsLock, loadedIds);
                requestId = -2L;
            }

            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute()
        {
            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }

            // Clears the state view only when this batch had items.
            if( !isCached && pageItems.size()>0 ) {
                ThemeUtils.clearStateView(handler, contentContainer);
            }

            recentListView.finishRefresh();
            recentListView.finishLoadMore();
            // The store is cleared only for a page-0 refresh, and only after a successful
            // response.
            if (hasNewData) {
                try {
                    recentLock.lock();
                    if ( page == 0 ){
                        recentItems.clear();
                    }
                    recentItems.addAll(pageItems);
                } finally {
                    recentLock.unlock();
                }
                recentAdapter.notifyDataSetChanged();
            }

            // An empty store shows EMPTY or ERROR, and the retry runs
            // recentRefreshListener.onRefresh.
            if (recentItems.size() == 0) {
                recentListView.setRefreshEnable(false);
                recentListView.setLoadMoreEnable(false);
                ThemeUtils.ViewState state = hasNewData?ThemeUtils.ViewState.EMPTY:ThemeUtils.ViewState.ERROR;
                ThemeUtils.showStateView(handler, state, contentContainer, new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.BoardAsksFrag.RecentErrorRefresh");
                        recentRefreshListener.onRefresh();
                    }
                });
            } else {
                recentListView.setRefreshEnable(true);
                recentListView.setLoadMoreEnable(true);
                // A batch shorter than pageSize after a successful response marks the end of the
                // list.
                if (hasNewData && pageItems.size() < pageSize)
                    recentListView.showNoMoreData();
            }
        }

        @Override
        protected void doInBackground(Object... params)
        {
            if( isCancelled() )
                return;

            page = (int)params[0];

            try {
                ForumApi.RequestCallback    requestCallback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] reqItem, int index, Response.ApiRecord rsp, Result handled, boolean fromCache)
                    {
                        boolean hasItem = false;

                        // Late, null or failed responses are ignored and leave hasNewData false.
                        if (!RecentTask.this.isCancelled() && rsp!=null && handled!=null ){
                            if( ForumApi.isSuccess(rsp) && ForumApi.isHandledCode(handled.code) ) {
                                ArrayList<PostInfo> posts = (ArrayList<PostInfo>)handled.data;
                                hasNewData = true;
                                pageItems.addAll(posts);
                                hasItem = true;
                            }
                        }

                        return hasItem;
                    }

                    @Override
                    public void onFinish(ApiItem[] reqItem)
                    {
                        super.onFinish(reqItem);
                        // Removes the finished request's id before onPostExecute is posted.
                        AppHelper.removeLockedId(requestId, idsLock, loadedIds);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                final int boardId = ForumApi.getBoardId(AppConfig.BoardType.ASKS);
                // Fixed flags instead of AppHelper.getSortOrder, so this list does not follow the
                // configured sort.
                final int[] flags = new int[] { 1 };

                requestId = ForumApi.getPostList(boardId, null, null, page, flags,
                                                 524289, 7, pageSize, requestCallback);

                AppHelper.addLockedId(requestId, idsLock, loadedIds);
            } catch (Exception e) {
                // A failure to start still posts onPostExecute, so the loading view is replaced by
                // ERROR or the existing items.
                AppHelper.handleException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    }

    /**
     * Loads one batch of attention entries from getDynamics for the current user. On a successful
     * empty result it shows a tips text instead of a retry view.
     */
    private class AttentionTask extends AsyncLoadTask<Object>
    {
        int                             page;
        boolean                         hasNewData = false;
        /**
         * Evaluated when the task is built, from the attention store.
         */
        boolean                         isCached = attentionItems.size()!=0;

        // -2 marks that no request is pending
        long                            requestId = -2L;
        ArrayList<BoardEntry>           pageItems = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            if( !isCached ) {
                ThemeUtils.showStateView(handler, ThemeUtils.ViewState.LOADING, contentContainer, null);
                ThemeUtils.showLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Cancels and unregisters only a started request, then resets to -2.
            if( requestId != -2L ) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idsLock, loadedIds);
                requestId = -2L;
            }

            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute()
        {
            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }

            if( !isCached && pageItems.size()>0 ) {
                ThemeUtils.clearStateView(handler, contentContainer);
            }

            attentionListView.finishRefresh();
            attentionListView.finishLoadMore();
            // A successful page-0 response replaces the entries, and a later page appends to them.
            if (hasNewData) {
                try {
                    attentionLock.lock();
                    if ( page == 0 ){
                        attentionItems.clear();
                    }
                    attentionItems.addAll(pageItems);
                } finally {
                    attentionLock.unlock();
                }
                attentionAdapter.notifyDataSetChanged();
            }

            if (attentionItems.size() == 0) {
                attentionListView.setRefreshEnable(false);
                attentionListView.setLoadMoreEnable(false);
                // A successful response with nothing in it shows the attention tips text with no
                // click action. A failure shows ERROR with retry.
                if (hasNewData) {
                    ThemeUtils.showStateTips(handler, ThemeUtils.ViewState.EMPTY, contentContainer,
                                             R.string.emptyTips4AttentionPostAnswer);
                } else {
                    ThemeUtils.showStateView(handler, ThemeUtils.ViewState.ERROR, contentContainer, new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardAsksFrag.AttentionErrorRefresh");
                            attentionRefreshListener.onRefresh();
                        }
                    });
                }
            } else {
                attentionListView.setRefreshEnable(true);
                attentionListView.setLoadMoreEnable(true);
                // A short successful batch marks the end of the list.
                if (hasNewData && pageItems.size() < pageSize)
                    attentionListView.showNoMoreData();
            }
        }

        @Override
        protected void doInBackground(Object... params)
        {
            if( isCancelled() )
                return;

            page = (int)params[0];

            try {
                RequestCallback requestCallback = new RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] reqItem, int index, Response.ApiRecord rsp, final Result result,
                                           boolean fromCache)
                    {
                        boolean hasItem = false;

                        if (!AttentionTask.this.isCancelled() && rsp!=null && result!=null ){
                            if( ForumApi.isSuccess(rsp) && ForumApi.isHandledCode(result.code) ) {
                                // Unchecked cast. The data must be a list of BoardEntry for this
                                // request.
                                ArrayList<BoardEntry> entries = (ArrayList<BoardEntry>)result.data;
                                hasNewData = true;
                                pageItems.addAll(entries);
                                hasItem = true;
                            }
                        }

                        return hasItem;
                    }

                    @Override
                    public void onFinish(ApiItem[] reqItem)
                    {
                        super.onFinish(reqItem);
                        // The id is removed before onPostExecute is posted.
                        AppHelper.removeLockedId(requestId, idsLock, loadedIds);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // The user id, 1 and this one-element types array are passed through to
                // getDynamics as they are.
                int[]   types = new int[]{ 1 };
                requestId = ForumApi.getDynamics(AppHelper.getUserId(), 1, types, page, pageSize, requestCallback );
                AppHelper.addLockedId(requestId, idsLock, loadedIds);
            } catch (Exception e) {
                // A failure to start still posts onPostExecute with hasNewData false.
                AppHelper.handleException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    }

    /**
     * Loads one batch of invite refs for the current user through getInvitePostList. An empty
     * success shows an invite tips text.
     */
    private class InviteTask extends AsyncLoadTask<Object>
    {
        int                             page;
        boolean                         hasNewData = false;
        /**
         * Evaluated when the task is built, from the invite store.
         */
        boolean                         isCached = inviteItems.size()!=0;

        // -2 marks that no request is pending
        long                            requestId = -2L;
        ArrayList<BoardRef>             pageItems = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            if( !isCached ) {
                ThemeUtils.showStateView(handler, ThemeUtils.ViewState.LOADING, contentContainer, null);
                ThemeUtils.showLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Cancels and unregisters only a started request, then resets to -2.
            if( requestId != -2L ) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idsLock, loadedIds);
                requestId = -2L;
            }

            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }
        }

        @Override
        protected void onPostExecute()
        {
            if( !isCached ) {
                ThemeUtils.hideLoading(handler, BoardAsksFrag.this.getActivity());
            }

            if( !isCached && pageItems.size()>0 ) {
                ThemeUtils.clearStateView(handler, contentContainer);
            }

            inviteListView.finishRefresh();
            inviteListView.finishLoadMore();
            // A successful page-0 response replaces the refs, and a later page appends to them.
            if (hasNewData) {
                try {
                    inviteLock.lock();
                    if ( page == 0 ){
                        inviteItems.clear();
                    }
                    inviteItems.addAll(pageItems);
                } finally {
                    inviteLock.unlock();
                }
                inviteAdapter.notifyDataSetChanged();
            }

            if (inviteItems.size() == 0) {
                inviteListView.setRefreshEnable(false);
                inviteListView.setLoadMoreEnable(false);
                // An empty success shows the invite tips text without retry, and a failure shows
                // ERROR with retry.
                if (hasNewData) {
                    ThemeUtils.showStateTips(handler, ThemeUtils.ViewState.EMPTY, contentContainer, R.string.emptyTips4InviteAnswer);
                } else {
                    ThemeUtils.showStateView(handler, ThemeUtils.ViewState.ERROR, contentContainer, new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardAsksFrag.InviteErrorRefresh");
                            inviteRefreshListener.onRefresh();
                        }
                    });
                }
            } else {
                inviteListView.setRefreshEnable(true);
                inviteListView.setLoadMoreEnable(true);
                // A short successful batch marks the end of the list.
                if (hasNewData && pageItems.size() < pageSize)
                    inviteListView.showNoMoreData();
            }
        }

        @Override
        protected void doInBackground(Object... params)
        {
            if( isCancelled() )
                return;

            page = (int)params[0];

            try {
                ForumApi.RequestCallback    requestCallback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(ApiItem[] reqItem, int index, Response.ApiRecord rsp, Result handled, boolean fromCache)
                    {
                        boolean hasItem = false;

                        if (!InviteTask.this.isCancelled() && rsp!=null && handled!=null ){
                            if( ForumApi.isSuccess(rsp) && ForumApi.isHandledCode(handled.code) ) {
                                // Unchecked cast. The data must be a list of BoardRef for this
                                // request.
                                ArrayList<BoardRef> refs = (ArrayList<BoardRef>)handled.data;
                                hasNewData = true;
                                pageItems.addAll(refs);
                                hasItem = true;
                            }
                        }

                        return hasItem;
                    }

                    @Override
                    public void onFinish(ApiItem[] reqItem)
                    {
                        super.onFinish(reqItem);
                        // The id is removed before onPostExecute is posted.
                        AppHelper.removeLockedId(requestId, idsLock, loadedIds);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // The boards array { 4 }, pageSize, 2 and 524289 are passed through as they are.
                int[]   boards = new int[]{ 4 };
                requestId = ForumApi.getInvitePostList(AppHelper.getUserId(), boards, page, pageSize, 2,
                                                       524289, requestCallback);

                AppHelper.addLockedId(requestId, idsLock, loadedIds);
            } catch (Exception e) {
                // A failure to start still posts onPostExecute with hasNewData false.
                AppHelper.handleException(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request codes 100, 102 and 103, the recommend, attention and invite adapters redraw
        // from their current stores without sending new requests. Any other code only reaches
        // super.
        if ( requestCode == 102 ||
                requestCode == 103 ||
                requestCode == 100 ) {
            recommendAdapter.notifyDataSetChanged();
            attentionAdapter.notifyDataSetChanged();
            inviteAdapter.notifyDataSetChanged();
        }
    }
}
