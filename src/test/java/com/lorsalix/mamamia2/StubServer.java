/*
 * Lets tests that do not extend AppCase bring up a ForumServer and send the app's requests to it.
 * The caller owns the returned server and must stop it.
 */
package com.lorsalix.mamamia2;

import com.lorsalix.mamamia2.util.Settings;

import forumstub.ForumServer;

/** Starts the forum server stand-in on a loopback port and points the app's host setting at it. */
public final class StubServer {

    private StubServer() {
    }

    public static ForumServer start() throws Exception {
        // Port 0 lets the system pick a free port, and port() reports the one chosen so that the
        // host setting can carry it.
        ForumServer server = ForumServer.start(0);
        Settings.getInstance().put("debug_host", "127.0.0.1:" + server.port());
        return server;
    }
}
