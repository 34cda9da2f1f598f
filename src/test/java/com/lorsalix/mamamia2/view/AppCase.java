/*
 * Base for tests that need the running app. Before each test it starts the app through Ui.startApp
 * and keeps the returned ForumServer in server for subclasses; after each test it closes the
 * screens and stops that server.
 */
package com.lorsalix.mamamia2.view;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;

/** The app started against the stand-in as EntranceAct starts it (Ui.startApp); its screens closed and the stand-in stopped after. */
public abstract class AppCase {

    protected ForumServer server;

    @Before
    public void startApp() throws Exception {
        server = Ui.startApp();
    }

    @After
    public void stopApp() {
        // Clearing ActivityStack keeps screens opened by this test out of the next one.
        ActivityStack.clear();
        server.stop();
    }
}
