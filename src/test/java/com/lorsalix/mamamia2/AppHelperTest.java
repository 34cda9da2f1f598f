/*
 * Writes a long text and then a shorter one to the same temporary file, then appends, checking
 * each result with AppHelper.readTextFile.
 */
package com.lorsalix.mamamia2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

public class AppHelperTest {

    @Test
    public void shorterTextWrittenOverAFileReplacesIt() throws Exception {
        File file = File.createTempFile("text", ".txt");
        file.deleteOnExit();
        AppHelper.writeTextFile(file.getPath(), "a longer first text", false);
        // The text is shorter than the first one, so bytes left over from that write would show
        // after "short" if a false last argument did not truncate.
        AppHelper.writeTextFile(file.getPath(), "short", false);
        assertEquals("short", AppHelper.readTextFile(file.getPath()));
        // A true last argument adds to the end of what is already there.
        AppHelper.writeTextFile(file.getPath(), " more", true);
        assertEquals("short more", AppHelper.readTextFile(file.getPath()));
    }
}
