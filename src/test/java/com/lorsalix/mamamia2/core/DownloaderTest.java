/*
 * Calls Downloader.download against the ForumServer from AppCase. A picture the server has is
 * stored byte for byte at the destination and the call returns true. A picture it lacks returns
 * false and leaves no file at the destination.
 */
package com.lorsalix.mamamia2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest extends AppCase {

    /**
     * Requests under this prefix are expected to reach AppCase's server, whose pictures are the
     * forumstub/pictures resources compared below.
     */
    private static final String PICTURES = "http://config.example/MamaMia2/Release/Picture/";

    @Test
    public void fileAppearsOnlyWhenTheWholeBodyArrived() throws Exception {
        File dest = new File(AppMain.getInstance().getCacheDir(), "pic.png");
        // The four empty strings, the false and the null are passed as they stand. The true result
        // means the whole body was stored at dest.
        assertTrue(Downloader.download("", "", "", "", PICTURES + "pic_circle.png", false, dest.getPath(), null));
        assertArrayEquals(resource("/forumstub/pictures/pic_circle.png"), Files.readAllBytes(dest.toPath()));

        File missing = new File(AppMain.getInstance().getCacheDir(), "none.png");
        // An unknown name must make download return false and leave neither a partial nor an empty
        // file behind.
        assertFalse(Downloader.download("", "", "", "", PICTURES + "none.png", false, missing.getPath(), null));
        assertFalse(missing.exists());
    }

    /**
     * Reads a classpath resource fully into memory. With a non-empty buffer, read returns -1 only
     * at the end of the stream and never 0, so the > 0 test stops only at the end. A missing
     * resource gives a null stream and a NullPointerException.
     */
    private static byte[] resource(String name) throws Exception {
        InputStream in = DownloaderTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
