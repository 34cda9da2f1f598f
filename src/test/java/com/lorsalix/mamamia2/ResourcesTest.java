/*
 * Inflates the main_act layout with the app's light theme and checks that each id resolves to the
 * expected support or design widget class. It also checks that the bottom navigation menu starts
 * with nav_home, so a change in widget types or menu order shows up here.
 */
package com.lorsalix.mamamia2;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain android.app.Application runs in place of the manifest's application class, so nothing
 * of the app starts before inflation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void mainLayoutInflatesSupportWidgets() {
        // Wrapping the context in AppTheme_Light gives the support and design widgets the theme
        // attributes they read while inflating, whatever theme the bare Application has.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Light);
        // A null parent is enough here, because only the view tree and its ids are inspected, not
        // layout params.
        View root = LayoutInflater.from(context).inflate(R.layout.main_act, null);
        assertTrue(root.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(root.findViewById(R.id.tabLayout) instanceof TabLayout);
        assertTrue(root.findViewById(R.id.viewPager) instanceof ViewPager);
        BottomNavigationView navigation = (BottomNavigationView) root.findViewById(R.id.navigation);
        // The nav_home item must be at index 0 of the menu, not just present somewhere in it.
        assertTrue(navigation.getMenu().getItem(0).getItemId() == R.id.nav_home);
    }
}
