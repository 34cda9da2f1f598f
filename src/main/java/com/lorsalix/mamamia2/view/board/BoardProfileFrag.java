/*
 * Shows the user's profile page as a pull-to-refresh list. The list has a header row with avatar,
 * name and follower and attention counts, then menu rows that open posts, drafts, feedback, update
 * check, settings and about screens. onCreateView builds a fixed list of ProfileItem rows once and
 * gives it to ItemAdapter, which picks a layout for each ItemType and binds click handlers.
 * onResume calls checkUserChanged, which either reuses the stored profile or runs loadProfile.
 * loadProfile fires up to three ForumApi requests whose callbacks update the shared user field
 * and, after all have finished, redraw the list on the UI thread. Ids of requests in flight are
 * kept in pendingIds under lock so that a user change can cancel them.
 */
package com.lorsalix.mamamia2.view.board;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.UpdateChecker;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.DraftStore;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.editor.EditorRichDraftAct;
import com.lorsalix.mamamia2.view.profile.ProfileFollowAct;
import com.lorsalix.mamamia2.view.profile.ProfileMeAct;
import com.lorsalix.mamamia2.view.profile.ProfilePostAct;
import com.lorsalix.mamamia2.view.setting.SettingAboutAct;
import com.lorsalix.mamamia2.view.setting.SettingAct;
import com.lorsalix.mamamia2.view.setting.SettingFeedbackAct;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class BoardProfileFrag extends BaseListFragment
{
    /**
     * Request kinds that tell a CountLoadCB which field a response fills. They are final ints with
     * constant initializers, so they can serve as case labels in the callback's switch.
     */
    private final int               kindAttention   = 1;
    private final int               kindFollower    = 2;
    private final int               kindUser        = 3;
    /**
     * Starting value of the pending-request counter in loadProfile, one for each kind above.
     */
    private final int               kindCount       = 3;
    private ImageLoader             imageLoader     = null;
    private ForumApi.UserInfo       user            = null;   // 这个从网络获取
    private View                    rootView        = null;
    private RefreshListView         listView        = null;
    private BaseAdapter             adapter         = null;
    /**
     * Task ids of ForumApi requests still running. Every add, remove and snapshot goes through
     * AppHelper with the lock below, because callbacks may touch this set off the UI thread.
     */
    private TreeSet<Long>           pendingIds      = new TreeSet<Long>();
    private ReentrantLock           lock            = new ReentrantLock();
    /**
     * Colors read from R.array.icon_color in onCreateView; menu icons are tinted by cycling
     * through them.
     */
    private TypedArray              iconColors      = null;

    /**
     * One row of the profile list: its ItemType, string and drawable resource ids, and whether the
     * row's divider is visible.
     */
    private static class ProfileItem
    {
        ItemType            type        = null;
        int                 iconRes     = -1;
        int                 textRes     = -1;
        boolean             showDivider = false;

        public ProfileItem( ItemType type, int textRes, int iconRes, boolean showDivider )
        {
            this.iconRes        = iconRes;
            this.textRes        = textRes;
            this.type           = type;
            this.showDivider    = showDivider;
        }
    };

    /**
     * Row kinds with the numbers ItemAdapter returns from getItemViewType. COUNT is not a row; its
     * value is the view type count.
     */
    enum ItemType
    {
        DIVIDER(1),
        LABEL(2),
        TEXT(3),
        NEXT(4),
        IMAGE(5),
        TITLE(6),
        COUNT(7);

        private int value = 1;

        ItemType( int v )
        {
            value = v;
        }

        /**
         * Maps a view type number back to its constant; any unknown number falls back to DIVIDER.
         */
        public static ItemType fromValue( int value )
        {
            switch ( value )
            {
            case 1:
                return DIVIDER;
            case 2:
                return LABEL;
            case 3:
                return TEXT;
            case 4:
                return NEXT;
            case 5:
                return IMAGE;
            case 6:
                return TITLE;
            case 7:
                return COUNT;
            default:
                return DIVIDER;
            }
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Rows shown by ItemAdapter, filled once in onCreateView and then only read by the adapter.
     */
    private ArrayList<ProfileItem>  items   = new ArrayList<>();

    public BoardProfileFrag()
    {
        super();
        // The shared image loader is taken from the application singleton when the fragment is
        // constructed, before any view exists.
        imageLoader = AppMain.getInstance().getImageLoader();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The root view is cached, so a second call returns it unchanged. Without this early
        // return the rows below would be appended to items again and the list would show every
        // entry twice.
        if ( rootView != null )
        {
            return rootView;
        }

        rootView = inflater.inflate( R.layout.board_profile_frag, container, false );

        iconColors = getActivity().getResources().obtainTypedArray( R.array.icon_color );

        // The -2 resource ids on DIVIDER and TITLE rows are never read, because getView reads
        // iconRes and textRes only for TEXT and NEXT rows. The showDivider flag of each NEXT row
        // controls the line under it, and the last row of each group passes false.
        items.add( new ProfileItem( ItemType.DIVIDER,   -2,    -2,   false ) );
        items.add( new ProfileItem( ItemType.TITLE,     -2,    -2,   false ) );
        items.add( new ProfileItem( ItemType.DIVIDER,   -2,    -2,   false ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.my_publish, R.drawable.vec_profile_publish, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.my_reply,   R.drawable.vec_profile_reply, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.my_attention_ask,   R.drawable.vec_profile_attention, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.my_collect, R.drawable.vec_profile_collect, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.draft_box, R.drawable.vec_profile_draft, false ) );
        items.add( new ProfileItem( ItemType.DIVIDER,   -2,     -2,     false ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.feedback, R.drawable.vec_profile_feedback, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.check_update, R.drawable.vec_profile_update, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.setting, R.drawable.vec_profile_setting, true ) );
        items.add( new ProfileItem( ItemType.NEXT,  R.string.about, R.drawable.vec_profile_about, false ) );
        items.add( new ProfileItem( ItemType.DIVIDER,   -2,     -2,     false ) );

        // The adapter, listener and load-more setting are set up only on the first inflate; later
        // calls return the cached view above.
        adapter = new ItemAdapter();

        listView            = (RefreshListView)rootView.findViewById( R.id.list_view );

        listView.setOnRefreshListener( refreshListener );
        listView.setAdapter( adapter );
        listView.setLoadMoreEnable( false );

        return rootView;
    }

    /**
     * Decides whether the profile must be fetched again. With no cached user it always refreshes.
     * Otherwise it compares the cached user with the stored profile by userId and name, so a
     * sign-out, a new sign-in or a rename triggers a reload.
     */
    private void checkUserChanged()
    {
        // 没有缓存的用户时总是重新加载
        boolean bChanged = true;
        if ( user != null )
        {
            ForumApi.UserInfo userInfo = AppHelper.loadUserProfile();

            if ( ( user == null && userInfo == null ) ||
                 ( user != null && userInfo != null &&
                   user.userId == userInfo.userId && TextUtils.equals( user.name, userInfo.name ) ) )
            {
                bChanged = false;
            }
        }

        // On a change, requests still running for the old user are cancelled from a locked
        // snapshot of pendingIds before a new load starts, so late responses for the old account
        // are not awaited.
        if ( bChanged )
        {
            ForumApi.cancelTasks( AppHelper.snapshotLockedIds( lock, pendingIds ) );
            refreshListener.onRefresh();
        }
        else
        {
            // Nothing changed: pull-to-refresh is switched off and the stored profile is redrawn
            // without any network call.
            listView.setRefreshEnable( false );
            user = AppHelper.loadUserProfile();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refresh is re-enabled on every resume; checkUserChanged may switch it off again right
        // after when the cached user is still current.
        listView.setRefreshEnable( true );

        checkUserChanged();
    }

    /**
     * Pull-to-refresh runs loadProfile. Load-more is disabled in onCreateView, so onLoadMore is
     * left empty.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener()
    {
        @Override
        public void onRefresh()
        {
            loadProfile();
        }

        @Override
        public void onLoadMore()
        {

        }
    };

    /**
     * Redraws the rows from the current user and item data without fetching anything.
     */
    @Override
    public void reload()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the follower and attention counts and, when needed, the full user record, then
     * redraws the list once every request has reported.
     */
    private void loadProfile()
    {
        user = AppHelper.loadUserProfile();

        // Signed out: the header is redrawn in its signed-out form, the refresh spinner is closed
        // and pull-to-refresh is turned off, since there is nothing to load.
        if ( !AppHelper.isLoggedIn() )
        {
            adapter.notifyDataSetChanged();
            listView.finishRefresh();
            listView.setRefreshEnable( false );
            return;
        }

        try
        {
            // Counts down to zero as requests finish. It starts at 3. When the user detail call is
            // skipped, it is lowered at once, so with a known name the two count callbacks take it
            // from 2 to 1 to 0.
            final AtomicInteger pendingRequests = new AtomicInteger( kindCount );
            // Set to false by any failed response. The final UI step reads it to decide whether
            // pull-to-refresh stays enabled for a retry.
            final AtomicBoolean bAllSuccess = new AtomicBoolean( true );
            final ForumApi.UserInfo userInfo = AppHelper.loadUserProfile();

            // One callback per request. The task id arrives through an AtomicLong, because the
            // callback object must exist before ForumApi returns the id it will later remove from
            // pendingIds.
            class CountLoadCB extends ForumApi.RequestCallback
            {
                private AtomicLong  countTaskId = null;
                private int         opKind      = 0;

                CountLoadCB( AtomicLong taskId, int kind )
                {
                    countTaskId = taskId;
                    opKind      = kind;
                }

                @Override
                public boolean onResponse( HttpClient.ApiItem[] items, int idx, Response.ApiRecord record, ForumApi.Result result, boolean bCache )
                {
                    boolean handled = false;
                    // A missing record or result, a failed record or an unhandled result code
                    // marks the whole load as failed. Only a good response writes data and returns
                    // true.
                    if ( record == null || result == null || !ForumApi.isSuccess( record ) || !ForumApi.isHandledCode( result.code ) )
                    {
                        bAllSuccess.set( false );
                    }
                    else
                    {
                        handled = true;

                        switch ( opKind )
                        {
                        // The attention count goes into user.postCount, which the header row shows
                        // in the attention field, and it is also saved through AppHelper.
                        case kindAttention:
                            user.postCount = (Integer)result.data;
                            AppHelper.setAttentionCount( user.postCount );
                            break;
                        case kindFollower:
                            user.fansCount = (Integer)result.data;
                            AppHelper.setFollowerCount( user.fansCount );
                            break;
                        case kindUser:
                            // The detail response replaces the whole user object and saves it; the
                            // header reads name and icon from this object.
                            user = (ForumApi.UserInfo)result.data;
                            AppHelper.saveUserProfile( user, false );
                            break;
                        }
                    }

                    return handled;
                }

                @Override
                public void onFinish( HttpClient.ApiItem[] items )
                {
                    super.onFinish( items );

                    // Drops this request's id so that a later cancel in checkUserChanged does not
                    // target a finished task.
                    AppHelper.removeLockedId( countTaskId.get(), lock, pendingIds );

                    // Only the callback that brings the counter to zero schedules the UI update,
                    // so the list is redrawn once per load whatever order the responses arrive in.
                    if ( pendingRequests.decrementAndGet() == 0 )
                    {
                        runOnUiThread( new AppConfig.UiTask()
                        {
                            @Override
                            public void run()
                            {
                                if ( bAllSuccess.get() )
                                {
                                    // After a full success the page stays static; after any
                                    // failure refresh is left on so the user can pull to retry.
                                    listView.setRefreshEnable( false );
                                }
                                else
                                {
                                    listView.setRefreshEnable( true );
                                }
                                listView.finishRefresh();
                                adapter.notifyDataSetChanged();
                            }
                        } );
                    }
                }
            };

            {   // 获取关注人数
                // The id is stored in pendingIds right after the call returns, which lets
                // checkUserChanged cancel the request while it runs.
                final AtomicLong countTaskId = new AtomicLong();
                CountLoadCB cb = new CountLoadCB( countTaskId, kindAttention );
                countTaskId.set( ForumApi.getAttentionUserCount( userInfo.userId, cb ) );
                AppHelper.addLockedId( countTaskId.get(), lock, pendingIds );
            }

            {   // 获取粉丝人数
                final AtomicLong countTaskId = new AtomicLong();
                CountLoadCB cb = new CountLoadCB( countTaskId, kindFollower );
                countTaskId.set( ForumApi.getFollowerCount( userInfo.userId, cb ) );
                AppHelper.addLockedId( countTaskId.get(), lock, pendingIds );
            }

            // The full record is fetched only when the loaded profile has no name. Otherwise the
            // counter is lowered now to stand for the request that is not sent.
            if ( !AppHelper.isLoggedIn() || user.name != null )
            {
                pendingRequests.decrementAndGet();
            }
            else
            {
                final AtomicLong countTaskId = new AtomicLong();
                CountLoadCB cb = new CountLoadCB( countTaskId, kindUser );
                countTaskId.set( ForumApi.getUserDetailInfoById( userInfo.userId, cb ) );
                AppHelper.addLockedId( countTaskId.get(), lock, pendingIds );
            }

        }
        catch ( Exception e )
        {
            // Any exception thrown while issuing the requests is passed to
            // AppHelper.handleException instead of escaping to the caller.
            AppHelper.handleException( e );
        }
    }

    /**
     * Builds rows from items. Recycled views keep their old listeners, visibility and text, so
     * every branch below sets all of them again.
     */
    private class ItemAdapter extends BaseAdapter
    {
        /**
         * Hands out a growing number to each icon view the first time it is bound. That number,
         * taken modulo the color count, picks the icon's tint.
         */
        private AtomicInteger tagCounter = new AtomicInteger( 0 );

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem( int position )
        {
            return items.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            // Ids come from the ProfileItem object's hash, since items has no other key.
            return items.get( position ).hashCode();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View rtnCtrl = convertView;
            final ProfileItem item = items.get( position );
            // The ItemType comes from the view type, which matches the row's own type, so a
            // recycled convertView already has the right layout.
            ItemType type = ItemType.fromValue( getItemViewType( position ) );

            // A new layout is inflated only when there is no view to reuse; the type picks the
            // layout resource.
            if ( rtnCtrl == null )
            {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                switch ( type )
                {
                case DIVIDER:
                    rtnCtrl = inflater.inflate( R.layout.cmn_item_divider, parent, false );
                    break;
                case LABEL:
                    break;
                case TEXT:
                    rtnCtrl = inflater.inflate( R.layout.cmn_item_text_icon, parent, false );
                    break;
                case NEXT:
                    rtnCtrl = inflater.inflate( R.layout.cmn_item_next_icon, parent, false );
                    break;
                case IMAGE:
                    break;
                case TITLE:
                    rtnCtrl = inflater.inflate( R.layout.board_profile_item_title, parent, false );
                    break;
                }
            }

            View viewDivider = rtnCtrl.findViewById( R.id.divider );

            // TITLE rows control their divider below, based on whether a user is present, so
            // showDivider applies only to the other rows.
            if ( viewDivider != null && type != ItemType.TITLE )
            {
                viewDivider.setVisibility( item.showDivider ? View.VISIBLE : View.GONE );
            }

            if ( type == ItemType.TITLE )
            {
                ImageView iconView = (ImageView)rtnCtrl.findViewById( R.id.item_icon );
                TextView nameView = (TextView)rtnCtrl.findViewById( R.id.item_name );
                TextView textView = (TextView)rtnCtrl.findViewById( R.id.item_text );
                TextView attentionAskView = (TextView)rtnCtrl.findViewById( R.id.item_attention );
                TextView followerView = (TextView)rtnCtrl.findViewById( R.id.item_follower );
                ViewGroup attentionLayout = (ViewGroup)rtnCtrl.findViewById( R.id.lay_attention );
                ViewGroup followerLayout = (ViewGroup)rtnCtrl.findViewById( R.id.lay_follower );
                ViewGroup userExtraLayout = (ViewGroup)rtnCtrl.findViewById( R.id.userExtra );

                // The avatar is first requested with a null URL and the launcher icon as fallback,
                // so both the signed-in and signed-out header get an image. A real URL is
                // requested further down when the user has one.
                imageLoader.load( AppHelper.getUserId(), new View[] { iconView }, null, R.mipmap.ic_launcher, null, R.drawable.shape_mask_circle );

                if ( user != null && user != null )
                {
                    viewDivider.setVisibility( View.VISIBLE );
                    userExtraLayout.setVisibility( View.VISIBLE );
                    textView.setVisibility( View.VISIBLE );

                    // Signed-in header: the avatar is 30dp square, centered vertically, and the
                    // extra counts area and hint text are shown.
                    RelativeLayout.LayoutParams squareLayoutParams = new RelativeLayout.LayoutParams( ThemeUtils.dip2px( context, 30.0F ), ThemeUtils.dip2px( context, 30.0F ) );
                    squareLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
                    iconView.setLayoutParams( squareLayoutParams );

                    followerView.setText( String.valueOf( user.fansCount ) );
                    attentionAskView.setText( String.valueOf( user.postCount ) );
                    nameView.setText( user.name == null ? "" : user.name );
                    textView.setText( R.string.profile_widget_checkUserInfo );

                    if ( user.icon != null && !TextUtils.isEmpty( user.icon.getUrl() ) )
                    {
                        imageLoader.load( AppHelper.getUserId(), new View[] { iconView }, user.icon.getUrl(), R.mipmap.ic_launcher, null, R.drawable.shape_mask_circle );
                    }

                    followerLayout.setOnClickListener(
                        new AppHelper.ThrottledViewClickListener()
                        {
                            @Override
                            public void onThrottledClick( View v )
                            {
                                Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Follower" );

                                Intent intent = new Intent( getActivity(), ProfileFollowAct.class );
                                // The profile and the list kind are handed over through AppHelper
                                // temp values before ProfileFollowAct starts, not as intent
                                // extras.
                                AppHelper.putTempValue( ProfileFollowAct.EXTRA_USER_INFO, AppHelper.loadUserProfile() );
                                AppHelper.putTempValue( ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.FOLLOWER );
                                startActivityForResult( intent, 0 );
                            }
                        }
                    );

                    attentionLayout.setOnClickListener(
                        new AppHelper.ThrottledViewClickListener()
                        {
                            @Override
                            public void onThrottledClick( View v )
                            {
                                Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Attention" );

                                Intent intent = new Intent( getActivity(), ProfileFollowAct.class );
                                AppHelper.putTempValue( ProfileFollowAct.EXTRA_USER_INFO, AppHelper.loadUserProfile() );
                                AppHelper.putTempValue( ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.ATTENTION );
                                startActivityForResult( intent, 0 );
                            }
                        }
                    );

                    rtnCtrl.setOnClickListener( new AppHelper.ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick( View v )
                        {
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Detail" );

                            Intent intent = new Intent( getActivity(), ProfileMeAct.class );
                            startActivityForResult( intent, 104 );
                        }
                    } );
                }
                else
                {
                    // Signed-out header: the avatar shrinks to 20dp, counts show 0 and the name
                    // shows the not-signed-in text.
                    viewDivider.setVisibility( View.GONE );
                    userExtraLayout.setVisibility( View.GONE );
                    textView.setVisibility( View.GONE );

                    RelativeLayout.LayoutParams squareLayoutParams = new RelativeLayout.LayoutParams( ThemeUtils.dip2px( context, 20.0F ), ThemeUtils.dip2px( context, 20.0F ) );
                    squareLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
                    iconView.setLayoutParams( squareLayoutParams );

                    followerView.setText( String.valueOf( 0 ) );
                    attentionAskView.setText( String.valueOf( 0 ) );
                    nameView.setText( R.string.profile_widget_notSignIn );

                    // The listeners are cleared because a recycled header may still hold the
                    // signed-in handlers.
                    followerLayout.setOnClickListener( null );
                    attentionLayout.setOnClickListener( null );

                    rtnCtrl.setOnClickListener( new AppHelper.ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick( View v )
                        {
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Login" );

                            // The whole header row starts sign-in with request code 101.
                            AppHelper.startSignInForResult( getActivity(), 101 );
                        }
                    } );
                }
            }
            else if ( type == ItemType.TEXT || type == ItemType.NEXT )
            {
                ImageView iconView = (ImageView)rtnCtrl.findViewById( R.id.item_icon );
                TextView nameView = (TextView)rtnCtrl.findViewById( R.id.item_name );
                TextView descView = (TextView)rtnCtrl.findViewById( R.id.item_desc );

                iconView.setImageResource( item.iconRes );
                nameView.setText( item.textRes );

                // The draft row shows the number of drafts in DraftStore only when a user is
                // loaded. Otherwise its text is cleared, because a recycled view could still show
                // an old count.
                if ( item.textRes == R.string.draft_box )
                {
                    if ( user != null && user != null )
                    {
                        descView.setText( String.valueOf( DraftStore.getDrafts().size() ) );
                    }
                    else
                    {
                        descView.setText( "" );
                    }
                }

                // The tag keeps an icon view's color index across rebinds. A new view gets the
                // current counter value, stored in the tag and used now; for example, with 5
                // colors the view numbered 6 takes color 6 % 5 = 1.
                Integer index = (Integer)iconView.getTag( R.id.tag_item_icon );
                if ( index == null )
                {
                    iconView.setTag( R.id.tag_item_icon, tagCounter.get() );
                    index = tagCounter.getAndIncrement();
                }
                index %= iconColors.length();

                Drawable drawable = iconView.getDrawable();
                // The drawable is wrapped so that the tint can be applied with DrawableCompat
                // through setTintList on older platform versions too.
                drawable = DrawableCompat.wrap( drawable );
                DrawableCompat.setTintList( drawable, ColorStateList.valueOf( Color.parseColor( iconColors.getString( index ) ) ) );

                // The click handler is chosen by the row's string resource id. cls starts as
                // ProfilePostAct and each case sets the target screen, the values to pass and
                // whether sign-in is needed.
                rtnCtrl.setOnClickListener( new AppHelper.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick( View v )
                    {
                        Object[][] params = null;
                        Class cls = ProfilePostAct.class;
                        boolean bLoginRequired = false;

                        switch ( item.textRes )
                        {
                        case R.string.my_publish:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Publish" );
                            params = new Object[][]{{ ProfilePostAct.userInfoKey, AppHelper.loadUserProfile() },
                                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.PUBLISH }};
                            cls = ProfilePostAct.class;
                            bLoginRequired = true;
                            break;
                        case R.string.my_attention_ask:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Attention" );
                            params = new Object[][]{{ ProfilePostAct.userInfoKey, AppHelper.loadUserProfile() },
                                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.ATTENTION }};
                            cls = ProfilePostAct.class;
                            bLoginRequired = true;
                            break;
                        case R.string.my_reply:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Reply" );
                            params = new Object[][]{{ ProfilePostAct.userInfoKey, AppHelper.loadUserProfile() },
                                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.REPLY }};
                            cls = ProfilePostAct.class;
                            bLoginRequired = true;
                            break;
                        case R.string.my_collect:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Collect" );
                            params = new Object[][]{{ ProfilePostAct.userInfoKey, AppHelper.loadUserProfile() },
                                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.COLLECT }};
                            cls = ProfilePostAct.class;
                            bLoginRequired = true;
                            break;
                        case R.string.draft_box:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.DraftBox" );

                            cls = EditorRichDraftAct.class;
                            bLoginRequired = true;
                            break;
                        case R.string.about:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.About" );

                            cls = SettingAboutAct.class;
                            break;
                        case R.string.check_update:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Update" );

                            // The update check runs its own flow from the activity, so this case
                            // returns before the shared activity launch below.
                            UpdateChecker checker = new UpdateChecker();
                            checker.check( getActivity(), true );

                            return;
                        case R.string.setting:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.Setting" );

                            cls = SettingAct.class;
                            break;
                        case R.string.feedback:
                            Analytics.getInstance().logEvent( "UI.Click.BoardProfileFrag.FeedBack" );

                            params = new Object[][]{{ SettingFeedbackAct.REPORT_TYPE_KEY, SettingFeedbackAct.FeedbackType.NORMAL },
                                                    { SettingFeedbackAct.SRC_TYPE_KEY, SettingFeedbackAct.SourceType.NORMAL }};
                            cls = SettingFeedbackAct.class;
                            break;
                        }

                        // Post, reply, attention, collect and draft rows need a loaded user;
                        // without one they start sign-in with request code 101 instead.
                        if ( bLoginRequired && user == null )
                        {
                            AppHelper.startSignInForResult( getActivity(), 101 );
                            return;
                        }

                        // Each params pair is a key and value stored through
                        // AppHelper.putTempValue for the started screen to read; rows with null
                        // params store nothing.
                        for ( int i=0; params != null && i<params.length; i++ )
                        {
                            AppHelper.putTempValue( (String)params[i][0], params[i][1] );
                        }
                        Intent intent = new Intent( getActivity(), cls );
                        startActivityForResult( intent, 0 );
                    }
                } );
            }

            return rtnCtrl;
        }

        @Override
        public int getViewTypeCount()
        {
            // Returns 7, so the view types 1 to 6 used by the rows stay below the count as
            // BaseAdapter requires.
            return ItemType.COUNT.getValue();
        }

        @Override
        public int getItemViewType( int position )
        {
            // The row's ItemType number is its view type, which getView turns back into an
            // ItemType with fromValue.
            return items.get( position ).type.getValue();
        }
    }
}
