/*
 * Runs a search screen with three panels: a stored search history, a keyword-suggestion list and a
 * paged list of result posts. Typing updates the shared keyword field and, after a 500 ms pause,
 * searchRunnable requests tags through ForumApi.searchTags and shows their names as suggestions.
 * Submitting from the keyboard or the menu goes through searchClickListener to refreshListener,
 * which starts a LoadTask that fetches one page of posts through ForumApi.getPostList. Each
 * request id is added to taskIds under idLock when issued and removed when the request finishes,
 * so onDestroy can cancel whatever is still open. setState switches the visible panels, and
 * ResultAdapter draws each post with or without a picture and opens a detail screen chosen by post
 * type.
 */
package com.lorsalix.mamamia2.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.detail.DetailAsksAct;
import com.lorsalix.mamamia2.view.detail.DetailForumAct;
import com.lorsalix.mamamia2.view.detail.DetailNewsAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SearchAct extends BaseActivity {
    /**
     * HISTORY and RESULT are the base states kept in currentState; SUGGEST is an overlay that
     * setState never stores, so setState(currentState) is how the code dismisses suggestions and
     * returns to the base panel.
     */
    enum SearchState{HISTORY, SUGGEST, RESULT}

    /**
     * Number of posts requested per result page; onPostExecute compares the returned page size
     * with it to decide whether paging has ended.
     */
    private final int pageSize = 10;

    private ImageLoader imageLoader;

    private MenuItem searchMenuItem;

    private ViewGroup historyLayout;
    private ViewGroup suggestLayout;
    private ViewGroup resultLayout;

    private EditText searchEdit;
    private ImageView clearButton;
    private ListView historyList;
    private ListView suggestList;
    private RefreshListView resultList;

    private ResultAdapter resultAdapter;

    /**
     * True while the suggestion layout is shown; set when entering SUGGEST and cleared 300 ms
     * after a fade-out starts.
     */
    private boolean suggestShown = false;
    private ArrayList<String> historyItems  = new ArrayList<>();
    private ArrayList<String> suggestItems  = new ArrayList<>();
    private ArrayList<ForumApi.PostInfo> results = new ArrayList<>();
    private SearchState currentState = SearchState.HISTORY;
    /**
     * Shared by the watcher (current text), searchClickListener (submitted query), the suggestion
     * highlighter and LoadTask.doInBackground, which reads it when the page request is built.
     */
    private String keyword;

    /**
     * Ids of suggestion and page requests still running; guarded by idLock because the request
     * callbacks remove ids as well as the UI code that adds them.
     */
    private TreeSet<Long> taskIds = new TreeSet<>();
    private ReentrantLock idLock = new ReentrantLock();

    /**
     * Held while onPostExecute merges a fetched page into results.
     */
    private ReentrantLock resultLock = new ReentrantLock();

    /**
     * The current page load; refreshListener cancels it through onCancelled before starting a
     * replacement.
     */
    private LoadTask loadTask;

    public SearchAct(){
        super(SearchAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_act);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        initToolbar(toolbar);

        Drawable icon = ThemeUtils.resolveDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.SearchAct.Back");
                onBackPressed();
            }
        });

        imageLoader = AppMain.getInstance().getImageLoader();

        View searchBar = findViewById(R.id.search_bar);
        // The search bar background is cast to GradientDrawable and recoloured with the theme's
        // light foreground, so the layout must give the bar a shape drawable or this cast fails.
        GradientDrawable bkgDrawable = (GradientDrawable) searchBar.getBackground();
        int barColor = ThemeUtils.resolveColor(context, R.attr.cr_foreground_light);
        bkgDrawable.setColor(barColor);

        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchEdit.setHint(R.string.search_hint);
        searchEdit.addTextChangedListener(queryWatcher);
        // Losing focus is handled like Back: a non-empty query is cleared, an empty one closes the
        // screen.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    onBackPressed();
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send action or a hardware Enter submits the query the same way the menu
                // item does; returning true consumes the event.
                if(actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    searchClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });
        clearButton = (ImageView) findViewById(R.id.searchClear);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.SearchAct.SearchClear");
                // The keyboard is hidden before the text is cleared; clearing then fires
                // queryWatcher, which hides the clear button and returns to HISTORY.
                InputMethodManager imm = (InputMethodManager) getSystemService((Context.INPUT_METHOD_SERVICE));
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
                searchEdit.setText("");
            }
        });

        historyLayout = (ViewGroup) findViewById(R.id.layoutHistory);
        historyList = (ListView) findViewById(R.id.listHistory);
        historyList.setEmptyView(findViewById(R.id.emptyHistory));
        // History is read from ForumApi once; afterwards every change to historyItems is paired
        // with the matching ForumApi call so the list and the stored history stay in step.
        historyItems.addAll(ForumApi.getSearchHistory());
        ArrayAdapter<String> historyAdapter = new ArrayAdapter<String>(context, R.layout.search_item_history, R.id.tv1, historyItems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                View delButton = v.findViewById(R.id.iv1);
                // Rows are recycled, so the position tag is rewritten on every getView and the
                // click handler reads it at click time instead of capturing position.
                delButton.setTag(position);
                delButton.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().trackEvent("UI.Click.SearchAct.Remove");
                        int position = (int)v.getTag();
                        // The entry is removed from the list by index, the list redrawn, and the
                        // stored copy removed by its text.
                        String removed = historyItems.remove(position);
                        ((BaseAdapter)historyList.getAdapter()).notifyDataSetChanged();
                        ForumApi.removeSearchHistory(removed);
                    }
                });
                return v;
            }
        };
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing an entry only fills the box with the cursor at the end; the watcher
                // then schedules a suggestion lookup, not a search.
                searchEdit.setText(historyItems.get(position));
                searchEdit.setSelection(historyItems.get(position).length());
            }
        });

        ImageView clearHistory = (ImageView) findViewById(R.id.clearHistory);
        clearHistory.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.SearchAct.ClearHistory");
                ForumApi.clearSearchHistory();
                historyItems.clear();
                ((BaseAdapter)historyList.getAdapter()).notifyDataSetChanged();
            }
        });

        suggestLayout = (ViewGroup) findViewById(R.id.layoutSuggest);
        suggestList = (ListView) findViewById(R.id.listSuggest);
        ArrayAdapter<String> suggestAdapter = new ArrayAdapter<String>(context, R.layout.search_item_suggest, R.id.tv1, suggestItems){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The divider of the last suggestion row is hidden, all others shown.
                if(position == suggestItems.size()-1) {
                    v.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                } else {
                    v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                TextView tvText = (TextView)v.findViewById(R.id.tv1);
                String value = suggestItems.get(position);
                SpannableString spanString = new SpannableString(value);
                int offset = 0;
                // One colour span is built per row and wrapped per match below. Since offset moves
                // to index+1, overlapping matches are each marked: keyword "aa" in "aaa" gets
                // spans at 0–2 and 1–3.
                ForegroundColorSpan spanColor = new ForegroundColorSpan(ThemeUtils.resolveColor(context, R.attr.cr_foreground));
                // highlight every occurrence of the keyword (a span marks one range, so each
                // occurrence gets its own copy)
                while(value.indexOf(keyword, offset) != -1){
                    int index = value.indexOf(keyword, offset);
                    spanString.setSpan(CharacterStyle.wrap(spanColor), index, index+keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    offset = index + 1;
                }
                tvText.setText(spanString);
                return v;
            }
        };
        suggestList.setAdapter(suggestAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The watcher is detached while the chosen text is set, so the choice neither
                // changes keyword nor schedules another lookup; setState(currentState) then hides
                // the suggestions.
                searchEdit.removeTextChangedListener(queryWatcher);
                searchEdit.setText(suggestItems.get(position));
                searchEdit.setSelection(suggestItems.get(position).length());
                searchEdit.addTextChangedListener(queryWatcher);
                setState(currentState);
            }
        });

        View eye = findViewById(R.id.hideSuggest);
        // Hides the suggestion overlay and shows the base panel again without touching the text.
        eye.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.SearchAct.HideSuggest");
                setState(currentState);
            }
        });

        resultAdapter = new ResultAdapter();
        resultLayout = (ViewGroup) findViewById(R.id.layoutResult);
        resultList = (RefreshListView) findViewById(R.id.listResult);
        // refreshListener serves both pull-to-refresh and load-more on the result list.
        resultList.setOnRefreshListener(refreshListener);
        resultList.setAdapter(resultAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ids are copied under idLock and each still-open request is cancelled.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idLock, taskIds));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_1, menu);
        // The title colour of this item is switched by queryWatcher to show whether the box holds
        // text.
        searchMenuItem = menu.findItem(R.id.menuItem1);
        CharSequence title = ThemeUtils.themedTitle(context, R.string.cmn_menu_search, R.attr.cr_text_light);
        searchMenuItem.setTitle(title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item runs a search.
        searchClickListener.onClick(null);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(searchEdit.length() > 0) {
            // The watcher sees the cleared text and resets the clear button and menu title; empty
            // text schedules no lookup. The return to HISTORY is done explicitly below.
            searchEdit.setText("");
            setState(SearchState.HISTORY);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()){
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            }
        } else {
            finish();
        }
    }

    TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text gives the light title colour and hides the clear button; any text gives
            // the foreground colour and shows it.
            if (s.length() == 0) {
                searchMenuItem.setTitle(ThemeUtils.themedTitle(context, R.string.cmn_menu_search, R.attr.cr_text_light));
                clearButton.setVisibility(View.GONE);
            } else {
                searchMenuItem.setTitle(ThemeUtils.themedTitle(context, R.string.cmn_menu_search, R.attr.cr_foreground));
                clearButton.setVisibility(View.VISIBLE);
            }
            // Cancelling the pending lookup on each edit means only the last edit in a burst
            // fires: typing "a" then "ab" within 500 ms runs one lookup, for "ab".
            handler.removeCallbacks(searchRunnable);
            keyword = s.toString();
            // The keyword current at the last edit is kept on suggestList. The suggestion callback
            // compares it with its own request's keyword to drop responses for an outdated query.
            suggestList.setTag(keyword);
            if(s.length() > 0) {
                // delay the suggestion lookup until typing pauses
                handler.postDelayed(searchRunnable, 500);
            } else {
                // Clearing the text returns to the history panel instead of looking up
                // suggestions.
                setState(SearchState.HISTORY);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Also invoked with a null view from the editor action and the menu; the click is throttled
     * like the other buttons.
     */
    View.OnClickListener searchClickListener = new AppHelper.ThrottledViewClickListener() {
        @Override
        public void onThrottledClick(View v) {
            Analytics.getInstance().trackEvent("UI.Click.SearchAct.Search");
            String query = searchEdit.getText().toString();
            if(TextUtils.isEmpty(query)){
                AppHelper.showMessage(R.string.search_msg_queryEmpty);
            } else {
                handler.removeCallbacks(searchRunnable);
                // Shows the busy indicator at once; the new LoadTask shows it again in
                // onPreExecute because its hadResults is false.
                ThemeUtils.setBusy(handler, anchorView);
                // Dismisses any open suggestion overlay before the search starts.
                setState(currentState);
                // Results must be emptied before onRefresh creates the LoadTask, so that the
                // task's hadResults is false and it takes the busy/RESULT path.
                results.clear();
                resultAdapter.notifyDataSetChanged();
                resultLayout.setVisibility(View.GONE);
                // The load task reads keyword in doInBackground, on another thread, so keyword
                // is set before the task starts.
                keyword = query;
                refreshListener.onRefresh();
                // Nothing changes when the query is already the top entry. Otherwise it is stored
                // through ForumApi, any string that call returns is dropped from the list, and the
                // query is put at index 0: with history [a, b] and query b, if the call returns b
                // the list becomes [b, a].
                if(historyItems.indexOf(keyword) != 0) {
                    String removed = ForumApi.addSearchHistory(keyword);
                    if (removed != null) {
                        historyItems.remove(removed);
                    }
                    historyItems.add(0, keyword);
                    ((BaseAdapter) historyList.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Shows the panel for state. Leaving SUGGEST fades the suggestion list out first, and the
     * layout is hidden only after the 300 ms delay so the animation stays visible.
     */
    private void setState(SearchState state){
        if(suggestShown && state != SearchState.SUGGEST) {
            Animation fadeOutTop = AnimationUtils.loadAnimation(context, R.anim.fade_out_top);
            suggestList.startAnimation(fadeOutTop);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    suggestLayout.setVisibility(View.INVISIBLE);
                    suggestShown = false;
                }
            }, 300);
        }
        switch(state){
            case HISTORY:
                historyLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.INVISIBLE);
                currentState = SearchState.HISTORY;
                break;
            // currentState is left unchanged here, so the base panel to return to is still known
            // when the overlay is dismissed.
            case SUGGEST:
                historyLayout.setVisibility(View.INVISIBLE);
                suggestLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.INVISIBLE);
                if(!suggestShown) {
                    suggestShown = true;
                    ((ViewGroup) findViewById(R.id.layoutSuggest)).setVisibility(View.VISIBLE);
                    Animation fadeInTop = AnimationUtils.loadAnimation(context, R.anim.fade_in_top);
                    suggestList.startAnimation(fadeInTop);
                }
                break;
            case RESULT:
                historyLayout.setVisibility(View.INVISIBLE);
                resultLayout.setVisibility(View.VISIBLE);
                currentState = SearchState.RESULT;
                break;
        }
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The keyword is captured when the lookup runs; the UI callback compares it with the
            // suggestList tag, which the watcher updates on every edit.
            final String requested = keyword;
            try {
                final AtomicLong taskIdRef = new AtomicLong();
                ForumApi.RequestCallback loaderCallback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {
                        // Only a successful, handled response changes the list, and that change is
                        // posted to the UI with runOnUiTask; any other response shows a network
                        // error.
                        if(ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                            runOnUiTask(new AppConfig.UiTask() {
                                @Override
                                public void run() {
                                    if (!((String) suggestList.getTag()).equals(requested)) {     //过期数据
                                        setState(currentState);
                                    } else {
                                        suggestItems.clear();
                                        for (ForumApi.Tag tag : ((ArrayList<ForumApi.Tag>) result.data)) {
                                            suggestItems.add(tag.name);
                                        }
                                        ((BaseAdapter) suggestList.getAdapter()).notifyDataSetChanged();

                                        // An empty tag list dismisses the overlay rather than
                                        // opening an empty one.
                                        if (suggestItems.size() == 0) {
                                            setState(currentState);
                                        } else {
                                            setState(SearchState.SUGGEST);
                                        }
                                    }
                                }
                            });
                        }else{
                            AppHelper.showMessage(R.string.network_error);
                        }
                        return true;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] items) {
                        super.onFinish(items);
                        AppHelper.removeLockedId(taskIdRef.get(), idLock, taskIds);
                    }
                };
                int[] boardIds = new int[]{2};
                long taskId = ForumApi.searchTags(keyword, false, true, boardIds, 0, 30, loaderCallback);
                // The callback is created before the id exists, so it reads the id from taskIdRef,
                // which is set once searchTags returns; the id is then registered for cancellation
                // in onDestroy.
                taskIdRef.set(taskId);
                AppHelper.addLockedId(taskId, idLock, taskIds);

            } catch (Exception e) {
                AppHelper.handleException(e);
            }
        }
    };

    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener(){

        @Override
        public void onRefresh() {
            // A running load is cancelled before the replacement starts, so at most one page
            // request belongs to loadTask.
            if(loadTask != null) {
                loadTask.onCancelled();
            }
            loadTask = new LoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(loadTask != null) {
                loadTask.onCancelled();
            }
            loadTask = new LoadTask();
            // Load-more requests from the current count: with 20 results loaded, the next request
            // starts at offset 20.
            loadTask.execute(results.size());
        }
    };

    /**
     * hasData and pageItems are filled by the request callback, and onPostExecute reads them when
     * it is posted to handler after the request finishes.
     */
    private class LoadTask extends AsyncLoadTask<Object> {
        boolean hasData = false;
        /**
         * Evaluated when the task is created: false after a new search cleared results, so the
         * busy indicator is shown and the RESULT panel opened; true for refreshes and load-more on
         * a filled list.
         */
        boolean hadResults = (results.size() != 0);
        int offset;
        /**
         * -2 means no request is registered for this task.
         */
        long taskId = -2;
        ArrayList pageItems = new ArrayList();

        @Override
        protected void onPreExecute() {
            if(!hadResults) {
                ThemeUtils.setBusy(handler, anchorView);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancels and unregisters the request, then resets taskId so a second cancel does
            // nothing.
            if(taskId != -2) {
                ForumApi.cancelTask(taskId);
                AppHelper.removeLockedId(taskId, idLock, taskIds);
                taskId = -2;
            }
            if(!hadResults) {
                ThemeUtils.clearBusy(handler, anchorView);
            }
        }

        @Override
        protected void onPostExecute() {
            if(!hadResults) {
                ThemeUtils.clearBusy(handler, anchorView);
            }
            resultList.stopRefreshing();
            resultList.stopLoadingMore();
            if(hasData){
                try {
                    resultLock.lock();
                    // Offset 0 replaces the list; any other offset appends, so a load-more at
                    // offset 10 returning 10 posts gives 20.
                    if(offset == 0) {
                        results.clear();
                    }
                    results.addAll(pageItems);
                }finally {
                    resultLock.unlock();
                }
                resultAdapter.notifyDataSetChanged();
            }
            // With nothing to show both gestures are disabled, and the message depends on whether
            // the server answered with an empty page or the load failed.
            if(results.size() == 0) {
                resultList.setRefreshEnable(false);
                resultList.setLoadMoreEnable(false);
                if(hasData){
                    AppHelper.showMessage(R.string.search_msg_resultEmpty);
                } else {
                    AppHelper.showMessage(R.string.search_msg_resultLoadFailure);
                }
            } else {
                resultList.setRefreshEnable(true);
                resultList.setLoadMoreEnable(true);
                // A short page ends paging. For example, 7 items against a pageSize of 10 shows no
                // more data. A failed load leaves paging open.
                if(hasData && pageItems.size() < pageSize) {
                    resultList.showNoMoreData();
                }
                // Only a first load switches to the result panel; load-more and refresh keep the
                // current panel.
                if(!hadResults) {
                    setState(SearchState.RESULT);
                }
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            // A task cancelled before it starts sends no request.
            if (isTaskCancelled())  return;
            offset = (int)params[0];
            try {
                ForumApi.RequestCallback loaderCallback = new ForumApi.RequestCallback() {
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {
                        // Returns true only when the page was accepted; pageItems is appended as
                        // the data arrives.
                        if (!isTaskCancelled() && record != null && result != null) {
                            if (ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                                hasData = true;
                                pageItems.addAll((ArrayList) result.data);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] items) {
                        super.onFinish(items);
                        AppHelper.removeLockedId(taskId, idLock, taskIds);
                        // onPostExecute is posted to handler when the request finishes, whether
                        // or not it succeeded.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };
                int[] boardIds = new int[]{1};
                taskId = ForumApi.getPostList(0, keyword, null, offset, boardIds, 0x000F0001, 0x07, pageSize, loaderCallback);
                // The id is registered so onCancelled and onDestroy can cancel the request.
                AppHelper.addLockedId(taskId, idLock, taskIds);
            } catch (Exception e) {
                // On an exception onPostExecute is still posted, clearing the busy indicator and,
                // with hasData false and no results, showing the load-failure message.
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
     * Reads results directly, so notifyDataSetChanged must follow every change to that list.
     */
    private class ResultAdapter extends BaseAdapter{
        final int typeText = 0;
        final int typePic = 1;
        final int typeReserved = 2;

        /**
         * Each holder owns one row view. bind attaches a fresh click listener every time, so the
         * post it captures is always the one now shown in the row.
         */
        private abstract class ItemHolder{
            protected View itemView;
            public abstract View createView(View convertView, ViewGroup parent);
            public void bind(final ForumApi.PostInfo post, int position){
                itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().trackEvent("UI.Click.SearchAct.DetailPost");
                        Intent intent = null;
                        int postType = post.post.type;
                        // The post type picks the detail screen and the key under which the post
                        // is handed over through AppHelper.putTempValue; an unmatched type leaves
                        // intent null and shows an error instead.
                        if(postType == 0x00010001 || postType == 0x00020001){
                            intent = new Intent(context, DetailNewsAct.class);
                            if(postType == 0x00010001) {
                                intent.putExtra("type", "news");
                            }else{
                                intent.putExtra("type", "wiki");
                            }
                            AppHelper.putTempValue(DetailNewsAct.EXTRA_POST_DATA, post);
                        } else if(postType == 0x00080001) {
                            intent = new Intent(context, DetailAsksAct.class);
                            AppHelper.putTempValue(DetailAsksAct.POST_DATA_KEY, post);
                        } else if(postType == 0x00040001) {
                            intent = new Intent(context, DetailForumAct.class);
                            AppHelper.putTempValue(DetailForumAct.POST_DATA_EXTRA, post);
                        }
                        if(intent != null) {
                            SearchAct.this.startActivity(intent);
                        } else {
                            AppHelper.showMessage(R.string.search_msg_postTypeError);
                        }
                    }
                });
            }
        }

        private class TextItemHolder extends ItemHolder{
            public View createView(View convertView, ViewGroup parent) {
                // Inflates only on first use and ignores convertView; getView passes a recycled
                // view here only when its type differs, and that view cannot be reused.
                if(itemView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    itemView = inflater.inflate(R.layout.search_item_0pic, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(ForumApi.PostInfo post, int position) {
                super.bind(post, position);
                TextView tvTitle = (TextView) itemView.findViewById(R.id.post_title);
                tvTitle.setText(post.post.title);

                TextView source = (TextView) itemView.findViewById(R.id.post_source);
                source.setText(post.board.name);

                TextView time = (TextView) itemView.findViewById(R.id.post_time);
                time.setText(AppHelper.relativeTimeFromPattern(post.post.time, "yyyyMMddHHmmss"));
            }
        }

        private class PicItemHolder extends ItemHolder{
            public View createView(View convertView, ViewGroup parent) {
                if(itemView == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    itemView = inflater.inflate(R.layout.search_item_1pic, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(ForumApi.PostInfo post, int position) {
                super.bind(post, position);
                TextView tvTitle = (TextView) itemView.findViewById(R.id.post_title);
                tvTitle.setText(post.post.title);

                ImageView img1 = (ImageView) itemView.findViewById(R.id.post_img1);
                // Only the first image is loaded; rows get this holder only when getItemViewType
                // found at least one image.
                imageLoader.load(post.post.id, new View[]{img1}, post.post.images.get(0).getUrl(), Integer.valueOf(R.drawable.ic_default_img), null, Integer.valueOf(R.drawable.shape_mask_rect));

                TextView source = (TextView) itemView.findViewById(R.id.post_source);
                source.setText(post.board.name);

                TextView time = (TextView) itemView.findViewById(R.id.post_time);
                time.setText(AppHelper.relativeTimeFromPattern(post.post.time, "yyyyMMddHHmmss"));

            }
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two types getItemViewType returns, typeText and typePic.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if(results.get(position).post.images.size() > 0) {
                return typePic;
            } else {
                return typeText;
            }
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the post id.
            return results.get(position).post.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ItemHolder holder;
            // A recycled view is reused with its stored holder only when its type tag matches;
            // otherwise a new holder builds a new view and both tags are set on it.
            if(convertView == null || (int)convertView.getTag(R.id.tag_item_type) != type){
                switch(type){
                    case typePic: holder = new PicItemHolder(); break;
                    case typeText: holder = new TextItemHolder(); break;
                    default: holder = null; break;
                }
                convertView = holder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, holder);
                convertView.setTag(R.id.tag_item_type, type);
            } else {
                holder = (ItemHolder)convertView.getTag(R.id.tag_item_holder);
            }
            holder.bind(results.get(position), position);

            View divider = convertView.findViewById(R.id.divider);
            if(divider != null) {
                // The last row's divider is hidden and all others shown, like the suggestion list.
                if (position == results.size() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }
}
