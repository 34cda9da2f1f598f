/*
 * Runs Analytics end to end against the ForumServer from AppCase. Events are recorded into a
 * SQLite database at a given path, upload sends the pending ones, and sent rows leave the table.
 * Calling upload twice and then counting the server's events by name shows that each event went
 * out exactly once, and an empty events table afterwards shows that nothing stays pending.
 */
package com.lorsalix.mamamia2.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.view.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppCase {

    /** A database of its own: the stat threads of earlier tests in this JVM still upload from the app's. */
    @Test
    public void recordedEventsAreUploadedOnceThenDropped() throws Exception {
        AppMain app = AppMain.getInstance();
        String dbPath = new File(app.getFilesDir(), "stat.db").getPath();
        // This instance gets its own path; start is called before any record.
        Analytics analytics = new Analytics(dbPath);
        analytics.start();
        // This covers one event with a value and one without, so both forms of record are
        // uploaded.
        analytics.record("Test.Pair", "v1");
        analytics.record("Test.Plain");

        analytics.upload();
        // If the first upload did not drop its rows, this second call would send them again and
        // the counts below would be 2.
        analytics.upload();   // nothing pending any more

        assertEquals(1, received("Test.Plain").size());
        ArrayList<JSONObject> pair = received("Test.Pair");
        assertEquals(1, pair.size());
        assertEquals("v1", pair.get(0).getString("value"));
        // Each uploaded event carries AppMain's device UUID as deviceId.
        assertEquals(app.getDeviceUuid().toString(), pair.get(0).getString("deviceId"));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        // Reads the file directly rather than through Analytics, so the check does not depend on
        // its own bookkeeping.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
        db.close();
    }

    /**
     * Filters every stat event the server has received by name. Counting per name keeps events
     * that other threads in the JVM send from upsetting the totals.
     */
    private ArrayList<JSONObject> received(String name) {
        ArrayList<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.statEvents()) {
            if (name.equals(event.getString("name"))) {
                found.add(event);
            }
        }
        return found;
    }
}
