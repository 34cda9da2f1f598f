/*
 * Checks when RefreshListView calls its refresh and load-more callbacks: the listener counts each
 * call, and every layout() pass relayouts the list and drains the main looper so any work the list
 * posted has run before the counts are read. One test shows how no-more-data, re-enabling
 * load-more and finishLoadMore gate loads; the other shows that a pull-down refresh blocks loads
 * until finishRefresh.
 */
package com.lorsalix.mamamia2.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshListViewTest {

    private RefreshListView list;
    /**
     * Counters written only by the listener; JUnit makes a new instance per test, so each test
     * starts at zero.
     */
    private int refreshes;
    private int loads;

    /** Three rows, so the load-more footer is in view. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RefreshListView(activity, null);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        list.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        // The list is attached to the activity so requestLayout leads to a real layout pass.
        activity.setContentView(list);
        layout();
    }

    @Test
    public void noMoreDataHoldsUntilLoadMoreIsEnabledAgain() {
        list.setLoadMoreEnable(true);
        list.setNoMoreData();
        // With no-more-data set, a layout pass must not ask for a load even though the footer is
        // in view.
        layout();
        assertEquals(0, loads);

        list.setLoadMoreEnable(true);
        // Re-enabling load-more lifts no-more-data, yet two passes give only one load because the
        // first stays in progress.
        layout();
        layout();
        assertEquals(1, loads);   // once, until finishLoadMore

        list.finishLoadMore();
        // finishLoadMore ends the pending load, so the next pass may load again.
        layout();
        assertEquals(2, loads);
    }

    @Test
    public void pullDownRefreshesOnceAndClearsNoMoreData() {
        list.setLoadMoreEnable(true);
        list.setNoMoreData();
        // A finger goes down at y=100, moves to 300 then 500 and lifts there, a 400-pixel downward
        // pull over 30 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 500, 0));
        layout();
        assertEquals(1, refreshes);
        // Refreshing suppresses load-more, and no-more-data is still set, so no load is counted.
        assertEquals(0, loads);   // not while refreshing

        list.finishRefresh();
        // Once the refresh ends a load happens, which shows the refresh also cleared the earlier
        // no-more-data.
        layout();
        assertEquals(1, loads);
    }

    /**
     * Requesting layout alone does nothing until the main looper is idled, which runs the pass and
     * any callbacks it posted.
     */
    private void layout() {
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
