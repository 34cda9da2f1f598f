/*
 * Shows a paged list of forum threads for one board, with a sort selector, a two-level board
 * selector popup and a floating button that opens a post editor. onCreateView must run before
 * reload(), because reload() and loadBoards() read views from rootView. The first reload() loads
 * the board tree and starts a refresh. Each refresh or load-more builds a ForumLoadTask that asks
 * ForumApi for a page of threads, collects matching results into its own list, and then posts
 * onFinish to handler, which merges the page into threads under listLock. The selected board is
 * held in currentBoard, and closing the board popup reloads the list if it changed.
 */
package com.lorsalix.mamamia2.view.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppHelper.ThrottledViewClickListener;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient.ApiItem;
import com.lorsalix.mamamia2.core.net.Response.ApiRecord;
import com.lorsalix.mamamia2.forum.ApiResponse;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.BaseImageLoader.LoaderHandle;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.ActivityStack.DispatchHandler;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.view.editor.EditorRichBoardAct;
import com.lorsalix.mamamia2.view.editor.EditorRichTextAct;
import com.lorsalix.mamamia2.widget.RefreshListView;
import com.lorsalix.mamamia2.widget.RefreshListView.RefreshListener;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BoardForumFragment extends BaseListFragment
{
    /**
     * Single-element sort arrays used as sortTypes. Tab 1 picks SORT_ORDER_4, tab 2 picks
     * SORT_ORDER_1 and tab 3 picks SORT_ORDER_3. doInBackground compares sortTypes to SORT_ORDER_4
     * by reference, so only this exact array changes that request argument.
     */
    private static final int[] SORT_ORDER_1 = new int[] { 0x01 };
    private static final int[] SORT_ORDER_2 = new int[] { 0x02 };
    private static final int[] SORT_ORDER_3 = new int[] { 0x03 };
    private static final int[] SORT_ORDER_4 = new int[] { 0x04 };

    /**
     * Ids of post-list requests in flight. Each id is added after getPostList returns it and
     * removed either on cancel() or when the request callback finishes. The AppHelper helpers
     * guard every access with idLock.
     */
    private TreeSet<Long>                           requestIds      = new TreeSet<>();
    private ReentrantLock                           idLock          =   new ReentrantLock();
    /**
     * Guards threads while the board-dismiss listener clears it and while onFinish clears or
     * appends a page.
     */
    private ReentrantLock                           listLock        =   new ReentrantLock();

    private View                                    rootView;
    private ViewGroup                               contentView;
    private RefreshListView                         listView;
    private ForumLoadTask                           loadTask;
    /**
     * Backing list of threadAdapter. Its size is the offset passed by onLoadMore, so it must hold
     * only rows that were actually loaded.
     */
    private ArrayList<ForumApi.PostInfo>            threads         =   new ArrayList<ForumApi.PostInfo>();

    /**
     * Sort passed to every load. onCreateView sets it from AppHelper's forum sort order, and each
     * tab selection replaces it.
     */
    private int[]                                   sortTypes;

    /**
     * While boardSelectorOpen is true, isCancelable returns false. sortSelectorOpen decides
     * whether a tap on the sort header opens or closes its popup.
     */
    private boolean                                 boardSelectorOpen               = false;
    private boolean                                 sortSelectorOpen                = false;
    private FloatingActionButton                    fab;
    private TextView                                submitView;

    /**
     * boardItems feeds the left list: a synthetic all-boards entry first, then the root's
     * children. subBoardItems feeds the right list with the children of the chosen top-level
     * board, or with the siblings of a chosen third-level board.
     */
    private ArrayList<ForumApi.BoardInfo>           boardItems          = new ArrayList<ForumApi.BoardInfo>();
    private ArrayList<ForumApi.BoardInfo>           subBoardItems       = new ArrayList<ForumApi.BoardInfo>();
    private SelectorAdapter                         boardAdapter        = new SelectorAdapter(boardItems, false);
    private SelectorAdapter                         subBoardAdapter     = new SelectorAdapter(subBoardItems, true);

    /**
     * rootBoard stays null until loadBoards succeeds. currentBoard is the board that posts load
     * from and that the fab posts to. lastSelectedBoard is captured when the selector opens; the
     * dismiss listener compares against it to detect a change, and closing via the header restores
     * it.
     */
    private ForumApi.BoardInfo                      rootBoard;
    private ForumApi.BoardInfo                      currentBoard;
    private ForumApi.BoardInfo                      lastSelectedBoard;

    private DispatchHandler                         dispatchHandler     = new DispatchHandler();
    private ImageLoader                             imageLoader         = AppMain.getInstance().getImageLoader();
    /**
     * Built on dispatchHandler, initialised in onCreateView and cancelled in onDestroy.
     * threadAdapter reaches it through getDataSource.
     */
    private ApiResponse                             apiResponse         = new ApiResponse(dispatchHandler);

    /**
     * Makes reload() load the boards and start the first refresh only once per fragment instance,
     * even though reload() may run many times.
     */
    private boolean                                 firstLoad           = true;

    /**
     * Both callbacks cancel the running task first. That drops its request id and calls
     * ForumApi.cancelTask, so only the newest task normally fills the list. onRefresh passes
     * offset 0, so onFinish replaces threads. onLoadMore passes the current size: with 20 rows
     * loaded it requests offset 20 and appends the result.
     */
    private RefreshListener refreshListener = new RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            if (loadTask != null) loadTask.cancel();
            loadTask = new ForumLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore()
        {
            if (loadTask != null) loadTask.cancel();
            loadTask = new ForumLoadTask();
            loadTask.execute(threads.size());
        }
    };
    /**
     * Thread rows look up their image and API loaders by class name through getDataSource.
     */
    private EntityListAdapter       threadAdapter = new EntityListAdapter(threads, this) {
        @Override
        public BaseImageLoader findDataSource(String cName)
        {
            return getDataSource(cName);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept and returned when the view is recreated, so the listeners,
        // tabs and popups below are set up only once.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.board_forum_frag, null);

        // apiResponse is initialised before the list adapter is attached, so rows bound after this
        // can use it as a data source.
        apiResponse.init(new LoaderHandle());

        contentView = (ViewGroup) rootView.findViewById(R.id.content);

        sortTypes   = AppHelper.getSortOrder(AppConfig.BoardType.FORUM);

        threadAdapter.setSourceShown(true);
        listView = (RefreshListView) rootView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Pull-to-refresh and load-more stay off until onFinish finds at least one thread.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(threadAdapter);

        // Both helpers inflate their popup content and store it as the tag of their header view.
        // The click handlers later show that tag as the popup.
        initSortTabs();
        initBoardSelector();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops outstanding loads issued through apiResponse when the fragment is destroyed.
        if (apiResponse != null)
            apiResponse.cancelAll();
    }

    @Override
    public void reload()
    {
        if (firstLoad)
        {
            firstLoad = false;
            loadBoards();
            refreshListener.onRefresh();
        }

        // The fab is looked up from the hosting activity, and its click listener is replaced on
        // every reload so that it acts for this fragment.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Picks one of four actions. A signed-out user goes to sign-in with request code
                // 0. A missing board tree is retried. A board with no children opens the plain
                // editor with a draft for that board. A board with children opens the
                // board-choosing editor with the whole tree.
                if (!AppHelper.isLoggedIn())
                {
                    AppHelper.startSignInFromFragment(BoardForumFragment.this, 0);
                }
                else if (currentBoard == null)
                {
                    // The board tree has not loaded, or it failed to load: as on the board
                    // selector, a tap retries loading it.
                    loadBoards();
                }
                else
                {
                    Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.New");
                    if (currentBoard.children.size() == 0)
                    {
                        // The draft is handed over as an AppHelper temp value under POST_DATA_KEY
                        // before the editor activity starts.
                        DraftStore.AsksDraft draft = AppHelper.createPictureRequest(currentBoard.id, false, 0x40001, 1);
                        AppHelper.putTempValue(EditorRichTextAct.POST_DATA_KEY, draft);
                        startActivity(new Intent(context, EditorRichTextAct.class));
                    }
                    else
                    {
                        // Any open popup is closed before rootBoard is handed to the board editor.
                        ThemeUtils.dismissPopup(handler, contentView);
                        AppHelper.putTempValue(EditorRichBoardAct.EXTRA_DATA, rootBoard);
                        startActivity(new Intent(context, EditorRichBoardAct.class));
                    }
                }
            }
        });
    }

    /**
     * Resolves a loader by exact class name. ImageLoader and ApiResponse map to the two loaders
     * held here, and any other name returns null. A null cName throws NullPointerException.
     */
    public BaseImageLoader getDataSource(String cName)
    {
        if (cName.equals(ImageLoader.class.getName()))
            return imageLoader;

        else if (cName.equals(ApiResponse.class.getName()))
            return apiResponse;

        return null;
    }

    @Override
    public boolean isCancelable()
    {
        // False exactly while the board selector popup is showing.
        return !boardSelectorOpen;
    }



    /**
     * Sets up the sort header. A tap toggles a full-width popup that holds the TabLayout. Picking
     * a tab changes sortTypes, empties the list and reloads it.
     */
    private void initSortTabs()
    {
        View sub = rootView.findViewById(R.id.subSort);
        sub.setOnClickListener(new ThrottledViewClickListener(500L)
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Both branches call dismissPopup first, so an open popup is closed before the
                // sort popup is shown.
                if (sortSelectorOpen)
                {
                    ThemeUtils.dismissPopup(handler, contentView);
                    sortSelectorOpen = false;
                }
                else
                {
                    ThemeUtils.dismissPopup(handler, contentView);
                    sortSelectorOpen = true;

                    // Runs however the popup closes. It resets the open flag and turns the arrow
                    // back down, so the next tap opens the popup again.
                    PopupMenu.OnDismissListener onDismissListener = new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            sortSelectorOpen = false;
                            ((ImageView) rootView.findViewById(R.id.subSortIcon)).setImageResource(R.drawable.vec_arrow_down);
                        }
                    };

                    ((ImageView) rootView.findViewById(R.id.subSortIcon)).setImageResource(R.drawable.vec_arrow_up);

                    // Popup spans the content width and is 36dp tall, the height of the tab strip.
                    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ThemeUtils.dpToPx(context, 36.0F));

                    ThemeUtils.showPopup(ThemeUtils.PopupPosition.TOP, handler,
                            contentView, (View) v.getTag(), param, onDismissListener);
                }
            }

        });

        TabLayout tabs = (TabLayout) LayoutInflater.from(context).inflate(R.layout.board_forum_sort, null);
        // The header's click handler shows the popup content through v.getTag().
        sub.setTag(tabs);

        tabs.addTab(tabs.newTab().setText(R.string.boardForum_widget_sort1));
        tabs.addTab(tabs.newTab().setText(R.string.boardForum_widget_sort2));
        tabs.addTab(tabs.newTab().setText(R.string.boardForum_widget_sort3));
        tabs.addTab(tabs.newTab().setText(R.string.boardForum_widget_sort4));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Clears every pending callback on handler, including ForumLoadTask.onFinish
                // runnables posted for the old sort. A late page therefore cannot land after the
                // list is cleared below.
                handler.removeCallbacksAndMessages(null);

                String text = "";
                // Maps tab position to label and sort order. Position 0 re-reads the configured
                // default, because tab 0 has no constant of its own.
                switch (tab.getPosition())
                {
                    case 0:
                        text = getString(R.string.boardForum_widget_sort1);
                        sortTypes = AppHelper.getSortOrder(AppConfig.BoardType.FORUM);
                        break;

                    case 1:
                        text = getString(R.string.boardForum_widget_sort2);
                        sortTypes = SORT_ORDER_4;
                        break;

                    case 2:
                        text = getString(R.string.boardForum_widget_sort3);
                        sortTypes = SORT_ORDER_1;
                        break;

                    case 3:
                        text = getString(R.string.boardForum_widget_sort4);
                        sortTypes = SORT_ORDER_3;
                        break;
                }

                ((TextView) rootView.findViewById(R.id.subSortText)).setText(text);
                ThemeUtils.dismissPopup(handler, contentView);

                // The empty state with tap-to-refresh is shown first. Because threads is cleared
                // before refreshListener.onRefresh, the new task sees an empty list
                // (initiallyHasThreads false) and shows the full loading state, then its onFinish
                // shows the rows, the empty state or the error state.
                ThemeUtils.showState(handler, ThemeUtils.ViewState.EMPTY, contentView, new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.EmptyRefresh");
                        refreshListener.onRefresh();
                    }
                });

                threads.clear();
                threadAdapter.notifyDataSetChanged();
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                refreshListener.onRefresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }



    /**
     * Builds the board selector. Opening it hides the fab, captures lastSelectedBoard and fills
     * the right list. Closing it by tapping the header again reverts the choice. Submit, or a tap
     * on a leaf or root entry, closes it, and the dismiss listener then commits any change by
     * reloading threads.
     */
    private void initBoardSelector()
    {
        View sub = rootView.findViewById(R.id.subBoard);
        sub.setOnClickListener(new ThrottledViewClickListener(500L)
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Without a board tree the popup cannot be filled, so a tap retries the load
                // instead.
                if (rootBoard == null)
                {
                    loadBoards();
                    return;
                }

                if (BoardForumFragment.this.boardSelectorOpen)
                {
                    fab.setVisibility(View.VISIBLE);
                    fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_bottom));
                    BoardForumFragment.this.boardSelectorOpen = false;

                    // Restoring the captured board before dismissal makes the dismiss listener see
                    // no change, so a cancelled browse never reloads the list.
                    currentBoard = lastSelectedBoard;
                    ThemeUtils.dismissPopup(handler, contentView);
                }
                else
                {
                    fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_bottom));
                    // Hides the fab 300ms later so the fade-out animation can play before the view
                    // goes GONE.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fab.setVisibility(View.GONE);
                        }
                    }, 300L);

                    ThemeUtils.dismissPopup(handler, contentView);
                    BoardForumFragment.this.boardSelectorOpen = true;

                    PopupMenu.OnDismissListener onDismissListener = new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            // Restores the fab only if it was hidden, so no second fade-in plays
                            // after the header branch above has already shown it.
                            BoardForumFragment.this.boardSelectorOpen = false;
                            if (fab.getVisibility() != View.VISIBLE)
                            {
                                fab.setVisibility(View.VISIBLE);
                                fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_bottom));
                            }

                            ((ImageView) rootView.findViewById(R.id.subBoardIcon)).setImageResource(R.drawable.vec_arrow_down);
                            // A board change updates the header label: the generic all-boards text
                            // for the root, otherwise the board's name. It then empties the list
                            // and starts a fresh load for the new board.
                            if (lastSelectedBoard != currentBoard)
                            {
                                if (currentBoard == rootBoard)
                                    ((TextView) rootView.findViewById(R.id.subBoardText)).setText(R.string.boardForum_widget_subBoard);
                                else
                                    ((TextView) rootView.findViewById(R.id.subBoardText)).setText(currentBoard.name);

                                try
                                {
                                    listLock.lock();
                                    threads.clear();
                                    // Source labels on thread rows are shown only for boards with
                                    // children, such as the root, whose list mixes threads from
                                    // several sub-boards.
                                    threadAdapter.setSourceShown(currentBoard.children.size() != 0);
                                    threadAdapter.notifyDataSetChanged();

                                    listView.setRefreshEnable(false);
                                    listView.setLoadMoreEnable(false);
                                    refreshListener.onRefresh();

                                    ThemeUtils.showState(handler, ThemeUtils.ViewState.EMPTY, contentView, new ThrottledViewClickListener()
                                    {
                                        @Override
                                        public void onThrottledClick(View v)
                                        {
                                            Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.EmptyBoardRefresh");
                                            refreshListener.onRefresh();
                                        }
                                    });
                                }
                                finally
                                {
                                    listLock.unlock();
                                }
                            }
                        }
                    };

                    ((ImageView) rootView.findViewById(R.id.subBoardIcon)).setImageResource(R.drawable.vec_arrow_up);
                    ThemeUtils.showPopup(ThemeUtils.PopupPosition.WHOLE, handler,
                            contentView, (View) v.getTag(), onDismissListener);

                    // The right list depends on the depth of the current board. Depth 2 shows its
                    // own children. Depth 3 shows its siblings (the parent's children), so the
                    // current entry stays visible. Any other depth leaves the list empty.
                    lastSelectedBoard = currentBoard;
                    subBoardItems.clear();
                    if (currentBoard.getDepth() == 2)
                        subBoardItems.addAll(currentBoard.children);
                    else if (currentBoard.getDepth() == 3)
                        subBoardItems.addAll(currentBoard.parent.children);

                    // Both lists are redrawn so their highlights match the board that was current
                    // when the popup opened.
                    boardAdapter.notifyDataSetChanged();
                    subBoardAdapter.notifyDataSetChanged();
                    ThemeUtils.setSubmitEnabled(submitView, true, false, true);
                }
            }
        });

        View board = LayoutInflater.from(context).inflate(R.layout.board_forum_selector, null);
        sub.setTag(board);

        ((ListView) board.findViewById(R.id.list_view1)).setAdapter(boardAdapter);
        ((ListView) board.findViewById(R.id.list_view3)).setAdapter(subBoardAdapter);

        submitView = (TextView) board.findViewById(R.id.submit);
        submitView.setOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.BoardSubmit");
                // Submitting a third-level choice commits its depth-2 parent instead. Dismissing
                // then lets the listener reload the list if that differs from the captured board.
                if (currentBoard.getDepth() == 3)
                    currentBoard = currentBoard.parent;

                ThemeUtils.dismissPopup(handler, contentView);
            }
        });
    }

    /**
     * Fetches the forum board tree synchronously and shows a spinner in place of the header icon
     * meanwhile. Only the first successful fetch sets rootBoard and currentBoard and fills
     * boardItems; later successes only reset the label. A null result shows the failure text, and
     * the header or the fab can retry.
     */
    private void loadBoards()
    {
        View icon = rootView.findViewById(R.id.subBoardIcon);
        View load = rootView.findViewById(R.id.subBoardLoad);
        TextView text = (TextView) rootView.findViewById(R.id.subBoardText);

        icon.setVisibility(View.INVISIBLE);
        load.setVisibility(View.VISIBLE);

        text.setText(R.string.boardForum_widget_loading);
        ForumApi.BoardInfo root = ForumApi.getBoardInfo(AppConfig.BoardType.FORUM);
        if (root != null)
        {
            if (rootBoard == null)
            {
                rootBoard        = root;
                currentBoard    = rootBoard;

                boardItems.clear();

                // The synthetic first entry carries the root's id. The click handler therefore
                // maps it to rootBoard, and getView's parent check skips it by id before its
                // children are read.
                ForumApi.BoardInfo allBoardsEntry = new ForumApi.BoardInfo();
                allBoardsEntry.name = getString(R.string.boardForum_widget_subBoard);
                allBoardsEntry.id = rootBoard.id;
                allBoardsEntry.parent = null;
                boardItems.add(allBoardsEntry);
                boardItems.addAll(rootBoard.children);

                boardAdapter.notifyDataSetChanged();
            }
            text.setText(R.string.boardForum_widget_subBoard);
        }
        else
        {
            text.setText(R.string.boardForum_widget_loadFailed);
        }

        icon.setVisibility(View.VISIBLE);
        load.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A return with request code 102 only redraws the thread rows.
        if (requestCode == 102)
        {
            threadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Serves both selector lists, and subBoardMode picks the highlight rule. The right list
     * colours the entry whose id matches lastSelectedBoard. The left list shades the entry that is
     * currentBoard, or that is currentBoard's parent, excluding the root entry from the parent
     * test.
     */
    private class SelectorAdapter extends BaseAdapter
    {
        private ArrayList<ForumApi.BoardInfo>    boards;
        private boolean                         subBoardMode;

        SelectorAdapter(ArrayList<ForumApi.BoardInfo> boards, boolean subBoardMode)
        {
            this.boards            = boards;
            this.subBoardMode    = subBoardMode;
        }

        @Override
        public int getCount()
        {
            return boards.size();
        }

        @Override
        public Object getItem(int position)
        {
            // No item is returned here. Clicks find their board through the position stored as the
            // view's tag.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.board_forum_selector_item, parent, false);
            }

            // Recycled views get the new position on every bind, so the click handler below reads
            // the row now shown rather than the row the view was first created for.
            convertView.setTag(Integer.valueOf(position));

            ImageView icon = ((ImageView)    convertView.findViewById(R.id.icon));
            TextView  name = ((TextView)     convertView.findViewById(R.id.name));

            ForumApi.BoardInfo board = boards.get(position);
            if (subBoardMode)
            {
                if (lastSelectedBoard.id == board.id)
                {
                    name.setTextColor(ThemeUtils.resolveColor(context, R.attr.cr_foreground));
                }
                else
                {
                    name.setTextColor(ThemeUtils.resolveColor(context, R.attr.cr_text_normal));
                }
            }
            else
            {
                // Example: with a depth-3 board current, its depth-2 parent in the left list has
                // it in its children and is shaded, while the all-boards entry fails the id test
                // and is not.
                if (currentBoard.id == board.id || (board.id != rootBoard.id && board.children.contains(currentBoard)))
                {
                    convertView.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.cr_background_dark));
                    name.setTextColor(ThemeUtils.resolveColor(context, R.attr.cr_foreground));
                }
                else
                {
                    convertView.setBackgroundColor(ThemeUtils.resolveColor(context, R.attr.cr_background));
                    name.setTextColor(ThemeUtils.resolveColor(context, R.attr.cr_text_normal));
                }
            }

            name.setText(board.name);

            icon.setVisibility(View.VISIBLE);
            // Each row's icon is loaded by board id into its own ImageView, which is shown before
            // the load starts.
            imageLoader.load(board.id, new View[]{ icon }, board.icon.getUrl(),
                    R.mipmap.ic_launcher, null, R.drawable.shape_mask_circle);

            // A tap sets currentBoard, mapping the all-boards entry to rootBoard. A non-root board
            // with children keeps the popup open: in the left list its children fill the right
            // list, for example three children give three right-hand rows. A leaf or root tap
            // closes the popup, and the dismiss listener commits it.
            convertView.setOnClickListener(new ThrottledViewClickListener()
            {
                @Override
                public void onThrottledClick(View v)
                {
                    Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.ForumSelect");
                    ForumApi.BoardInfo clickedBoard = boards.get((Integer) v.getTag());
                    if (clickedBoard.id == rootBoard.id)
                    {
                        currentBoard = rootBoard;
                    }
                    else
                    {
                        currentBoard = clickedBoard;
                    }

                    if (!currentBoard.children.isEmpty() && clickedBoard.id != rootBoard.id)
                    {
                        if (!subBoardMode)
                        {
                            subBoardItems.clear();
                            subBoardItems.addAll(currentBoard.children);
                            subBoardAdapter.notifyDataSetChanged();
                        }

                        SelectorAdapter.this.notifyDataSetChanged();
                    }
                    else
                    {
                        ThemeUtils.dismissPopup(handler, contentView);
                    }
                }
            });

            return convertView;
        }
    }



    /**
     * Loads one page of threads for currentBoard at a given offset. initiallyHasThreads is
     * captured when the task is built. When the list already had rows, the full-screen loading and
     * state views are skipped and only the list's own refresh indicators change. A requestId of -2
     * means no request is registered.
     */
    private class ForumLoadTask extends AsyncLoadTask<Object>
    {
        boolean         hasData             = false;
        boolean         initiallyHasThreads = threads.size() != 0;
        long            requestId           = -2;
        int             requestPage;
        ArrayList       pageThreads         = new ArrayList();

        @Override
        protected void onStart()
        {
            if (!initiallyHasThreads)
            {
                ThemeUtils.showState(handler, ThemeUtils.ViewState.LOADING, contentView, null);
                ThemeUtils.showLoading(handler, BoardForumFragment.this.getActivity());
            }
        }

        @Override
        protected void cancel()
        {
            // Also cancels the ForumApi request and drops its id, then resets requestId so a
            // second cancel does nothing more. The loading UI is hidden only when onStart showed
            // it.
            super.cancel();

            if (requestId != -2)
            {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idLock, requestIds);
                requestId = -2;
            }

            if (!initiallyHasThreads) ThemeUtils.hideLoading(handler, BoardForumFragment.this.getActivity());
        }

        @Override
        protected void onFinish()
        {
            if (!initiallyHasThreads) ThemeUtils.hideLoading(handler, BoardForumFragment.this.getActivity());
            // The state overlay is cleared only when this page brought rows. Otherwise the empty
            // or error state set below replaces it.
            if (!initiallyHasThreads && pageThreads.size() > 0) ThemeUtils.clearState(handler, contentView);

            // Both indicators are finished whichever one started the load.
            listView.finishRefresh();
            listView.finishLoadMore();

            // A failed load leaves threads as it was. A successful offset-0 load replaces the
            // list, and any other offset appends the page.
            if (hasData)
            {
                try
                {
                    listLock.lock();
                    if (requestPage == 0)
                        threads.clear();
                    threads.addAll(pageThreads);
                }
                finally
                {
                    listLock.unlock();
                }
                threadAdapter.notifyDataSetChanged();
            }

            // With no rows, paging stays off. The overlay is EMPTY when a response succeeded with
            // zero threads and ERROR when none did, and a tap on it refreshes.
            if (threads.size() == 0)
            {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ThemeUtils.ViewState state = ThemeUtils.ViewState.EMPTY;
                if (!hasData)       state = ThemeUtils.ViewState.ERROR;
                ThemeUtils.showState(handler, state, contentView, new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.ErrorPostRefresh");
                        refreshListener.onRefresh();
                    }
                });
            }
            else
            {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // A page shorter than the 10 requested means the end of the list. For example, 7
                // returned threads mark no more data, while exactly 10 leaves load-more open even
                // when nothing follows. A failed load leaves paging open.
                if (hasData && pageThreads.size() < pageSize)
                    listView.setNoMoreData();
            }
        }

        @Override
        protected void doInBackground(Object... params)
        {
            // A task cancelled before it runs returns without posting onFinish. Its loading UI is
            // handled by cancel().
            if (isCancelled())
                return;

            // The offset from refreshListener: 0 for refresh, threads.size() for load-more.
            // onFinish tests it to choose between replace and append.
            requestPage = (Integer) params[0];
            try
            {
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback()
                {
                    @Override
                    public boolean onResponse(ApiItem[] origin, int index, ApiRecord raw, ForumApi.Result result, boolean fromCache)
                    {
                        // A response is accepted only while the task is not cancelled, with
                        // non-null raw and result, a successful record and a handled result code.
                        // Only an accepted response sets hasData and adds its data to this task's
                        // own page list.
                        if (!ForumLoadTask.this.isCancelled() && raw != null && result != null && ForumApi.isSuccess(raw) && ForumApi.isHandledCode(result.code))
                        {
                            hasData = true;
                            pageThreads.addAll((ArrayList) result.data);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onFinish(ApiItem[] origin)
                    {
                        super.onFinish(origin);

                        // The id is dropped from requestIds before the UI work is posted. onFinish
                        // then runs through handler rather than in the callback's own context.
                        AppHelper.removeLockedId(requestId, idLock, requestIds);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ForumLoadTask.this.onFinish();
                            }
                        });
                    }
                };

                // The request uses currentBoard's id, the offset, sortTypes and pageSize. The
                // argument after 0x40001 is 2 only when sortTypes is the SORT_ORDER_4 array
                // itself, and 7 otherwise. The returned id is registered after the call returns.
                requestId = ForumApi.getPostList(currentBoard.id, null, null, requestPage,
                        sortTypes, 0x40001, sortTypes == SORT_ORDER_4 ? 2 : 7, pageSize, callback);
                AppHelper.addLockedId(requestId, idLock, requestIds);
            }
            catch (Exception e)
            {
                // A failure while issuing the request still posts onFinish, so the loading UI is
                // cleared. With hasData false, an empty list then shows the ERROR state.
                AppHelper.handleException(e);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ForumLoadTask.this.onFinish();
                    }
                });
            }
        }
    }

}
