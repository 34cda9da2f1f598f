/*
 * Runs the launch path without MainScreenCase: each test starts its own server and EntranceAct,
 * which must request permission with request code 1 when it is created. The tests deliver the
 * permission result by calling onRequestPermissionsResult directly, then follow the screens
 * started from there with next. CommonService is registered for binding, so screens that bind it
 * get the binder of a service Robolectric set up.
 */
package com.lorsalix.mamamia2.view;

import static com.lorsalix.mamamia2.view.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.Service.CommonService;
import com.lorsalix.mamamia2.StubServer;
import com.lorsalix.mamamia2.view.board.BoardHeadlineFragment;

import forumstub.ForumServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen asks for storage, then goes through the splash to the main screen's headlines. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * The one permission EntranceAct asks for, passed back unchanged in the result call.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private final Application app = RuntimeEnvironment.getApplication();
    private ForumServer server;
    private EntranceAct entrance;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The binder comes from a service Robolectric built and bound, as Ui.startApp does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommonService.class),
                Robolectric.setupService(CommonService.class).onBind(null));
        entrance = Robolectric.buildActivity(EntranceAct.class).setup().get();
        assertEquals(1, shadowOf(entrance).getLastRequestedPermission().requestCode);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start a fresh server.
        server.stop();
    }

    @Test
    public void grantedPermissionLeadsToHeadlinesFromServer() throws Exception {
        // The grant is also recorded in the shadow, so later permission checks by the app agree
        // with the result array.
        shadowOf(app).grantPermissions(STORAGE);
        entrance.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
        WelcomeAct welcome = next(entrance, WelcomeAct.class);
        // MainAct is taken only after WelcomeAct finishes itself.
        waitFor(finishing(welcome));
        MainAct main = next(welcome, MainAct.class);
        Fragment headlines = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof BoardHeadlineFragment)
                headlines = f;
        waitForText(headlines.getView(), "孕晚期失眠怎么办？");
        // The headlines come from the server, and the entrance screen must have finished.
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void refusedPermissionClosesAppWithToast() {
        entrance.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        // An idle lets the toast post before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.give_storage_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(entrance.isFinishing());
    }

    @Test
    public void splashLeftBeforeItsCountdownEndsOpensNothing() {
        // Robolectric keeps started intents for the whole application, so earlier ones are cleared
        // and none can be mistaken for one the splash started.
        shadowOf(app).clearNextStartedActivities();
        ActivityController<WelcomeAct> welcome = Robolectric.buildActivity(WelcomeAct.class).setup();
        welcome.get().onBackPressed();
        welcome.pause().stop().destroy();
        // Two seconds of main-looper time pass after the splash is destroyed; nothing may start in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
    }
}
