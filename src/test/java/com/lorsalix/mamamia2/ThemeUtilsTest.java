/*
 * Drives ThemeUtils' timeout helpers on Robolectric's paused main looper. scheduleTimeout posts a
 * runnable that shows the busy bar through one Handler, and cancelTimeout, called on a different
 * Handler, must still remove that bar. The child count of the activity's content view is the only
 * thing observed, so every step is followed by advancing or idling the looper.
 */
package com.lorsalix.mamamia2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeUtilsTest {

    /** As in EditorWikiFilterAct: the timeout runs on the activity's own handler, the cancel on another. */
    @Test
    public void cancelTimeoutRemovesBusyBarShownThroughAnotherHandler() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the Handler that showLoading receives, deliberately not the one that schedules
        // and cancels.
        final Handler shownBy = new Handler(Looper.getMainLooper());
        Handler cancelledBy = new Handler(Looper.getMainLooper());
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                ThemeUtils.showLoading(shownBy, activity);
            }
        };
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // This is the baseline, so the assertions measure only the view that showLoading adds.
        int before = content.getChildCount();

        ThemeUtils.scheduleTimeout(cancelledBy, timeout);
        // Advancing the looper clock two seconds lets the scheduled timeout run, and one extra
        // child shows that showLoading added exactly one view.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(before + 1, content.getChildCount());

        ThemeUtils.cancelTimeout(cancelledBy, timeout);
        // Idling runs anything that cancelTimeout posted, so a removal done on the looper is
        // finished before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, content.getChildCount());
    }
}
