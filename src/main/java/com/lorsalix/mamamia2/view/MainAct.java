/*
 * Hosts six list pages in one ViewPager, split into three groups chosen from the bottom
 * navigation: pages 0–2, 3–4 and 5. The TabLayout shows only the current group's tabs, and is
 * rebuilt on each group switch. Three listeners keep tabs, pager and bottom nav in step, and each
 * detaches the listener of the widget it moves in code, so that move does not re-run the handler
 * for that widget. Swiping across a group boundary updates currentGroup and then drives the nav
 * listener. Tapping a nav item jumps to the page last shown in that group. Per-page flag arrays
 * set the FAB icon and visibility and the top shadow, and Back exits only when pressed twice
 * within one second.
 */
package com.lorsalix.mamamia2.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.util.UpdateChecker;
import com.lorsalix.mamamia2.view.board.BaseListFragment;
import com.lorsalix.mamamia2.view.board.BoardAsksFrag;
import com.lorsalix.mamamia2.view.board.BoardForumFragment;
import com.lorsalix.mamamia2.view.board.BoardHeadlineFragment;
import com.lorsalix.mamamia2.view.board.BoardNewsFragment;
import com.lorsalix.mamamia2.view.board.BoardProfileFrag;
import com.lorsalix.mamamia2.view.board.BoardWikiFrag;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainAct extends BaseActivity {
    // UI对象
    private TabLayout           tabLayout;
    private BottomNavigationView bottomNav;
    private TabPagerAdapter     pagerAdapter;
    private ViewPager           viewPager;
    private FloatingActionButton fab;
    private AppBarLayout        appBarLayout;
    private View                shadowView;
    // 状态
    private MenuItem            selectedNavItem;  // 当前选中的bottomNav menu项

    // Handler
    private Handler             handler = new Handler();

    //////////////////////////////////////////////////////////////////////////////////
    private int selectedNavId = R.id.nav_home;

    /**
     * Index of the active group, used in groupStarts, lastPositions and the bottom nav's menu
     * items (0 home, 1 community, 2 profile).
     */
    private int currentGroup = 0;
    /**
     * Page last shown in each group. It starts at each group's first page, so the first tap on
     * community opens page 3.
     */
    private int[] lastPositions = new int[]{0, 3, 5};

    /**
     * Group g spans pages groupStarts[g] to groupStarts[g+1]-1, and the last group spans one page.
     * With six tabs that gives 0–2, 3–4 and 5.
     */
    private int[] groupStarts = new int[] {0, 3, 5};// group起始位置

    ///////////////////////////////////////////////////////////////////////////////////
    // 含下层元素页面可以单独显示阴影
    private boolean[] hideShadowFlags = new boolean[] {false, false, true, true, true, false};
    // 显示按钮图标和位置
    private boolean[] showFabFlags = new boolean[] {false, false, false, true, true, false};
    /**
     * Indexed by page, like the two flag arrays above. An icon is set only for a page whose
     * showFabFlags entry is true.
     */
    private int[]   fabIcons = new int[] {0, 0, R.drawable.vec_fab_wiki, R.drawable.vec_fab_post, R.drawable.vec_fab_asks, 0};

    /**
     * Page handled most recently. onPageSelected compares it with the new page to detect a
     * boundary crossing, and onCreateOptionsMenu reads it.
     */
    private int     currentPosition = 0;
    /**
     * One entry per pager page, in page order. It is filled once in onCreate and read by the
     * adapter, by tab building and by reload calls.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<>();

    //////////////////////////////////////////////////////////////////////////////////
    // 事件监听类
    private TabSelectListener    tabSelectListener = new TabSelectListener();
    private PageChangeListener   pageChangeListener= new PageChangeListener();
    private NavItemListener      navListener       = new NavItemListener();

    //////////////////////////////////////////////////////////////////////////////////
    private class TabInfo {
        public BaseListFragment fragment;
        public int titleRes;

        TabInfo(BaseListFragment aFragment, int aTitleRes) {
            fragment = aFragment;
            titleRes = aTitleRes;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    private class TabSelectListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tag holds the absolute pager index set when the tab was built, not the tab's
            // place in the row. For example, the second community tab carries 4.
            Integer index = (Integer)tab.getTag();
            viewPager.setCurrentItem(index);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab aTab) {
        }
    }
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) { }
        @Override
        public void onPageScrollStateChanged(int i) { }

        @Override
        public void onPageSelected(int aPosition) {
            // The menu depends on the page, because search is left out on the last page.
            invalidateOptionsMenu();

            boolean    isChangeGroup = false;
            // Detects a one-step move across a group boundary. Starting at index 1 skips group 0,
            // which has no group before it. For example, 3→2 matches groupStarts[1]-1 and drops
            // the group from 1 to 0, and 4→5 matches groupStarts[2] and raises it from 1 to 2.
            for (int idx=1;idx<groupStarts.length;++idx) {
                if (aPosition == groupStarts[idx]-1
                        && currentPosition == groupStarts[idx]
                    )
                {
                    isChangeGroup = true;
                    --currentGroup;
                    break;
                } else if (aPosition == groupStarts[idx]
                        && currentPosition == groupStarts[idx]-1
                    )
                {
                    isChangeGroup = true;
                    ++currentGroup;
                    break;
                }
			}

            // Called before currentPosition is overwritten, so it still receives the old page.
            updateFabAndShadow(currentPosition, aPosition);
            currentPosition = aPosition;
            // Recorded in the group that was just updated, so a later nav tap returns to this
            // page.
            lastPositions[currentGroup] = aPosition;

            // 刷新页面
            tabs.get(aPosition).fragment.reload();

            // 切换分组时要顺带刷新bar
            if (isChangeGroup) {
                // Before any nav tap selectedNavItem is null, and item 0 (home, the starting
                // group) is the one unchecked instead.
                if (selectedNavItem != null) {
                    selectedNavItem.setChecked(false);
                } else {
                    bottomNav.getMenu().getItem(0).setChecked(false);
                }
                selectedNavItem = bottomNav.getMenu().getItem(currentGroup);
                selectedNavItem.setChecked(true);
                // A direct call rebuilds the tab row for the new group. Because lastPositions now
                // equals the current page, the listener finds old and new positions equal and does
                // not move the pager again.
                navListener.onNavigationItemSelected(selectedNavItem);
            } else {
                // 页面切分组则调用bar的change listener做处理，否则只要重置tab即可
                tabLayout.removeOnTabSelectedListener(tabSelectListener);
                // Tab index within the group is the page minus the group start, e.g. page 4 → tab
                // 1 of group 1. The listener is detached around select so the selection does not
                // call setCurrentItem back.
                tabLayout.getTabAt(aPosition-groupStarts[currentGroup]).select();
                tabLayout.addOnTabSelectedListener(tabSelectListener);
            }
        }
    }

    /**
     * Maps each pager position straight to the entry at the same index in tabs.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            return tabs.get(i).fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int aPosition) {
            int titleRes = tabs.get(aPosition).titleRes;
            // A title resource of 0 yields an empty title instead of a resource lookup.
            return titleRes==0 ? "" : context.getResources().getString(titleRes);
        }
    }

    private class NavItemListener implements  BottomNavigationView.OnNavigationItemSelectedListener  {
        @Override
        public boolean onNavigationItemSelected(MenuItem aItem) {
            // Stays false when the same item is tapped again; BottomNavigationView then does not
            // treat the tap as a new selection.
            boolean result = false;

            // 重复点击无动作
            if (aItem.getItemId() != selectedNavId) {
                selectedNavId = aItem.getItemId();
                invalidateOptionsMenu();

                // 选中tab Group切换
                int foregroundColor = 0;
                // An id not listed leaves currentGroup unchanged and foregroundColor at 0. The
                // profile group uses the toolbar colour for the tab indicator.
                switch (selectedNavId)
                {
                    case R.id.nav_home:
                        currentGroup = 0;
                        foregroundColor = R.attr.cr_foreground;
                        break;
                    case R.id.nav_community:
                        currentGroup = 1;
                        foregroundColor = R.attr.cr_foreground;
                        break;
                    case R.id.nav_profile:
                        currentGroup = 2;
                        foregroundColor = R.attr.cr_toolbar;
                        break;
                }

                // Read from the pager itself and compared with the group's remembered page.
                int oldPosition = viewPager.getCurrentItem();
                int newPosition = lastPositions[currentGroup];

                // 页面切分组
                if (oldPosition != newPosition) {
                    // With the page listener detached, the jump skips onPageSelected and its
                    // boundary detection. The reload, position, FAB and shadow updates that
                    // listener would make are done here instead.
                    viewPager.removeOnPageChangeListener(pageChangeListener);
                    viewPager.setCurrentItem(newPosition);
                    tabs.get(newPosition).fragment.reload();
                    currentPosition = newPosition;
                    updateFabAndShadow(oldPosition, newPosition);
                    viewPager.addOnPageChangeListener(pageChangeListener);
                }

                // bar交换tab标题
                tabLayout.removeOnTabSelectedListener(tabSelectListener);

                tabLayout.removeAllTabs();
                int start = groupStarts[currentGroup];
                // The end is exclusive. Group 1 gives 3..5, i.e. tabs for pages 3 and 4, and the
                // last group gives start+1, e.g. 5..6 for page 5 only.
                int end   = currentGroup+1==groupStarts.length ? start+1 : groupStarts[(currentGroup+1)];

                for (int idx=start;idx<end;++idx) {
                    TabLayout.Tab tab = tabLayout.newTab().setText(tabs.get(idx).titleRes);
                    tab.setTag(Integer.valueOf(idx));
                    tabLayout.addTab(tab);
                    // Selects the tab of the page this group last showed. The listener is still
                    // detached, so the pager does not move.
                    if (idx == lastPositions[currentGroup]) {
                        tab.select();
                    }
                }

                tabLayout.addOnTabSelectedListener(tabSelectListener);
                // The indicator colour comes from the theme attribute chosen in the switch above.
                tabLayout.setSelectedTabIndicatorColor(ThemeUtils.resolveAttr(context, foregroundColor));

                result = true;
            }

            return result;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    public MainAct() {
        super(MainAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_act);

        // 检查更新
        UpdateChecker uc = new UpdateChecker();
        uc.checkForUpdate(this, false);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // toolbar点击事件
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View aView) {
                Analytics.getInstance().track("UI.Click.MainAct.Back");
                onBackPressed();
            }
        });

        shadowView = findViewById(R.id.shadow_top);

        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        // 在这里加载tab标题和fragment
        tabs.add(new TabInfo(new BoardHeadlineFragment(), R.string.board_title_headline));
        tabs.add(new TabInfo(new BoardNewsFragment(), R.string.board_title_news));
        tabs.add(new TabInfo(new BoardWikiFrag(), R.string.board_title_wiki));
        tabs.add(new TabInfo(new BoardForumFragment(), R.string.board_title_forum));
        tabs.add(new TabInfo(new BoardAsksFrag(), R.string.board_title_asks));
        tabs.add(new TabInfo(new BoardProfileFrag(), R.string.board_title_profile));

        // Builds the first tab row for group 0 only: groupStarts[1]-groupStarts[0] = 3 tabs, for
        // pages 0–2. Tab 0 is selected because lastPositions[0] is 0.
        for (int idx=0;idx<(groupStarts[1]-groupStarts[0]);++idx) {
            TabLayout.Tab tab = tabLayout.newTab().setText(tabs.get(idx).titleRes);
            tab.setTag(Integer.valueOf(idx));
            tabLayout.addTab(tab);
            if (idx == lastPositions[currentGroup]) {
                tab.select();
            }
        }

        // Attached only after the first selection, since the listener calls viewPager, which is
        // not looked up until below.
        tabLayout.addOnTabSelectedListener(tabSelectListener);

        appBarLayout    = (AppBarLayout)findViewById(R.id.appBarLayout);

        fab = (FloatingActionButton)findViewById(R.id.fab);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps all six fragments created while swiping between
        // distant pages.
        viewPager.setOffscreenPageLimit(tabs.size());
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(0);

        bottomNav = (BottomNavigationView)findViewById(R.id.navigation);
        bottomNav.setOnNavigationItemSelectedListener(navListener);

        // ColorStateList uses the first state spec that matches. Unchecked items get the normal
        // text colour, and the checked item gets the foreground colour.
        int states[][] = {
                {-android.R.attr.state_checked },
                { android.R.attr.state_checked },
        };
        int colors[] = {
                ThemeUtils.resolveAttr(context, R.attr.cr_text_normal),
                ThemeUtils.resolveAttr(context, R.attr.cr_foreground),
        };
        ColorStateList csl = new ColorStateList(states, colors);

        bottomNav.setItemTextColor(csl);
        bottomNav.setItemIconTintList(csl);

        // Uses reflection on the support library's internal menu view to turn off shifting mode.
        // Any exception is ignored, which leaves the default look.
        try {
            android.support.design.internal.BottomNavigationMenuView bottomNavigation = (android.support.design.internal.BottomNavigationMenuView)bottomNav.getChildAt(0);
            Field shiftingMode = bottomNavigation.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            // Disable shift mode
            shiftingMode.setBoolean(bottomNavigation, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                android.support.design.internal.BottomNavigationItemView item = (android.support.design.internal.BottomNavigationItemView)bottomNavigation.getChildAt(i);
                // Set shift mode... again
                item.setShiftingMode(false);
                // Update the item views to reflect changes
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (Exception ignore) {
        }


        // 初始化
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                // Otherwise pages load through onPageSelected or the nav listener. The first page
                // gets its reload here, posted so it runs after onCreate returns.
                tabs.get(0).fragment.reload();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 最后一页不显示搜索
        if ( currentPosition < (tabs.size()-1) ) {
            // Inflated for positions 0–4 only; the profile page at 5 gets an empty menu.
            getMenuInflater().inflate(R.menu.menu_1, menu);
            MenuItem action1 = menu.findItem(R.id.menuItem1);
            action1.setTitle(R.string.cmn_menu_search);
            action1.setIcon(ThemeUtils.resolveTintedDrawable(context, R.drawable.vec_tbar_search, R.attr.cr_foreground));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Search opens SearchAct, and the item still falls through to the default handling.
            case R.id.menuItem1:    startActivity(new Intent(context, SearchAct.class));  break;
        }

        return super.onOptionsItemSelected(item);
    }

    // 根据Fab和Shadow状态变化动画表现
    private void updateFabAndShadow(int aOldPos, int aNewPos) {
        // Animates only on a real page change when either FAB visibility differs or the new page
        // shows one. For example, 3→4 re-animates with the new icon, while 0→1 does nothing.
        if (aOldPos != aNewPos
                    &&
                // 避免同一page生成发起多次动画
                (
                    showFabFlags[aOldPos] != showFabFlags[aNewPos]
                        ||
                    showFabFlags[aNewPos]
                )
            )
        {
            if (showFabFlags[aNewPos]) {
                fab.setImageResource(fabIcons[aNewPos]);
                // Whether the FAB appears also depends on the fragment's isCancelable.
                if (tabs.get(aNewPos).fragment.isCancelable()) {
                    // 页面允许时显示fab. A hide still pending from leaving an earlier page is
                    // dropped, or it would hide the fab again.
                    handler.removeCallbacksAndMessages(null);
                    fab.setVisibility(View.VISIBLE);
                    fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_bottom));
                } else if (showFabFlags[aOldPos]){
                    // 否则关闭fab
                    fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_bottom));
                    // The FAB is set to GONE after 300 ms, so the fade-out animation can play
                    // first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fab.setVisibility(View.GONE);
                        }
                    }, 300L);
                }
            } else {
                fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_bottom));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fab.setVisibility(View.GONE);
                    }
                }, 300L);
            }
        }

        // Set on every call, regardless of the FAB condition above. With the current flags, pages
        // 2–4 have no shadow.
        if (hideShadowFlags[aNewPos]) {
            shadowView.setVisibility(View.INVISIBLE);
        } else {
            shadowView.setVisibility(View.VISIBLE);
        }
    }


    // 上次按返回键的时间
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();

            //if pressed twice within 1000ms, then close the app
            if(currentTime - lastBackPressTime > 1000) {
                // A first press, or one more than 1000 ms after the last, only shows the toast and
                // stores the time. Presses at 0 and 800 ms go on to exit; presses at 0 and 1500 ms
                // toast again.
                CommonService.showToast(R.string.toast_click_again_exit);
                lastBackPressTime = currentTime;
            } else {
                // Sets result code 10 and clears caches through AppHelper. Returning true marks
                // the key as handled.
                setResult(10);
                AppHelper.clearCachesAndRefresh();
                result = true;
            }
        } else {
            // Keys other than Back get the default handling.
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }
}
