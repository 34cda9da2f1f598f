/*
 * Lets an exception escape a named thread and checks that it ends up as a dump file under
 * files/crash holding the message. CrashHandler.uploadDumps must then send each dump to the server
 * and delete it.
 */
package com.lorsalix.mamamia2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends AppCase {

    @Test
    public void uncaughtExceptionLeavesADumpThatUploadSendsAndDeletes() throws Exception {
        AppMain app = AppMain.getInstance();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("test crash");
            }
        }, "CrashingThread");
        thread.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so once join
        // returns the dump has been written.
        thread.join();

        File dir = new File(app.getFilesDir(), "crash");
        File[] dumps = dir.listFiles();
        assertTrue(dumps != null && dumps.length > 0);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8").contains("test crash"));

        CrashHandler.uploadDumps();
        // An empty directory right after the call shows that uploadDumps finishes its sending and
        // deleting before it returns.
        assertEquals(0, dir.listFiles().length);
        boolean received = false;
        // Any received dump naming both the thread and the message counts, since the server keeps
        // every dump by key.
        for (String text : server.crashDumps().values()) {
            received |= text.contains("CrashingThread") && text.contains("test crash");
        }
        assertTrue(received);
    }
}
