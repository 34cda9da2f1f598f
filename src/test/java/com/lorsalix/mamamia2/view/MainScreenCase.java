package com.lorsalix.mamamia2.view;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started against the stand-in and its main screen up; the pages reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public abstract class MainScreenCase {

    protected ForumServer server;
    protected MainAct main;

    /** Screens of earlier tests closed and the sign-in prompt pause over, as in a fresh process. */
    @Before
    public void setUp() throws Exception {
        ActivityStack.clear();
        AppHelper.lastSignInPromptMs = 0;
        server = Ui.startApp();
        main = Robolectric.buildActivity(MainAct.class).setup().get();
    }

    @After
    public void tearDown() {
        ActivityStack.clear();
        server.stop();
    }

    /** Shows a page: the bottom tab of its group (community for forum and asks), then its tab. */
    protected void showPage(boolean community, int tab) {
        if (community)
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_community);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).select();
    }

    protected View page(Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type.getName());
    }

    /** Taps the card with the title on the page. */
    protected void openCard(boolean community, int tab, String title) throws Exception {
        showPage(community, tab);
        View pager = main.findViewById(R.id.viewPager);
        Ui.waitForText(pager, title);
        Ui.tapRow(pager, title);
    }

    protected static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }
}
