/*
 * Shows a paged list of one user's posts from one source (published, collected, followed, or any
 * other source type) and lets the signed-in user remove their own entries from every source except
 * published. The refresh listener starts a LoadPostsTask that asks ForumApi for ten posts from an
 * offset. The request callback gathers the results and posts onPostExecute through the handler,
 * which merges them into the shared posts list and picks the loading, error, empty or content
 * state. PostAdapter reads that same list and chooses a text or image row by whether a post has
 * images. Every fetch or delete request id is kept in loadingIds under idLock so onDestroy can
 * cancel what is still running.
 */
package com.lorsalix.mamamia2.view.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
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
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.board.BaseListFragment;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The public fields are read by the load and bind code, so they must be set before reload or
 * onCreateView runs.
 */
public class ProfilePostFragment extends BaseListFragment {

    /**
     * forumId and typeMask are passed unchanged to every fetch call.
     */
    public int forumId;
    public int typeMask;
    /**
     * The profile owner: userId is compared with AppHelper.getUserId() to choose own-profile or
     * other-profile tips and to show the delete button, and for PUBLISH this object is stamped
     * onto every loaded post.
     */
    public ForumApi.UserInfo user;
    /**
     * When true at view creation, onCreateView calls reload once and clears the flag.
     */
    public boolean needRefresh = false;
    public boolean loaded = false;
    /**
     * Selects which ForumApi fetch or delete call is made, which empty tip is shown and whether
     * row headers appear.
     */
    public ProfilePostAct.SourceType postType;

    private PostAdapter adapter;
    private RefreshListView listView;
    private RefreshListView.RefreshListener refreshListener;
    /**
     * The current load; starting a new one cancels the previous task's request first, so an older
     * page cannot merge into the list after a newer request.
     */
    private LoadPostsTask loadTask;
    private View rootView;
    /**
     * Ids of every fetch and delete request still in flight. They are added and removed only
     * through the AppHelper helpers with idLock, because request callbacks finish off the UI
     * thread.
     */
    private TreeSet<Long> loadingIds = new TreeSet<>();
    private ReentrantLock idLock = new ReentrantLock();
    private ReentrantLock listLock = new ReentrantLock();
    /**
     * The adapter is given this same list object, so changes made here show in the list once
     * notifyDataSetChanged is called.
     */
    private ArrayList<ForumApi.PostInfo> posts = new ArrayList<>();
    private ViewGroup contentContainer;
    private ImageLoader imageLoader = AppMain.getInstance().getImageLoader();
    /**
     * Makes reload start a refresh only the first time it is called.
     */
    private boolean firstLoad = true;

    /**
     * Refresh always requests offset 0; load more requests from the current post count. For
     * example, with 20 posts loaded the next page starts at offset 20.
     */
    public ProfilePostFragment(){
        super();
        refreshListener = new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                if(loadTask!=null){
                    // onCancel cancels the old network request and drops its id from loadingIds.
                    loadTask.onCancel();
                }
                loadTask = new LoadPostsTask();
                loadTask.execute(0);
            }

            @Override
            public void onLoadMore() {
                if(loadTask!=null){
                    loadTask.onCancel();
                }
                loadTask = new LoadPostsTask();
                // The current post count is passed as the offset argument. It is 0 only when the
                // list is empty, and onPostExecute treats 0 as a full replace.
                loadTask.execute(posts.size());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so coming back to the fragment reuses
        // the existing list, adapter and rows instead of loading again.
        if(rootView!=null){
            return rootView;
        }
        rootView = inflater.inflate(R.layout.profile_post_frag, container, false);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.content);

        adapter = new PostAdapter(posts, postType);
        listView = (RefreshListView) rootView.findViewById(R.id.list_view);
        // Both gestures start off; onPostExecute turns them on once the list holds at least one
        // post.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        if(needRefresh){
            reload();
            needRefresh = false;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ids are copied under idLock, so cancelling works on a snapshot while finishing
        // callbacks may still be removing ids.
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(idLock, loadingIds));
    }

    /**
     * One page load. doInBackground only starts the request; onPostExecute is run later through
     * the handler when the callback finishes, or straight away if starting the request throws.
     */
    private class LoadPostsTask extends AsyncLoadTask<Object> {
        int offset;
        boolean hasNewData = false;
        /**
         * Captured when the task is created: with an empty list the full-screen loading state is
         * used, otherwise the list's own refresh or load-more indicator shows progress.
         */
        boolean hadData = posts.size()!=0;
        /**
         * -2 marks that no request id is registered yet; onCancel cancels only when it has been
         * replaced by a real id.
         */
        long requestId = -2;
        /**
         * Filled by the request callback and merged into posts only in onPostExecute.
         */
        ArrayList loadedPosts = new ArrayList();

        @Override
        protected void onPreExecute() {
            if(!hadData) {
                ThemeUtils.showState(handler, ThemeUtils.State.LOADING, contentContainer, null);
                ThemeUtils.showLoading(handler, getLoadingAnchor());
            }
        }

        @Override
        protected void onCancel() {
            if(requestId!=-2) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, idLock, loadingIds);
                requestId = -2;
            }
            // Matches onPreExecute, which showed the loading indicator only for an empty list.
            if(!hadData)
                ThemeUtils.hideLoading(handler, getLoadingAnchor());
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute() {
            if(!hadData) {
                ThemeUtils.hideLoading(handler, getLoadingAnchor());
            }
            // Content is revealed only for a first load that returned rows; every other empty
            // outcome is handled by the state block below.
            if(!hadData&&loadedPosts.size()>0) {
                ThemeUtils.showContent(handler, contentContainer);
            }

            // Both indicators are stopped whichever gesture started this load.
            listView.stopRefreshing();
            listView.stopLoadingMore();

            // offset 0 is a refresh and replaces the list. Any other value appends. listLock guards
            // the shared list while it is rebuilt.
            if(hasNewData){
                try{
                    listLock.lock();
                    if(offset==0) {
                        posts.clear();
                    }
                    // Each loaded post is given the profile's user object, which the PUBLISH rows
                    // then carry.
                    if(postType == ProfilePostAct.SourceType.PUBLISH) {
                        for(ForumApi.PostInfo info : (ArrayList<ForumApi.PostInfo>)loadedPosts){
                            info.user = user;
                        }
                    }
                    posts.addAll(loadedPosts);
                }finally {
                    listLock.unlock();
                }
                adapter.notifyDataSetChanged();
            }
            // An empty list after the merge has two causes: the fetch failed (hasNewData false)
            // and an error state with a retry is shown, or it succeeded with no posts and a
            // source-specific empty tip is shown.
            if(posts.size()==0){
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);
                if(!hasNewData) {
                    ThemeUtils.showState(handler, ThemeUtils.State.ERROR, contentContainer,
                                         new AppHelper.ThrottledViewClickListener() {
                                             @Override
                                             public void onThrottledClick(View v) {
                                                 Analytics.getInstance().trackEvent("UI.Click.ProfilePostFrag.ErrorRefresh");
                                                 refreshListener.onRefresh();
                                             }
                                         });
                }else {
                    int resId;
                    // Decides between the tips for the viewer's own profile and those for someone
                    // else's.
                    boolean self = (user.userId ==AppHelper.getUserId());
                    if(postType == ProfilePostAct.SourceType.COLLECT){
                        resId = self? R.string.profile_widget_emptyTips4Collect: R.string.profile_widget_emptyTips4OtherCollect;
                    }else if(postType == ProfilePostAct.SourceType.PUBLISH){
                        resId = self? R.string.profile_widget_emptyTips4Publish: R.string.profile_widget_emptyTips4OtherPublish;
                    }else if(postType == ProfilePostAct.SourceType.ATTENTION){
                        resId = self? R.string.profile_widget_emptyTips4AttentionPost: R.string.profile_widget_emptyTips4OtherAttentionPost;
                    }else {
                        resId = self? R.string.profile_widget_emptyTips4Reply: R.string.profile_widget_emptyTips4OtherReply;
                    }
                    ThemeUtils.showState(handler, ThemeUtils.State.EMPTY, contentContainer, resId, null);
                }
            }else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                // 10 is the page size sent with every fetch. A shorter page, for example 7 items,
                // means there is nothing further to load. A failed load does not.
                if(hasNewData && loadedPosts.size()<10) {
                    listView.setNoMoreData();
                }
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            // A task cancelled before it runs starts no request and never calls onPostExecute.
            if(isCancelled()){
                return;
            }
            // The offset comes from execute(...) as an Integer: 0 for refresh, the post count for
            // load more.
            offset = (Integer)params[0];
            try{
                ForumApi.RequestCallback requestCallback = new ForumApi.RequestCallback(){
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] apiItems, int index,
                                              Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {
                        if(isCancelled()){
                            return false;
                        }
                        // A response counts only when the record is present and successful and the
                        // result code is handled; anything else leaves hasNewData false, which
                        // onPostExecute reads as a failure.
                        if(record!=null && result!=null && ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {
                            hasNewData = true;
                            loadedPosts.addAll((ArrayList) result.data);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] apiItems) {
                        super.onFinish(apiItems);
                        AppHelper.removeLockedId(requestId, idLock, loadingIds);
                        // onFinish runs after the request ends, and the merge touches views and
                        // the shared list, so it is posted to the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                switch (postType){
                    case PUBLISH:
                        // The page size 10 sent here must match the size check in onPostExecute
                        // that decides whether more data exists.
                        requestId = ForumApi.fetchPublishPosts(user.userId, forumId, new int[]{1}, offset, 10, typeMask,
                                                    requestCallback);
                        break;
                    case COLLECT:
                        requestId = ForumApi.fetchCollectPosts(user.userId, forumId, new int[]{5}, offset, 10, typeMask,
                                                    requestCallback);
                        break;
                    case ATTENTION:
                        requestId = ForumApi.fetchAttentionPosts(user.userId, forumId, new int[]{9}, offset, 10, typeMask,
                                                        requestCallback);
                        break;
                }
                // Registered so onCancel and onDestroy can cancel the request while it runs.
                AppHelper.addLockedId(requestId, idLock, loadingIds);
            }catch (Exception e){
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
     * Per-post delete progress: getState returns INVALID for a post with no entry, and DELETING is
     * set when a delete request starts.
     */
    private enum ItemState{
        INVALID,
        DELETING,
        DELETED
    }

    /**
     * Adapter over the fragment's posts list with two row layouts and a holder kept as a tag on
     * each row view.
     */
    private class PostAdapter extends BaseAdapter{
        private final int TYPE_TEXT = 0;
        private final int TYPE_IMAGE= 1;
        private final int TYPE_HEADER= 2;
        private ArrayList<ForumApi.PostInfo> posts;
        /**
         * Copied at construction; bindPost uses this copy for header visibility and the fragment's
         * field for the time and delete-button rules.
         */
        private ProfilePostAct.SourceType postType;

        /**
         * Each row view owns one holder; createView inflates the layout once and bindPost fills it
         * for whichever post the recycled view now shows.
         */
        private abstract class PostViewHolder {
            protected View itemView;

            /**
             * Every listener is set again here because views are recycled and an old listener
             * would act on the post that was shown before.
             */
            public void bindPost(final ForumApi.PostInfo info, int position) {
                ViewGroup layoutHeader = (ViewGroup) itemView.findViewById(R.id.post_layout_header);
                // Headers are hidden for PUBLISH rows, since every post there belongs to the
                // profile owner.
                if(postType == ProfilePostAct.SourceType.PUBLISH) {
                    layoutHeader.setVisibility(View.GONE);
                } else {
                    layoutHeader.setVisibility(View.VISIBLE);
                    layoutHeader.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().trackEvent("UI.Click.ProfilePostFrag.ProfileOther");
                            Intent intent = new Intent(context, ProfileOtherAct.class);
                            // The user object is handed to ProfileOtherAct through AppHelper's
                            // temporary value store instead of the intent.
                            AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, info.user);
                            startActivityForResult(intent, 0);
                        }
                    });
                    ImageView photo = (ImageView) itemView.findViewById(R.id.post_photo);
                    // Loads the author's avatar under the post id, with a default user icon and a
                    // circular mask.
                    imageLoader.load(info.post.id, new View[]{photo}, info.user.icon.getUrl(), R.drawable.vec_default_user,
                                     null, R.drawable.shape_mask_circle);
                    // A null name is shown as an empty string.
                    String username = info.user.name==null? "" : info.user.name;
                    TextView userName =(TextView) itemView.findViewById(R.id.post_username);
                    userName.setText(username);
                }

                TextView title = (TextView) itemView.findViewById(R.id.post_title);
                title.setText( info.post.title);

                TextView commentText = (TextView) itemView.findViewById(R.id.post_comment);
                commentText.setText(String.valueOf(info.replyCount));
                // Index 0 is the left compound drawable; it is wrapped so the theme tint can be
                // applied, and bounds are set because setCompoundDrawables uses them as given.
                Drawable commentIcon = DrawableCompat.wrap(commentText.getCompoundDrawables()[0]);
                DrawableCompat.setTint(commentIcon, ThemeUtils.getThemeColor(context, R.attr.cr_icon_normal));
                commentIcon.setBounds(0, 0, commentIcon.getMinimumWidth(), commentIcon.getMinimumHeight());
                commentText.setCompoundDrawables(commentIcon, null, null, null);

                TextView likeText = (TextView) itemView.findViewById(R.id.post_like);
                likeText.setText(String.valueOf(info.supportCount));
                Drawable likeIcon = DrawableCompat.wrap(likeText.getCompoundDrawables()[0]);
                DrawableCompat.setTint(likeIcon, ThemeUtils.getThemeColor(context, R.attr.cr_icon_normal));
                likeIcon.setBounds(0, 0, likeIcon.getMinimumWidth(), likeIcon.getMinimumHeight());
                likeText.setCompoundDrawables(likeIcon, null, null, null);

                TextView time = (TextView)itemView.findViewById(R.id.post_time);
                // The post time is parsed with the yyyyMMddHHmmss pattern and shown relative to
                // now.
                time.setText(AppHelper.relativeTimeFromPattern(info.post.time, "yyyyMMddHHmmss"));
                // Collected and followed lists hide the time but keep its space with INVISIBLE.
                if(ProfilePostFragment.this.postType == ProfilePostAct.SourceType.COLLECT
                        || ProfilePostFragment.this.postType == ProfilePostAct.SourceType.ATTENTION){
                    time.setVisibility(View.INVISIBLE);
                }

                TextView deleteBtn = (TextView)itemView.findViewById(R.id.post_hide);
                ThemeUtils.styleButton(deleteBtn, true, false, true,
                        R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);

                // The delete button appears only on non-PUBLISH lists whose owner is the signed-in
                // user.
                if(ProfilePostFragment.this.postType==ProfilePostAct.SourceType.PUBLISH || user.userId !=AppHelper.getUserId()) {
                    deleteBtn.setVisibility(View.GONE);
                }else {
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(new AppHelper.ThrottledViewClickListener() {

                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().trackEvent("UI.Click.ProfilePostFrag.Delete");
                            // The state is set before the request starts, so if the row is rebound
                            // while the request runs it still shows the disabled deleting label.
                            setState(info.post.id, ItemState.DELETING);
                            deletePost(info);
                            ((TextView)v).setText(R.string.deleting);
                            v.setEnabled(false);
                        }
                    });
                    // Restores the button from the state map, since a recycled view may have shown
                    // another post's state.
                    if(getState(info.post.id) == ItemState.DELETING){
                        deleteBtn.setText(R.string.deleting);
                        deleteBtn.setEnabled(false);
                    }else {
                        deleteBtn.setText(R.string.delete);
                        deleteBtn.setEnabled(true);
                    }
                }

                itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().trackEvent("UI.Click.ProfilePostFrag.DetailPost");
                        // Opens the post detail with request code 100.
                        AppHelper.openDetailForResult(info, ProfilePostFragment.this, 100);
                    }
                });
            }

            public abstract View createView(View parentView, ViewGroup parent);
        }

        private class TextViewHolder extends PostViewHolder{

            @Override
            public View createView(View parentView, ViewGroup parent) {
                // Inflates only the first time for this holder; the parentView argument is not
                // used.
                if(itemView==null){
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    itemView = inflater.inflate(R.layout.profile_post_item_text, parent, false);
                }
                return itemView;
            }

            @Override
            public void bindPost(ForumApi.PostInfo info, int position) {
                super.bindPost(info, position);
            }
        }

        private class ImageViewHolder extends PostViewHolder {
            @Override
            public View createView(View parentView, ViewGroup parent) {
                if(itemView==null){
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    itemView = inflater.inflate(R.layout.profile_post_item_image, parent, false);
                }
                return itemView;
            }

            @Override
            public void bindPost(ForumApi.PostInfo info, int position) {
                super.bindPost(info, position);
                ImageView pic1 = (ImageView)itemView.findViewById(R.id.post_img1);
                // Only the first image is shown; getItemViewType routes a post here only when its
                // image list is non-empty, so index 0 exists.
                imageLoader.load(info.post.id, new View[]{pic1}, info.post.images.get(0).getUrl(),
                                 R.drawable.ic_default_img_big, null, R.drawable.shape_mask_rect);
            }
        }

        /**
         * Delete states keyed by post id, behind a read-write lock so reads in getState do not
         * block one another.
         */
        private TreeMap<Integer, ItemState> itemStates = new TreeMap<>();
        private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

        PostAdapter(ArrayList<ForumApi.PostInfo> posts, ProfilePostAct.SourceType postType){
            super();
            this.posts = posts;
            this.postType = postType;
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The post id serves as the stable row id.
            return posts.get(position).post.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            PostViewHolder holder;
            // A recycled view is reused only if its tagged type matches. For example, a text row
            // offered for an image post gets a new ImageViewHolder, whose itemView is null, so a
            // fresh image layout is inflated.
            if(convertView==null || (Integer)convertView.getTag(R.id.tag_item_type)!=type){
                switch (type){
                    case TYPE_TEXT:
                        holder = new TextViewHolder();
                        break;
                    case TYPE_IMAGE:
                        holder = new ImageViewHolder();
                        break;
                    default:
                        holder = null;
                }
                convertView = holder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, holder);
                convertView.setTag(R.id.tag_item_type, type);
            }else {
                holder = (PostViewHolder)convertView.getTag(R.id.tag_item_holder);
            }

            ForumApi.PostInfo post = posts.get(position);
            holder.bindPost(post, position);

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching TYPE_TEXT and TYPE_IMAGE, the only values getItemViewType
            // returns.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumApi.PostInfo post = posts.get(position);
            // Any post with at least one image uses the image layout; posts with none use the text
            // layout.
            return post.post.images.size()>0 ? TYPE_IMAGE: TYPE_TEXT;
        }

        private ItemState getState(int postId){
            try {
                stateLock.readLock().lock();
                if(itemStates.containsKey(postId)){
                    return itemStates.get(postId);
                }
                return ItemState.INVALID;
            }finally {
                stateLock.readLock().unlock();
            }
        }
        private void setState(int postId, ItemState state){
            try {
                stateLock.writeLock().lock();
                itemStates.put(postId, state);
            }finally {
                stateLock.writeLock().unlock();
            }
        }
        private void removeState(int postId){
            try {
                stateLock.writeLock().lock();
                itemStates.remove(postId);
            }finally {
                stateLock.writeLock().unlock();
            }
        }
        private void deletePost(final ForumApi.PostInfo info){
            try{
                // The holder is final so the callback can read the id that is stored after the
                // callback object has been created.
                final AtomicLong requestId = new AtomicLong();

                ForumApi.RequestCallback requestCallback = new ForumApi.RequestCallback(){
                    @Override
                    public boolean onResponse(HttpClient.ApiItem[] apiItems, int index, Response.ApiRecord record,
                                              ForumApi.Result result, boolean fromCache) {
                        // Success of the record is checked before result.code is read.
                        if(ForumApi.isSuccess(record)){
                            if(ForumApi.isHandledCode(result.code)) {
                                // The post is removed on the UI thread, where the adapter reads
                                // the list.
                                runOnUiThread(new AppConfig.UiTask() {
                                    @Override
                                    public void run() {
                                        removeState(info.post.id);
                                        posts.remove(info);
                                    }
                                });
                            }else {
                                AppHelper.showMessage(R.string.network_error);
                            }
                        }else {
                            AppHelper.showMessage(R.string.network_error);
                        }
                        // Returns true for failures as well, after showing the network error
                        // message.
                        return true;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] apiItems) {
                        super.onFinish(apiItems);
                        AppHelper.removeLockedId(requestId.get(), idLock, loadingIds);
                        // This runs after every finish, success or not. It refreshes rows (a post
                        // that was not removed gets its delete button back) and, if the last post
                        // was removed, swaps in the same empty tip onPostExecute would show.
                        runOnUiThread(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                removeState(info.post.id);
                                notifyDataSetChanged();
                                if(posts.size()==0){
                                    int resId;
                                    boolean self = (user.userId ==AppHelper.getUserId());
                                    ProfilePostAct.SourceType fragmentType = ProfilePostFragment.this.postType;
                                    if(fragmentType == ProfilePostAct.SourceType.COLLECT){
                                        resId = self? R.string.profile_widget_emptyTips4Collect: R.string.profile_widget_emptyTips4OtherCollect;
                                    }else if(fragmentType == ProfilePostAct.SourceType.PUBLISH){
                                        resId = self? R.string.profile_widget_emptyTips4Publish: R.string.profile_widget_emptyTips4OtherPublish;
                                    }else if(fragmentType == ProfilePostAct.SourceType.ATTENTION){
                                        resId = self? R.string.profile_widget_emptyTips4AttentionPost: R.string.profile_widget_emptyTips4OtherAttentionPost;
                                    }else {
                                        resId = self? R.string.profile_widget_emptyTips4Reply: R.string.profile_widget_emptyTips4OtherReply;
                                    }
                                    ThemeUtils.showState(handler, ThemeUtils.State.EMPTY, contentContainer, resId,
                                            null);
                                }
                            }
                        });
                    }
                };

                // Picks the removal call for the list's source. Any other source starts no
                // request, and requestId keeps its default of 0.
                switch (postType){
                    case PUBLISH:
                        requestId.set(ForumApi.deletePost(info.post.id, requestCallback));
                        break;
                    case COLLECT:
                        requestId.set(ForumApi.uncollectPost(info.post.id, requestCallback));
                        break;
                    case ATTENTION:
                        requestId.set(ForumApi.unattentionPost(info.post.id, requestCallback));
                        break;
                }
                // Registered so onDestroy can cancel the delete if the fragment goes away first.
                AppHelper.addLockedId(requestId.get(), idLock, loadingIds);
            }catch (Exception e){
                // A failure to start the request is only passed to AppHelper.handleException here.
                AppHelper.handleException(e);
            }
        }
    }

    /**
     * Only the first call starts a refresh; later calls do nothing. onCreateView calls it when
     * needRefresh is set.
     */
    @Override
    public void reload() {
        if(firstLoad) {
            firstLoad = false;
            refreshListener.onRefresh();
        }
    }
}
