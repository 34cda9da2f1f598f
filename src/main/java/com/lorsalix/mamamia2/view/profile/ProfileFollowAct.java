/*
 * Shows a paged list of users tied to one profile, either the users that profile follows, its
 * followers, or the users invited to a post, with a follow or unfollow button on each row.
 * onCreate takes the list type, the profile user and, for invites, the post from AppHelper temp
 * values, sets the title, attaches FollowAdapter and starts the first load through
 * refreshListener. Each FollowLoader sends one page request, collects the returned users in its
 * callback and posts onPostExecute to the handler, which rebuilds items under dataLock and picks
 * the empty, error or load-more state. Every ForumApi request id is kept in pendingRequests under
 * requestLock until its onFinish runs, and onDestroy cancels the ids that remain. Toggle progress
 * per user lives in buttonStates under a read-write lock, so a pending toggle is still shown when
 * its row is recycled and bound again.
 */
package com.lorsalix.mamamia2.view.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.lorsalix.mamamia2.forum.ForumApi.PostInfo;
import com.lorsalix.mamamia2.forum.ForumApi.UserInfo;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfileFollowAct extends BaseActivity {

    private ViewGroup contentView;

    private RefreshListView listView;
    /**
     * Number of users asked for per page; onPostExecute also compares each page's length with it
     * to decide whether more pages exist.
     */
    private final int pageSize = 30;
    /**
     * Ids of every ForumApi request still running: list pages, per-row state queries and follow
     * toggles. Ids are added and removed only through AppHelper's locked helpers with requestLock.
     */
    private TreeSet<Long> pendingRequests = new TreeSet<>();
    private ReentrantLock requestLock = new ReentrantLock();
    /**
     * Held while onPostExecute clears or appends to items.
     */
    private ReentrantLock dataLock = new ReentrantLock();

    /**
     * Selects both the title and which ForumApi call a FollowLoader makes.
     */
    private FollowType followType;
    private UserInfo profileUser;
    /**
     * Set only for INVITE lists; its post id goes into the invite request.
     */
    private PostInfo inviteInfo;
    /**
     * True when the signed-in user is the profile user; it picks the "my" or "her" title string.
     */
    private boolean isSelf;
    /**
     * The most recent page loader; a refresh or load-more cancels it before a new one starts.
     */
    private FollowLoader loader;
    /**
     * Rows backing the adapter, in list order; the index is the list position.
     */
    private ArrayList<FollowItem> items = new ArrayList<>();
    private BaseAdapter adapter;

    /**
     * Despite the EXTRA_ names, these keys are used with AppHelper temp values rather than intent
     * extras; the class-name prefix keeps them apart from other keys.
     */
    public static String EXTRA_USER_INFO = ProfileFollowAct.class.getName() + "USERINFO";
    public static String EXTRA_SRC_TYPE = ProfileFollowAct.class.getName() + "SRC_TYPE";
    public static String EXTRA_POST_INFO = ProfileFollowAct.class.getName() + "POSTINFO";

    private ImageLoader imageLoader = AppMain.getInstance().getImageLoader();
    /**
     * Toggle state per user id; a user with no entry counts as INVALID. Entries are never removed,
     * only set back to INVALID.
     */
    private TreeMap<Integer, ButtonState> buttonStates = new TreeMap<>();
    private ReentrantReadWriteLock buttonStateLock = new ReentrantReadWriteLock();

    /**
     * ATTENTION, FOLLOWER and INVITE each select a title and a ForumApi call; INVALID matches no
     * case, so it sets no title and sends no request.
     */
    public enum  FollowType {
        INVALID,
        ATTENTION,
        FOLLOWER,
        INVITE,
    }

    /**
     * ING marks a follow toggle whose request is still running, and INVALID marks a normal,
     * clickable button. setButtonState leaves the views unchanged for ED.
     */
    private enum ButtonState {
        INVALID,
        ING,
        ED,
    }

    /**
     * One list row. loaded turns true once the viewer's follow state for this user is known, and
     * followed holds that state.
     */
    private class FollowItem
    {
        UserInfo user;
        boolean loaded;
        boolean followed;
    }

    public ProfileFollowAct() {
        super(ProfileFollowAct.class.getName());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_follow_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.getThemedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.Back");
                finish();
            }
        });

        // Class.cast lets null through and throws ClassCastException for an object of another
        // type. profileUser is read a few lines down, so the caller must store it before starting
        // this activity.
        followType = FollowType.class.cast(AppHelper.removeTempValue(EXTRA_SRC_TYPE));
        profileUser = UserInfo.class.cast(AppHelper.removeTempValue(EXTRA_USER_INFO));
        if(followType == FollowType.INVITE){
            inviteInfo = PostInfo.class.cast(AppHelper.removeTempValue(EXTRA_POST_INFO));
        }
        contentView = (ViewGroup)findViewById(R.id.content);
        listView = (RefreshListView)findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Pull-to-refresh and load-more stay off until a load returns rows; onPostExecute turns
        // them on.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);

        // Compares the signed-in user's id with the profile's id.
        isSelf = AppHelper.getUserId() == profileUser.userId;

        TextView title = (TextView)findViewById(R.id.title);
        switch (followType) {
            case ATTENTION: {
                title.setText(isSelf ? R.string.my_attention_user : R.string.she_attention_user);
                break;
            }
            case FOLLOWER: {
                title.setText(isSelf ? R.string.my_follower : R.string.she_follower);
                break;
            }
            // The invite title is the same whether or not the profile belongs to the viewer.
            case INVITE:{
                title.setText(R.string.invite_users);
            }
        }

        adapter = new FollowAdapter();
        listView.setAdapter(adapter);

        // The first page is requested at once from offset 0, with the full-screen loading state
        // because items is still empty.
        refreshListener.onRefresh();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels every id still pending, including page loads, state queries and toggles. The id
        // set is read through AppHelper's snapshot helper under requestLock.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(requestLock, pendingRequests));
    }

    /**
     * onRefresh reloads from offset 0, and onPostExecute then replaces items. onLoadMore asks from
     * items.size(), so the next page starts after the last row shown. For example, with 30 rows
     * the next request uses offset 30.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            // Cancels the previous loader's request and removes its id, so only the newest page
            // request is tracked.
            if (loader != null) {
                loader.onCancel();
            }

            loader = new FollowLoader();
            loader.execute(0);
        }

        @Override
        public void onLoadMore() {
            if (loader != null) {
                loader.onCancel();
            }

            loader = new FollowLoader();
            loader.execute(items.size());
        }
    };

    /**
     * Loads one page. doInBackground sends the request, and the callback fills results and
     * hasResult. onPostExecute then runs on the handler and merges the page into items.
     */
    private class FollowLoader extends AsyncLoadTask<Object> {
        int offset;
        boolean hasResult = false;
        /**
         * -2 means no request id has been stored yet; onCancel checks it before it cancels
         * anything.
         */
        long requestId = -2;
        /**
         * Evaluated when the loader is constructed, before its page arrives. With no rows it uses
         * the full-screen loading state and progress; with rows the list stays visible during
         * refresh or load-more.
         */
        boolean hadItems = items.size() != 0;
        ArrayList<UserInfo> results = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            //
            // 尚无数据时隐藏所有内容并显示加载进度条；已有数据时（如上拉加载更多）不做显示上的变化
            //
            if( !hadItems )
            {
                ThemeUtils.showState(handler, ThemeUtils.ViewState.LOADING, contentView, null);
                ThemeUtils.showProgress(handler, anchorView);
            }
        }

        @Override
        protected void onCancel()
        {
            // Cancels only after a request id exists. Resetting it to -2 makes a second onCancel
            // do nothing.
            if( requestId != -2 )
            {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, requestLock, pendingRequests);
                requestId = -2;
            }

            // Progress was shown only when there were no rows, so it is hidden only in that case.
            if( !hadItems )
                ThemeUtils.hideProgress(handler, anchorView);
        }

        @Override
        protected void onPostExecute()
        {
            if( !hadItems )
                ThemeUtils.hideProgress(handler, anchorView);


            // Content replaces the loading state only when a first page brought rows; otherwise
            // the empty or error state below is shown.
            if( !hadItems && results.size() > 0 )
            {
                ThemeUtils.showContent(handler, contentView);
            }

            // Both are stopped, whichever gesture started the load.
            listView.stopRefresh();
            listView.stopLoadMore();

            //
            // 处理结果
            //
            if( hasResult )
            {
                try
                {
                    dataLock.lock();
                    // Offset 0 is a refresh, so the page replaces the rows; any other offset
                    // appends.
                    if( offset == 0 )
                        items.clear();
                    // needsCheck stays 0 only when the signed-in user views their own attention list.
                    // Every row there is already followed by the viewer, so rows start loaded and
                    // followed and need no per-row state query. In any other list, loaded=false
                    // makes bindItem ask the server for each user's follow state.
                    int needsCheck = 0;
                    if(AppHelper.getUserId() != profileUser.userId
                            || followType != FollowType.ATTENTION ) {
                        needsCheck = 1;
                    }

                    for (UserInfo user : results) {
                        FollowItem item = new FollowItem();
                        item.user = user;
                        item.loaded = needsCheck == 0 ? true : false;
                        item.followed = needsCheck == 0 ? true : false;
                        items.add(item);
                    }
                }finally {
                    dataLock.unlock();
                }
                // Runs on the handler, since onPostExecute is posted there from the callback.
                adapter.notifyDataSetChanged();
            }

            // Reached on an empty first page, or on a failure while no rows are shown.
            if(items.size() == 0){
                listView.setRefreshEnable(false);
                // hasResult separates a list that is really empty (EMPTY) from a failed request
                // (ERROR).
                ThemeUtils.ViewState viewState = ThemeUtils.ViewState.ERROR;
                if( hasResult )
                    viewState = ThemeUtils.ViewState.EMPTY;
                else
                    viewState = ThemeUtils.ViewState.ERROR;
                // INVITE lists keep 0 here, so showState gets no list-specific tip for them.
                int emptyContent = 0;
                if(hasResult ) {
                    if( followType == FollowType.ATTENTION)
                        emptyContent = R.string.profile_widget_emptyTips4Attention;
                    else if( followType == FollowType.FOLLOWER )
                        emptyContent = R.string.profile_widget_emptyTips4Follower;
                    ThemeUtils.showState(handler, viewState, contentView, emptyContent, null);
                }
                else{
                    // The error view gets a retry click that runs a full refresh from offset 0.
                    ThemeUtils.showState(handler,viewState, contentView, new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.ErrorRefresh");
                            refreshListener.onRefresh();
                        }
                    });
                }

            }
            else
            {
                // With rows present, pull-to-refresh is allowed again.
                listView.setRefreshEnable(true);
                // A page shorter than pageSize means the server has nothing after it. For example,
                // 30 rows then a page of 12 shows "no more" and turns load-more off. An exact
                // multiple of 30 needs one more request that comes back short. A failed load
                // leaves load-more as it was.
                if( hasResult && results.size() < pageSize )
                {
                    listView.showNoMore();
                    listView.setLoadMoreEnable(false);
                }
                else if( hasResult )
                {
                    listView.setLoadMoreEnable(true);
                }
            }
        }

        @Override
        protected void doInBackground(Object ... params){
            // A loader cancelled before it runs sends nothing and posts no onPostExecute, so the
            // list state is left as it was.
            if( isCancelled() )
                return;
            // Set from execute: 0 for a refresh, or items.size() for load-more.
            offset = (Integer)params[0];
            try{
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                    @Override
                        public boolean onResponse(HttpClient.ApiItem[] apiItems, int index, Response.ApiRecord apiRecord, ForumApi.Result result, boolean fromCache) {
                        // A response that arrives after cancellation adds nothing to results.
                        if( isCancelled() )
                            return false;
                        // All four checks must pass. Otherwise hasResult stays false, and
                        // onPostExecute shows the error state if no rows exist, or leaves
                        // load-more unchanged if they do.
                        if(apiRecord != null && result != null && ForumApi.isSuccess(apiRecord) && ForumApi.isHandledCode(result.code)) {
                            hasResult = true;
                            // result.data is cast unchecked to a list of UserInfo and appended, so
                            // every accepted response adds to the same page.
                            results.addAll((ArrayList<UserInfo>) result.data);
                        }
                        return false;
                    }

                    @Override
                        public void onFinish(HttpClient.ApiItem[] apiItems) {
                        super.onFinish(apiItems);
                        // Removes the page id from pendingRequests once the request ends, whether
                        // it succeeded or not.
                        AppHelper.removeLockedId(requestId, requestLock, pendingRequests);
                        //
                        // 更新数据
                        //
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs onPostExecute on the handler rather than on the callback's
                                // thread.
                                onPostExecute();
                            }
                        });
                    }
                };
                if(followType == FollowType.ATTENTION) {
                    // ATTENTION, FOLLOWER and INVITE each call their own endpoint with the same
                    // offset and pageSize.
                    requestId = ForumApi.getAttentionUsers(profileUser.userId, new int[]{3}, offset, pageSize, callback);
                }
                else if(followType == FollowType.FOLLOWER) {
                    requestId = ForumApi.getFollowers(profileUser.userId, new int[]{5}, offset, pageSize, callback);
                }
                else if(followType == FollowType.INVITE){
                    // inviteInfo must have been stored for INVITE lists, since its post id is read
                    // here.
                    requestId = ForumApi.getPostInviteUsers(profileUser.userId, inviteInfo.post.id,new int[]{2}, offset, pageSize, callback);
                }

                // The id is registered after the call returns, so onDestroy or a later onCancel
                // can cancel it.
                AppHelper.addLockedId(requestId, requestLock, pendingRequests);
            }
            catch (Exception ex)
            {
                // If sending throws, onPostExecute is still posted so the progress is cleared and,
                // with no rows, the error state with retry is shown.
                AppHelper.handleException(ex);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
                return;
            }

        }
    }




    /**
     * Builds rows straight from items; each row gets an avatar, a name and a follow button bound
     * by bindItem.
     */
    private class FollowAdapter extends BaseAdapter {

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
            // The row id is the user's id, so rows are identified by user rather than by position.
            FollowItem item = ProfileFollowAct.this.items.get(position);
            return item.user.userId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given; otherwise every view below is reset
            // for this item.
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cmn_item_button_icon, parent, false);
            }

            final FollowItem item=ProfileFollowAct.this.items.get(position);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.item_icon);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The avatar is forced to 30dp square on every bind, including recycled views.
            layoutParams.width = ThemeUtils.dpToPx(ProfileFollowAct.this.context,30.0f);
            layoutParams.height = ThemeUtils.dpToPx(ProfileFollowAct.this.context,30.0f);
            imageView.setLayoutParams(layoutParams);
            // A remote avatar is loaded only when the user has an icon with a URL; otherwise the
            // default icon is tinted with the theme color.
            if( item.user.icon != null && item.user.icon.getUrl() != null )
            {
                ProfileFollowAct.this.imageLoader.load(item.user.userId, new View[]{imageView}, item.user.icon.getUrl(),
                        R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
            }
            else{
                imageView.setImageResource(R.drawable.vec_default_user);
                // The drawable is wrapped so that DrawableCompat tinting works on older platform
                // versions.
                Drawable headIcon = DrawableCompat.wrap(imageView.getDrawable());
                DrawableCompat.setTint(headIcon,ThemeUtils.getThemeColor(ProfileFollowAct.this.context, R.attr.cr_icon_normal));
                imageView.setImageDrawable(headIcon);
            }
            TextView name=(TextView)convertView.findViewById(R.id.item_name);
            // A null name shows as empty text rather than leaving the recycled row's old name.
            name.setText(item.user.name == null ? "" : item.user.name);

            bindItem(convertView,item);
            convertView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.ProfileOther");

                    Intent i = new Intent(ProfileFollowAct.this, ProfileOtherAct.class);
                    // The user is handed to ProfileOtherAct through the AppHelper temp value store
                    // under its key.
                    AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, item.user);
                    startActivityForResult(i, 0);
                }
            });

            return convertView;
        }

        /**
         * Binds the follow button of one row. It hides the button for the viewer's own row and
         * sets the label from item.followed. If the state is unknown it queries it, then restores
         * the spinner or button from buttonStates and attaches the toggle click.
         */
        protected void bindItem(View convertView,final FollowItem item)
        {
            final TextView btn = (TextView)convertView.findViewById(R.id.item_btn);
            final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
            ThemeUtils.applyTextStyle(btn, true, true, true);

            // The signed-in user cannot follow themselves, so their own row shows neither button
            // nor progress.
            if( AppHelper.getUserId() == item.user.userId ) {
                btn.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            else{
                btn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                //
                // 一开始无论转什么状态都默认不是加载状态
                //
                btn.setTag(item.user.userId);
                // The label comes from this row's own item first, so a recycled row never keeps
                // the previous user's label while the state query runs.
                int cancelLabel = 0;
                //被关注者中，且是关注我的人中，取关他显示已互相关注
                if( followType == FollowType.FOLLOWER )
                {
                    // Same label choice as the toggle click and the state-query callback below.
                    cancelLabel = R.string.already_each_attention;
                }
                else
                {
                    cancelLabel = R.string.cancel_attention;
                }
                btn.setText(item.followed ? cancelLabel : R.string.attention);
                // Follow state is fetched at most once per item and only when signed in.
                if (!item.loaded && AppHelper.isLoggedIn()) {
                    try
                    {
                        // Holds the id in a final holder so that onFinish, an inner-class method,
                        // can read an id that is assigned only after getUserAttentionState
                        // returns.
                        final AtomicLong   requestId = new AtomicLong();
                        ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                            // Captures the user id this row showed when the request was sent. The
                            // UI task compares it with the button's current tag and skips the
                            // label when the recycled row now shows another user.
                            int tag = (Integer)btn.getTag();

                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] apiItems, int index, Response.ApiRecord apiRecord, ForumApi.Result result, boolean fromCache) {
                                // A failed query only logs; item.loaded stays false, so the next
                                // bind of this row asks again.
                                if (apiRecord == null || result == null || !ForumApi.isSuccess(apiRecord) || !ForumApi.isHandledCode(result.code)) {
                                    Log.i("Mamamia2", getString(R.string.network_error));
                                    return false;
                                }

                                // loaded is set before the compare, so later binds skip the query
                                // even when the state did not change.
                                item.loaded = true;
                                // The label is redrawn only when the server state differs from the
                                // current one, for example false to true when the viewer already
                                // follows this user.
                                if (item.followed != (Boolean)result.data) {
                                    item.followed = (Boolean)result.data;
                                    ProfileFollowAct.this.postUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (tag == (Integer)btn.getTag()) {//当前事件tag为当前事件
                                                int cancelLabel = 0;
                                                //被关注者中，且是关注我的人中，取关他显示已互相关注
                                                if (followType == FollowType.FOLLOWER) {
                                                    cancelLabel = R.string.already_each_attention;
                                                } else {
                                                    cancelLabel = R.string.cancel_attention;
                                                }
                                                btn.setText(item.followed ? cancelLabel : R.string.attention);
                                            }
                                        }
                                    });
                                }
                                return true;
                            }
                            @Override
                            public void onFinish(HttpClient.ApiItem[] apiItems) {
                                super.onFinish(apiItems);
                                AppHelper.removeLockedId(requestId.get(), requestLock, pendingRequests);
                            }
                        };

                        requestId.set(ForumApi.getUserAttentionState(item.user.userId, callback));
                        AppHelper.addLockedId(requestId.get(), requestLock, pendingRequests);
                    }
                    catch (Exception e ) {
                        e.printStackTrace();
                    }
                }

                // A row rebound while its toggle request runs shows the spinner again; otherwise
                // the button is shown and enabled.
                setButtonState(getButtonState(item.user.userId), progressBar, btn);

                //
                // 点击关注事件
                //
                btn.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Without sign-in the click opens sign-in with request code 101 and sends
                        // no toggle.
                        if( !AppHelper.isLoggedIn() )
                        {
                            AppHelper.startSignInForResult(ProfileFollowAct.this, 101);
                            return;
                        }

                        // Label to show after a successful toggle. An unfollow shows the follow
                        // label; a follow shows the unfollow label, or the mutual-follow label in
                        // a followers list.
                        int toggledLabel = R.string.attention;
                        if( !item.followed ) {
                            toggledLabel = R.string.cancel_attention;
                            //被关注者中，且是关注我的人中，取关他显示已互相关注
                            if( followType == FollowType.FOLLOWER )
                            {
                                toggledLabel = R.string.already_each_attention;
                            }
                        }

                        // Copied into a final local so the UI task inside the callback can use it.
                        final   int     finalToggledLabel = toggledLabel;
                        // Hides the button and shows the spinner while the toggle request runs, so
                        // a second click cannot be sent. The state is kept for a rebound row too.
                        putButtonState(item.user.userId, ButtonState.ING);
                        setButtonState(ButtonState.ING, progressBar, btn);
                        try
                        {
                            final AtomicLong requestId = new AtomicLong();
                            ForumApi.RequestCallback   callback = new ForumApi.RequestCallback() {
                                // The user id the row showed when clicked, compared later so that
                                // a recycled row does not get this user's label.
                                int tag = (Integer)btn.getTag();

                                @Override
                                public boolean onResponse(HttpClient.ApiItem[] apiItems, int index, Response.ApiRecord apiRecord, ForumApi.Result result, boolean fromCache) {
                                    if (apiRecord == null || result == null || !ForumApi.isSuccess(apiRecord) || !ForumApi.isHandledCode(result.code)) {
                                        Log.i("Mamamia2", getString(R.string.network_error));
                                        // The row gets its button back, so the toggle can be sent again.
                                        putButtonState(item.user.userId, ButtonState.INVALID);
                                        AppHelper.showMessage(R.string.network_error);
                                        ProfileFollowAct.this.postUiTask(new AppConfig.UiTask() {
                                            @Override
                                            public void run() {
                                                setButtonState(getButtonState((Integer)btn.getTag()), progressBar, btn);
                                            }
                                        });
                                        return false;
                                    }
                                    // Local state flips only after the server confirms, so a
                                    // failed request leaves followed as it was.
                                    item.followed = !item.followed;
                                    putButtonState(item.user.userId, ButtonState.INVALID);
                                    //针对自己关注人的或是取关人进行个数累加，取关我的人关注或是取关
                                    if( item.followed ) {
                                        // Keeps the viewer's stored attention count in step: +1
                                        // for a follow and -1 for an unfollow.
                                        AppHelper.setAttentionCount(AppHelper.getAttentionCount() + 1);
                                    }
                                    else {
                                        AppHelper.setAttentionCount(AppHelper.getAttentionCount() - 1);
                                    }

                                    ProfileFollowAct.this.postUiTask(new AppConfig.UiTask() {
                                        @Override
                                        public void run() {
                                            if (tag == (Integer)btn.getTag()) {//当前事件tag为当前事件
                                                btn.setText(finalToggledLabel);
                                            }
                                            // Shows the state of the user the row shows now: a
                                            // recycled row may show another user's pending toggle.
                                            setButtonState(getButtonState((Integer)btn.getTag()), progressBar, btn);
                                        }
                                    });
                                    return true;
                                }

                                @Override
                                public void onFinish(HttpClient.ApiItem[] apiItems) {
                                    super.onFinish(apiItems);
                                    AppHelper.removeLockedId(requestId.get(), requestLock, pendingRequests);
                                }
                            };
                            long tmpId;
                            // The current state picks the request: not followed sends a follow,
                            // followed sends an unfollow.
                            if (!item.followed) {
                                tmpId = ForumApi.attentionUser(item.user.userId, callback);
                                Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.Attention");
                            }
                            else {
                                tmpId = ForumApi.unattentionUser(item.user.userId, callback);
                                Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.UnAttention");
                            }

                            // Set before registration so that onFinish removes the same id that
                            // was added.
                            requestId.set(tmpId);
                            AppHelper.addLockedId(requestId.get(), requestLock, pendingRequests);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * Switches a row between the spinner, with the button hidden and disabled, and the normal
         * button. It does this only for ING and INVALID; any other state leaves both views as they
         * are.
         */
        protected void setButtonState(ButtonState state,ProgressBar progressBar,TextView btn)
        {
            switch (state)
            {
                case ING:
                    progressBar.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.GONE);
                    btn.setEnabled(false);
                    break;

                case INVALID:
                    progressBar.setVisibility(View.GONE);
                    btn.setVisibility(View.VISIBLE);
                    btn.setEnabled(true);
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Reads under the read lock. containsKey and get run under the same lock, so no write can slip
     * between them. Users with no entry count as INVALID.
     */
    private  ButtonState getButtonState(int userId)
    {
        try
        {
            buttonStateLock.readLock().lock();
            if (buttonStates.containsKey(userId))
                return buttonStates.get(userId);
        }
        finally
        {
            buttonStateLock.readLock().unlock();
        }

        return ButtonState.INVALID;
    }

    /**
     * Written under the write lock.
     */
    private  void putButtonState(int userId, ButtonState state)
    {
        try
        {
            buttonStateLock.writeLock().lock();
            // Success and failure both put INVALID back rather than removing the entry, so the map
            // keeps one entry for every user toggled while this screen is open.
            buttonStates.put(userId, state);
        }
        finally
        {
            buttonStateLock.writeLock().unlock();
        }
    }
}
