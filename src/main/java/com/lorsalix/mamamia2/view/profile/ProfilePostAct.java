/*
 * Shows a user's posts, replies, collections or followed questions as swipeable tabs. Before
 * starting the activity, a caller stores a SourceType and a UserInfo in AppHelper's temp values
 * under srcTypeKey and userInfoKey. onCreate takes them out and sets the title from the source
 * type and from whether the shown user is the logged-in one. buildTabs then fills the tabs list
 * with configured list fragments, which TabAdapter serves to a ViewPager tied to a TabLayout.
 * onSaveInstanceState stores both values again so that a recreated activity finds them.
 */
package com.lorsalix.mamamia2.view.profile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ForumApi.UserInfo;
import com.lorsalix.mamamia2.view.BaseActivity;
import com.lorsalix.mamamia2.view.board.BaseListFragment;

import java.util.ArrayList;

/**
********************************************************************************
* 个人信息发帖页
*******************************************************************************/
public class ProfilePostAct extends BaseActivity
{
    /**
     * Each key is the class name plus a suffix, so it differs from other screens' temp keys.
     * Callers must store values under these keys before launching, because onCreate reads them
     * only from AppHelper and not from the intent.
     */
    public static String userInfoKey = ProfilePostAct.class.getName() + "USERINFO";
    public static String srcTypeKey = ProfilePostAct.class.getName() + "SRC_TYPE";

    /**
     * Selects which tabs buildTabs creates and which title is shown. INVALID matches no branch in
     * either place, so the title keeps the layout's text and the pager gets no tabs.
     */
    public enum SourceType
    {
        INVALID,
        PUBLISH,
        REPLY,
        COLLECT,
        ATTENTION,
    };

    /**
     * Both are set only in onCreate and copied back to the temp values on every save.
     */
    private SourceType srcType;
    private UserInfo userInfo;

    //--------------------
    // UI
    //--------------------

    private class TabInfo
    {
        /**
         * Pairs a tab's fragment with its title string resource; a title of 0 gives an empty tab
         * label.
         */
        public BaseListFragment fragment;
        public int titleRes;

        TabInfo(BaseListFragment fragment,int titleRes)
        {
            this.fragment = fragment;
            this.titleRes = titleRes;
        }
    }
    /**
     * Filled once by buildTabs. List order is tab order, and both the adapter and the page
     * listener index this list by pager position.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * getItem returns the prebuilt fragments instead of creating new ones, so tabs must be filled
     * before the pager gets this adapter.
     */
    private class TabAdapter extends android.support.v4.app.FragmentPagerAdapter
    {
        TabAdapter(android.support.v4.app.FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            return tabs.get(position).fragment;
        }

        @Override
        public int getCount()
        {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            int titleRes = tabs.get(position).titleRes;
            // 0 is never a valid resource id, so here it means "no title" and yields an empty
            // string instead of a failing lookup.
            return titleRes==0 ? "" : context.getResources().getString(titleRes);
        }
    }

    public ProfilePostAct()
    {
        // Passes the class name to BaseActivity.
        super(ProfilePostAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // No tab fragment is restored from a saved state (it would lack its fields): buildTabs
        // makes them again from the temp values.
        super.onCreate(null);
        setContentView(R.layout.profile_post_act);

        // Both values are read through AppHelper.removeTempValue (onSaveInstanceState puts them
        // back for a recreation). Without them the screen closes.
        srcType = (SourceType)AppHelper.removeTempValue(srcTypeKey);
        userInfo = (UserInfo)AppHelper.removeTempValue(userInfoKey);
        if( srcType==null || userInfo==null )
        {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Blanks the action bar's own title; the screen's title is shown in the separate
        // R.id.title view set below.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.resolveDrawable(context,R.drawable.vec_tbar_back,R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener()
        {
            @Override public void onThrottledClick(View v)
            {
                Analytics.getInstance().trackEvent("UI.Click.ProfilePostAct.Back");
                finish();
            }
        });
        TextView title = (TextView)findViewById(R.id.title);
        // Picks the "my" string when the shown user's id equals the logged-in user's id, otherwise
        // the "she" string. For example, viewing someone else's replies shows R.string.she_reply.
        switch( srcType )
        {
            case PUBLISH:
                title.setText(AppHelper.getUserId()==userInfo.userId ? R.string.my_publish : R.string.she_publish);
                break;
            case REPLY:
                title.setText(AppHelper.getUserId()==userInfo.userId ? R.string.my_reply : R.string.she_reply);
                break;
            case COLLECT:
                title.setText(AppHelper.getUserId()==userInfo.userId ? R.string.my_collect : R.string.she_collect);
                break;
            case ATTENTION:
                title.setText(AppHelper.getUserId()==userInfo.userId ? R.string.my_attention_ask : R.string.she_attention_ask);
                break;
        }

        buildTabs();

        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        // A limit equal to the tab count keeps every page's fragment alive (two tabs would need
        // only 1), so swiping back does not destroy and rebuild the lists.
        pager.setOffscreenPageLimit(tabs.size());

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // ATTENTION builds a single tab, so a tab strip would offer nothing to switch.
        if( srcType==SourceType.ATTENTION )
            tabLayout.setVisibility(View.GONE);

        // Each switch to a page calls reload on that page's fragment. The initially shown page
        // gets no onPageSelected call from this listener, because it is attached after the
        // adapter.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) { }
            @Override public void onPageSelected(int position)
            {
                tabs.get(position).fragment.reload();
            }
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The values must be put back because onCreate removes them; without this step a recreated
        // activity would read null and close itself.
        super.onSaveInstanceState(outState);
        AppHelper.putTempValue(srcTypeKey, srcType);
        AppHelper.putTempValue(userInfoKey, userInfo);
    }

    /**
     * Creates the fragments and sets their fields directly before they are attached; the typeMask
     * and targetId numbers are passed as given. In each two-tab case, only the first fragment gets
     * needRefresh or pendingRefresh.
     */
    private void buildTabs()
    {
        if( srcType==SourceType.PUBLISH )
        {
            ProfilePostFragment forumFragment = new ProfilePostFragment();
            forumFragment.postType = srcType;
            forumFragment.user = userInfo;
            // The post tab and the question tab query different boards, each id obtained from
            // ForumApi by board type.
            forumFragment.forumId = ForumApi.getBoardId(AppConfig.BoardType.FORUM);
            forumFragment.typeMask = 262145;
            forumFragment.loaded = true;
            forumFragment.needRefresh = true;

            ProfilePostFragment askFragment = new ProfilePostFragment();
            askFragment.postType = srcType;
            askFragment.user = userInfo;
            askFragment.forumId = ForumApi.getBoardId(AppConfig.BoardType.ASKS);
            askFragment.typeMask = 524289;
            askFragment.loaded = true;

            tabs.add(new TabInfo(forumFragment,R.string.post));
            tabs.add(new TabInfo(askFragment,R.string.question));
        }
        else if( srcType== SourceType.REPLY )
        {
            // Reply-type tabs use ProfilePostFrag, which takes targetId 1 and 2 instead of a board
            // id.
            ProfilePostFrag reply = new ProfilePostFrag();
            reply.postType = srcType;
            reply.user = userInfo;
            reply.targetId = 1;
            reply.needsReload = true;
            reply.pendingRefresh = true;

            ProfilePostFrag answer = new ProfilePostFrag();
            answer.postType = srcType;
            answer.user = userInfo;
            answer.targetId = 2;
            answer.needsReload = true;

            tabs.add(new TabInfo(reply,R.string.profile_title_reply));
            tabs.add(new TabInfo(answer,R.string.answer));
        }
        else if( srcType==SourceType.COLLECT )
        {
            ProfilePostFragment forumFragment = new ProfilePostFragment();
            forumFragment.postType = srcType;
            forumFragment.user = userInfo;
            // Collections mix the two fragment classes: a ProfilePostFragment with forumId 0 for
            // posts and a ProfilePostFrag with targetId 2 for answers.
            forumFragment.forumId = 0;
            forumFragment.typeMask = 983041;
            forumFragment.loaded = true;
            forumFragment.needRefresh = true;

            ProfilePostFrag answer = new ProfilePostFrag();
            answer.postType = srcType;
            answer.user = userInfo;
            answer.targetId = 2;
            answer.needsReload = true;

            tabs.add(new TabInfo(forumFragment,R.string.post));
            tabs.add(new TabInfo(answer,R.string.answer));
        }
        else if( srcType==SourceType.ATTENTION )
        {
            // Uses the same board and mask as the PUBLISH question tab, but as the only tab it
            // also gets needRefresh.
            ProfilePostFragment askFragment = new ProfilePostFragment();
            askFragment.postType = srcType;
            askFragment.user = userInfo;
            askFragment.forumId = ForumApi.getBoardId(AppConfig.BoardType.ASKS);
            askFragment.typeMask = 524289;
            askFragment.loaded = true;
            askFragment.needRefresh = true;

            tabs.add(new TabInfo(askFragment,R.string.question));
        }
    }
}
