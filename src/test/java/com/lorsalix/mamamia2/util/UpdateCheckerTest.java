/*
 * Runs UpdateChecker against a server whose latest version is the app's own, first silently
 * through checkForUpdate(activity, false) and then on request through check(activity, true). The
 * silent check must show neither a dialog nor a toast, and the requested one shows no dialog but
 * the up-to-date toast. The checker works on a thread named UpdateChecker and shows its results
 * through the main looper, so awaitCheck joins that thread and then idles the looper.
 */
package com.lorsalix.mamamia2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorsalix.mamamia2.view.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest extends AppCase {

    /** The server's latest version is the app's own (manifest versionCode). */
    @Test
    public void silentCheckStaysQuietAndAskedCheckSaysUpToDate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Idling first flushes setup work, so the toast count below reflects the state before any
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        int toasts = ShadowToast.shownToastCount();

        new UpdateChecker().checkForUpdate(activity, false);
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An unchanged toast count means the silent check showed nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());

        new UpdateChecker().check(activity, true);
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins every live thread named UpdateChecker for up to 10 s each, then runs what those
     * threads posted to the main looper. A thread that has not started yet is not found and is not
     * waited for.
     */
    private static void awaitCheck() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UpdateChecker")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
