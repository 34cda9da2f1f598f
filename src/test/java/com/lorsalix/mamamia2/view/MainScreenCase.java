/*
 * Base for tests that start at MainAct: before each test a fresh MainAct is built and set up.
 * Helpers reach pages by the bottom navigation and the top tabs, find a page's fragment view, and
 * tap a card by its title. The 2000dp screen height lets long lists lay out their rows without
 * scrolling.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorsalix.mamamia2.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started against the stand-in and its main screen up; the pages reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public abstract class MainScreenCase extends AppCase {

    /**
     * Replaced before each test; helpers and subclasses read views from it.
     */
    protected MainAct main;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(MainAct.class).setup().get();
    }

    /** Shows a page: the bottom tab of its group (community for forum and asks), then its tab. */
    protected void showPage(boolean community, int tab) {
        // With community false the bottom selection is left as it is, and only the top tab
        // changes.
        if (community)
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_community);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).select();
    }

    protected View page(Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type, and fails the test naming
        // the type when none is found.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type.getName());
    }

    /** Taps the card with the title on the page. */
    protected void openCard(boolean community, int tab, String title) throws Exception {
        showPage(community, tab);
        View pager = main.findViewById(R.id.viewPager);
        // Waits first, because the page loads its cards asynchronously.
        waitForText(pager, title);
        tapRow(pager, title);
    }
}
