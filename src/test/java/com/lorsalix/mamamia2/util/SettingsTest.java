/*
 * Writes values through Settings, reads the preferences file directly, then reads everything back
 * through a new Settings instance. That shows each put is written at once, that a null put leaves
 * nothing readable, and that a value read with a default of another type gives the default.
 */
package com.lorsalix.mamamia2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppCase {

    @Test
    public void everyPutIsWrittenAndReadBackByANewInstance() throws Exception {
        Settings old = Settings.getInstance();
        old.put("username", "alice");
        old.put("userid", 7);
        old.put("token", "t");
        // After a null put, the fresh instance must read null for token rather than "t".
        old.put("token", (String) null);
        old.put("themeId", "dark");

        File file = new File(AppMain.getInstance().getDataDir(), "shared_prefs/settings.xml");
        // The int 7 appears in the file as a string element, yet the int-default get below returns
        // 7.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<string name=\"userid\">7</string>"));

        Settings fresh = new Settings();
        // Constructing Settings replaces the singleton, so getInstance now returns the new object
        // that read the file.
        assertSame(fresh, Settings.getInstance());
        assertEquals("alice", fresh.get("username", null));
        assertEquals(7, fresh.get("userid", -2));
        assertNull(fresh.get("token", null));
        // themeId holds the string "dark", so reading it with an int default returns the default
        // -2.
        assertEquals(-2, fresh.get("themeId", -2));
    }
}
