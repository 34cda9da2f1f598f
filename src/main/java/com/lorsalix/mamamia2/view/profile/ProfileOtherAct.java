/*
 * Shows a user's profile as a list: a header row with avatar, name, follower and attention counts
 * and a follow button, then a divider and four rows for the user's publish, reply, attention-ask
 * and collect lists. The user comes in through AppHelper's temp store under USER_INFO_EXTRA.
 * onCreate builds the fixed rows in items, and ItemAdapter draws each row from items plus the
 * shared profileData and isAttention. loadCounts, loadAttentionState and toggleAttention write
 * their server results into that shared state, then ask the adapter to redraw through runUiTask.
 * Each request id is added to requestIds under lock when the request is issued and removed in that
 * request's onFinish.
 */
package com.lorsalix.mamamia2.view.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ProfileOtherAct extends BaseActivity {

    /**
     * Key shared between this screen and its caller in AppHelper's temp store, not an Intent
     * extra. The class name is prefixed so it cannot clash with keys from other screens.
     */
    public static String USER_INFO_EXTRA = ProfileOtherAct.class.getName() + "USERINFO";

    /**
     * Row kinds for the list. Each code doubles as the adapter's view type, and COUNT's code is
     * reported as the number of view types.
     */
    enum ItemType {
        DIVIDER(1),
        LABEL(2),
        TEXT(3),
        NEXT(4),
        IMAGE(5),
        TITLE(6),
        COUNT(7);

        private int code = 1;

        ItemType(int code) {
            this.code = code;
        }

        /**
         * Maps a view-type code back to its constant. Any code outside 1 to 7 falls back to
         * DIVIDER rather than null, so getView's type switches always get a value.
         */
        public static ItemType fromCode(int _code) {
            ItemType ret = null;

            switch(_code) {
                case 1:
                    ret = DIVIDER;
                    break;
                case 2:
                    ret = LABEL;
                    break;
                case 3:
                    ret = TEXT;
                    break;
                case 4:
                    ret = NEXT;
                    break;
                case 5:
                    ret = IMAGE;
                    break;
                case 6:
                    ret = TITLE;
                    break;
                case 7:
                    ret = COUNT;
                    break;
                default:
                    ret = ItemType.DIVIDER;
                    break;
            }

            return ret;
        }

        public int getCode() {
            return code;
        }
    }

    // ==================================================================================================================================
    // Private data

    private ArrayList<ProfileItem>      items       = new ArrayList<>();
    /**
     * Adapter over items, created in onCreate after the rows are added.
     */
    private ItemAdapter                 adapter;

    private RefreshListView             listView;

    private ProfileData                 profileData;

    private ImageLoader                 imageLoader;

    /**
     * Whether the signed-in user already follows the shown user. It is set by loadAttentionState,
     * flipped by toggleAttention, and read by getView for the button label.
     */
    private boolean                     isAttention = false;

    /**
     * True when the shown user is the signed-in user. It picks the "my" or "she" row titles and
     * hides the follow button.
     */
    private boolean                     isSelf      = false;

    /**
     * Colour strings used to tint row icons. It is obtained in onCreate and recycled in onDestroy.
     */
    private TypedArray                  iconColors;

    /**
     * Ids of requests still in flight. It is only changed through AppHelper.addLockedId and
     * removeLockedId while holding lock.
     */
    private TreeSet<Long>               requestIds  = new TreeSet<>();

    private ReentrantLock               lock        = new ReentrantLock();

    // ==================================================================================================================================
    // Constructor


    public ProfileOtherAct() {
        // BaseActivity receives this class's name as its identifier.
        super(ProfileOtherAct.class.getName());

        imageLoader = AppMain.getInstance().getImageLoader();
    }

    // ==================================================================================================================================
    // Implement or override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_other_act);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // The back icon is tinted with the theme's toolbar widget colour attribute.
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));

        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Back");

                finish();
            }
        });

        // The caller stores the user under USER_INFO_EXTRA before starting this activity, and the
        // value is removed from the temp store here (onSaveInstanceState puts it back for a
        // recreation). Without it the screen closes.
        ForumApi.UserInfo userInfo = (ForumApi.UserInfo) AppHelper.removeTempValue(USER_INFO_EXTRA);
        if (userInfo == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        profileData = new ProfileData();
        profileData.user = userInfo;
        // Compares ids to decide whether this is the viewer's own profile. That choice fixes the
        // row titles below and whether the attention state is fetched.
        isSelf = userInfo.userId == AppHelper.getUserId();

        iconColors = getResources().obtainTypedArray(R.array.icon_color);

        // Row order matters: position 0 is the header and position 1 the divider. The -2 title and
        // icon values are placeholders, since getView reads titleRes and iconRes only for NEXT
        // rows.
        items.add(new ProfileItem(ItemType.TITLE, -2, -2, false));
        items.add(new ProfileItem(ItemType.DIVIDER, -2, -2, false));

        // The last argument controls whether the row's divider view is shown. The first three rows
        // show it; the collect row, last in the list, does not.
        items.add(new ProfileItem(ItemType.NEXT, isSelf ? R.string.my_publish : R.string.she_publish, R.drawable.vec_profile_publish, true));
        items.add(new ProfileItem(ItemType.NEXT, isSelf ? R.string.my_reply : R.string.she_reply, R.drawable.vec_profile_reply, true));
        items.add(new ProfileItem(ItemType.NEXT, isSelf ? R.string.my_attention_ask : R.string.she_attention_ask, R.drawable.vec_profile_attention, true));
        items.add(new ProfileItem(ItemType.NEXT, isSelf ? R.string.my_collect : R.string.she_collect, R.drawable.vec_profile_collect, false));

        adapter = new ItemAdapter();

        listView = (RefreshListView) findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnable(false);
        // Counts are fetched once by calling the listener directly, and pull-to-refresh is then
        // turned off. After this, nothing but a recreation of the activity reloads the counts.
        refreshListener.onRefresh();
        listView.setRefreshEnable(false);

        // The follow state is only fetched for another user and only when signed in. Otherwise
        // isAttention stays false and the button reads "attention".
        if (!isSelf && AppHelper.isLoggedIn()) {
            loadAttentionState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // iconColors is null when onCreate finished early for lack of a user, so the check avoids
        // recycling nothing.
        if (iconColors != null)
            iconColors.recycle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the user back in the temp store so a recreated instance finds it again in onCreate.
        AppHelper.putTempValue(USER_INFO_EXTRA, profileData.user);
    }

    // ==================================================================================================================================
    // Private functions

    private final int typeAttentionCount = 1;
    /**
     * Values for CountCallback.type, used to decide which profileData count a response fills in.
     */
    private final int typeFollowerCount = 2;
    /**
     * Number of count requests issued below. It must match the calls made, or the final refresh in
     * onFinish never fires.
     */
    private final int countRequestNum = 2;

    /**
     * Issues the attention-count and follower-count requests for the shown user in parallel. Each
     * response writes one field of profileData, and the list is redrawn once, after the second
     * request finishes. When the viewer is not signed in, nothing is requested and the header
     * keeps showing zero counts.
     */
    private void loadCounts() {
        if(!AppHelper.isLoggedIn()) {
            return;
        }

        try {
            // Shared countdown of unfinished requests. Example: if the follower request finishes
            // first, the count goes 2 to 1; when the attention request then finishes, it goes 1 to
            // 0 and that callback posts the redraw.
            final AtomicInteger cnt = new AtomicInteger(countRequestNum);
            // Local callback type holding which count it fills and a holder for its own request
            // id. It is declared abstract, so each use below makes an empty anonymous subclass.
            abstract class CountCallback extends ForumApi.RequestCallback {
                private AtomicLong requestId;
                private int type;

                CountCallback(AtomicLong requestId, int type) {
                    this.requestId = requestId;
                    this.type = type;
                }

                @Override
                public boolean onResponse(HttpClient.ApiItem[] apis, int idx, final Response.ApiRecord record, final ForumApi.Result result, boolean fromCache) {
                    boolean isSuccess = false;

                    if (record  != null && result != null &&
                        ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {

                        switch (type) {
                            case typeAttentionCount: {
                                profileData.attentionCount = (Integer) result.data;
                                break;
                            }
                            case typeFollowerCount: {
                                profileData.followerCount = (Integer) result.data;
                                break;
                            }
                        }

                        isSuccess = true;
                    }

                    return isSuccess;
                }

                @Override
                public void onFinish(HttpClient.ApiItem[] apis) {
                    // onFinish runs after onResponse whether it succeeded or not, so the countdown
                    // still advances on failure and the redraw still happens with the old counts.
                    super.onFinish(apis);

                    AppHelper.removeLockedId(requestId.get(), lock, requestIds);

                    // Refresh the list once both count requests have finished
                    if (cnt.decrementAndGet() == 0) {
                        runUiTask(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                listView.stopRefresh();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }

            // The request id only exists once the ForumApi call returns, but the callback has to
            // be built first. So the callback gets an empty AtomicLong, which is filled right
            // after the call, and its onFinish reads it to remove the id.
            AtomicLong id1 = new AtomicLong();
            CountCallback callback1 = new CountCallback(id1, typeAttentionCount) { };
            long requestId1 = ForumApi.getAttentionUserCount(profileData.user.userId, callback1);
            id1.set(requestId1);
            AppHelper.addLockedId(requestId1, lock, requestIds);

            AtomicLong id2 = new AtomicLong();
            CountCallback callback2 = new CountCallback(id2, typeFollowerCount) { };
            long requestId2 = ForumApi.getFollowerCount(profileData.user.userId, callback2);
            id2.set(requestId2);
            AppHelper.addLockedId(requestId2, lock, requestIds);
        } catch (final Exception e) {
            // Any exception while issuing the requests goes to AppHelper.handleException. Requests
            // already issued still run their callbacks.
            AppHelper.handleException(e);
        }
    }

    /**
     * Asks the server whether the viewer follows the shown user. On success, isAttention takes the
     * Boolean in result.data and the list redraws so the button label changes; on failure, a
     * network error message is shown and isAttention stays unchanged.
     */
    private void loadAttentionState() {
        try {
            final AtomicLong id = new AtomicLong();
            ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                @Override
                public boolean onResponse(HttpClient.ApiItem[] apis, int idx, final Response.ApiRecord record, final ForumApi.Result result, boolean fromCache) {
                    boolean isSuccess = false;

                    if (record != null && result != null &&
                        ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {

                        isAttention = (Boolean) result.data;

                        runUiTask(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        isSuccess = true;
                    } else {
                        AppHelper.showMessage(getString(R.string.network_error));
                    }

                    return isSuccess;
                }

                @Override
                public void onFinish(HttpClient.ApiItem[] apis) {
                    super.onFinish(apis);

                    // Removes this request's id from requestIds. The id was stored in the holder
                    // after the call returned.
                    AppHelper.removeLockedId(id.get(), lock, requestIds);
                }
            };
            long requestId = ForumApi.getUserAttentionState(profileData.user.userId, callback);
            id.set(requestId);
            AppHelper.addLockedId(requestId, lock, requestIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends unfollow when isAttention is true and follow otherwise. Only a successful response
     * updates the local state, so a failed call leaves the button as it was.
     */
    private void toggleAttention() {
        try {
            final AtomicLong id = new AtomicLong();
            ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {
                @Override
                public boolean onResponse(HttpClient.ApiItem[] apis, int idx, final Response.ApiRecord record, final ForumApi.Result result, boolean fromCache) {
                    boolean isSuccess = false;

                    if (record != null && result != null &&
                        ForumApi.isSuccess(record) && ForumApi.isHandledCode(result.code)) {

                        // Keeps AppHelper's attention count in step with the change. Example:
                        // while following with a count of 10, a successful unfollow sets it to 9
                        // and then clears isAttention.
                        if (isAttention) {
                            AppHelper.setAttentionCount(AppHelper.getAttentionCount() - 1);
                        } else {
                            AppHelper.setAttentionCount(AppHelper.getAttentionCount() + 1);
                        }

                        // Flips the flag after the count update above, because the update reads
                        // the old value to decide the direction.
                        isAttention = !isAttention ? true : false;

                        runUiTask(new AppConfig.UiTask() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        isSuccess = true;
                    } else {
                        AppHelper.showMessage(R.string.network_error);
                    }

                    return isSuccess;
                }

                @Override
                public void onFinish(HttpClient.ApiItem[] apis) {
                    super.onFinish(apis);

                    AppHelper.removeLockedId(id.get(), lock, requestIds);
                }
            };

            long requestId = isAttention ? ForumApi.unattentionUser(profileData.user.userId, callback) :
                                           ForumApi.attentionUser(profileData.user.userId, callback);
            id.set(requestId);
            AppHelper.addLockedId(requestId, lock, requestIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One list row: its kind, title and icon resources, and whether its divider view is visible.
     * The constructor takes the title before the icon, the reverse of the field order.
     */
    private static class ProfileItem {

        ItemType    type;
        int         iconRes;
        int         titleRes;
        boolean     showArrow;

        public ProfileItem(ItemType _type, int _titleRes, int _iconRes, boolean _showArrow) {
            iconRes = _iconRes;
            titleRes = _titleRes;
            type = _type;
            showArrow = _showArrow;
        }
    }

    /**
     * Adapter over the fixed items list. It inflates layouts by row kind and binds the header from
     * profileData and the NEXT rows from their ProfileItem.
     */
    private class ItemAdapter extends BaseAdapter {

        /**
         * Source of per-view colour indices. Each newly bound icon view takes the next value once
         * and keeps it as a view tag.
         */
        private AtomicInteger tagCounter = new AtomicInteger(0);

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
            // Uses the row object's hash as its id. The rows are created once in onCreate, so each
            // keeps the same id while the activity lives.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ProfileItem item = items.get(position);
            // The kind comes back from getItemViewType, so convertView, which the list recycles
            // only within the same view type, already has the layout that kind needs.
            final ItemType type = ItemType.fromCode(getItemViewType(position));

            // Only DIVIDER, NEXT and TITLE layouts are inflated, which covers every kind onCreate
            // puts in items.
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (type) {
                    case DIVIDER: {
                        convertView = inflater.inflate(R.layout.cmn_item_divider, parent, false);
                        break;
                    }
                    case NEXT: {
                        convertView = inflater.inflate(R.layout.cmn_item_next_icon, parent, false);
                        break;
                    }
                    case TITLE: {
                        convertView = inflater.inflate(R.layout.profile_other_item_title, parent, false);
                        break;
                    }
                }
            }

            // The divider view may be missing from some layouts, so it is only toggled when found.
            // Visibility follows the row's showArrow flag.
            View divider = convertView.findViewById(R.id.divider);
            if (null != divider) {
                if (item.showArrow)
                    divider.setVisibility(View.VISIBLE);
                else
                    divider.setVisibility(View.GONE);
            }

            if (type == ItemType.TITLE) {
                final ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
                final TextView name = (TextView) convertView.findViewById(R.id.item_name);
                final TextView attention = (TextView) convertView.findViewById(R.id.item_attention);
                final TextView follower = (TextView) convertView.findViewById(R.id.item_follower);
                final ViewGroup layAttention = (ViewGroup) convertView.findViewById(R.id.lay_attention);
                final ViewGroup layFollower = (ViewGroup) convertView.findViewById(R.id.lay_follower);
                final Button attentionButton = (Button) convertView.findViewById(R.id.btn_attention);

                // Styling and the listeners below are re-applied on every bind, because recycled
                // views keep whatever was set on them before.
                ThemeUtils.applyButtonStyle(attentionButton);

                if (profileData.user != null) {
                    // Counts show whatever profileData holds, which is 0 until loadCounts'
                    // callbacks fill it in and the list redraws.
                    follower.setText(String.valueOf(profileData.followerCount));
                    attention.setText(String.valueOf(profileData.attentionCount));
                    name.setText(profileData.user.name == null ? "" : profileData.user.name);
                    // The avatar is loaded only when the user has an icon with a non-empty URL,
                    // using the default user drawable and a circle mask. Otherwise the layout's
                    // own image stays.
                    if (profileData.user.icon != null && !TextUtils.isEmpty(profileData.user.icon.getUrl())) {
                        imageLoader.load(
                            profileData.user.userId, new View[]{ icon }, profileData.user.icon.getUrl(),
                            R.drawable.vec_default_user, null, R.drawable.shape_mask_circle
                        );
                    }

                    // Both count areas open ProfileFollowAct, passing the user and the list type
                    // through the temp store rather than the Intent. The temp values must be
                    // stored before the activity starts.
                    layFollower.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.ProfileFollow");

                            Intent intent = new Intent(ProfileOtherAct.this, ProfileFollowAct.class);
                            AppHelper.putTempValue(ProfileFollowAct.EXTRA_USER_INFO, profileData.user);
                            AppHelper.putTempValue(ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.FOLLOWER);
                            startActivityForResult(intent, 0);
                        }
                    });
                    layAttention.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.ProfileAttention");

                            Intent intent = new Intent(ProfileOtherAct.this, ProfileFollowAct.class);
                            AppHelper.putTempValue(ProfileFollowAct.EXTRA_USER_INFO, profileData.user);
                            AppHelper.putTempValue(ProfileFollowAct.EXTRA_SRC_TYPE, ProfileFollowAct.FollowType.ATTENTION);
                            startActivityForResult(intent, 0);
                        }
                    });

                    // The viewer cannot follow themselves, so the button is hidden on their own
                    // profile. Otherwise its label shows the current isAttention state.
                    if (isSelf) {
                        attentionButton.setVisibility(View.GONE);
                    } else {
                        attentionButton.setVisibility(View.VISIBLE);
                        if (isAttention) {
                            attentionButton.setText(R.string.cancel_attention);
                        } else {
                            attentionButton.setText(R.string.attention);
                        }
                        attentionButton.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                if (isAttention) {
                                    Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.unAttention");
                                } else {
                                    Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Attention");
                                }

                                // A signed-out viewer is sent to sign-in with request code 101
                                // instead of toggling. This screen handles no result from that, so
                                // isAttention keeps its old value.
                                if (!AppHelper.isLoggedIn()) {
                                    AppHelper.startSignInForResult(ProfileOtherAct.this, 101);
                                } else {
                                    toggleAttention();
                                }
                            }
                        });
                    }
                }
            }

            if (type == ItemType.NEXT) {
                final ImageView icon = (ImageView) convertView.findViewById(R.id.item_icon);
                final TextView titleName = (TextView) convertView.findViewById(R.id.item_name);
                final TextView desc = (TextView) convertView.findViewById(R.id.item_desc);

                icon.setImageResource(item.iconRes);
                titleName.setText(item.titleRes);

                // An icon view gets a tag the first time it is bound, and the tag stays through
                // recycling, so a view keeps its colour. The tag stored is the counter value
                // before increment, and that same value is used here.
                Integer tag = (Integer) icon.getTag(R.id.tag_item_icon);
                if (tag == null) {
                    icon.setTag(R.id.tag_item_icon, tagCounter.get());
                    tag = tagCounter.getAndIncrement();
                }

                // Picks a colour by wrapping the tag around the array length. Example: with three
                // colours, tags 0, 1, 2 and 3 get colours 0, 1, 2 and 0. The lookup needs a
                // non-empty icon_color array.
                Integer index = tag % iconColors.length();
                // The tint is applied to the wrapped drawable obtained from the icon, which the
                // icon then shows.
                Drawable drawable = DrawableCompat.wrap(icon.getDrawable());
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(
                        Color.parseColor(iconColors.getString(index))));
                icon.setImageDrawable(drawable);

                convertView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // hit marks that the row title matched one of the known rows. Each case
                        // builds the two temp-store entries ProfilePostAct reads: the user and
                        // which list to show.
                        int hit = 0;

                        Object[][] extra = null;

                        // The "my" and "she" variants of each title lead to the same list, so the
                        // own-profile titles chosen in onCreate need no separate handling.
                        switch (item.titleRes) {
                            case R.string.my_publish:
                            case R.string.she_publish:
                                extra = new Object[][] {
                                    { ProfilePostAct.userInfoKey, profileData.user },
                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.PUBLISH },
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Publish");
                                hit = 1;
                                break;
                            case R.string.my_reply:
                            case R.string.she_reply:
                                extra = new Object[][] {
                                    { ProfilePostAct.userInfoKey, profileData.user },
                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.REPLY },
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Reply");
                                hit = 1;
                                break;
                            case R.string.my_attention_ask:
                            case R.string.she_attention_ask:
                                extra = new Object[][] {
                                    { ProfilePostAct.userInfoKey, profileData.user },
                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.ATTENTION },
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Attention");
                                hit = 1;
                                break;
                            case R.string.my_collect:
                            case R.string.she_collect:
                                extra = new Object[][] {
                                    { ProfilePostAct.userInfoKey, profileData.user },
                                    { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.COLLECT },
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Collect");
                                hit = 1;
                                break;
                        }

                        // A matched row with no user opens nothing. A title matching no case has
                        // no extras, yet ProfilePostAct is still started.
                        if (hit != 0 && profileData.user == null)
                            return;

                        // The temp values are written before startActivityForResult so that
                        // ProfilePostAct can read them when it is created.
                        for (int i = 0; extra != null && i < extra.length; i++) {
                            AppHelper.putTempValue((String)extra[i][0], extra[i][1]);
                        }
                        Intent intent = new Intent(context, ProfilePostAct.class);
                        startActivityForResult(intent, 0);
                    }
                });
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Reports 7 view types, one more than the largest code any row in items uses (TITLE,
            // 6).
            return ItemType.COUNT.getCode();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.getCode();
        }
    }

    /**
     * Pull-to-refresh reloads only the counts. Load-more does nothing, and onCreate disables it on
     * the list.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadCounts();
        }

        @Override
        public void onLoadMore() {

        }
    };

    /**
     * State shared by the adapter and the request callbacks: the shown user, set once in onCreate,
     * and the two counts, which start at 0 and are written by loadCounts' callbacks.
     */
    private static class ProfileData {
        private ForumApi.UserInfo    user;
        private int                 followerCount;
        private int                 attentionCount;
    }
}
