/*
 * Stores usage events in a local SQLite table and uploads them in batches. Each record call queues
 * a (time, name, value) row in memory. openDb moves the queue into the table whenever the database
 * can be opened, and counts rows in pendingCount. upload reads the oldest rows under the lock,
 * sends them without holding it, then deletes every row up to the highest sent id once the server
 * accepts. The constructor replaces the shared instance, so getInstance returns the latest one, or
 * null before any is built.
 */
package com.lorsalix.mamamia2.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;

import java.util.ArrayList;

/**
 * Usage events. Each event is a row (time, name, value) in the SQLite database at dbPath; upload()
 * sends pending rows to the stat server and deletes them once it has them. Events recorded while
 * the database cannot be opened yet (no storage permission) wait in memory.
 */
public class Analytics {

    private static final String UPLOAD_URL = "http://config.example/product/app/stat/upload";

    /**
     * Rows read per upload; any further rows wait for later calls.
     */
    private static final int UPLOAD_BATCH = 100;

    /**
     * After a rejected upload, upload returns at once until this much time has passed.
     */
    private static final long RETRY_WAIT_MS = 30 * 1000L;

    private static Analytics instance = null;

    /**
     * Told after each upload that the server accepted.
     */
    public static class StatEntry {
        public void onUploaded(int count) {
            Log.d("Mamamia2", "stat uploaded " + count);
        }
    }

    private final String dbPath;
    private SQLiteDatabase db = null;
    /**
     * Rows not yet written, each {time in millis, name, value}, in the order recorded.
     */
    private final ArrayList<Object[]> waiting = new ArrayList<>();
    /**
     * Rows in the table not yet accepted by the server, so upload can return without a query.
     */
    private int pendingCount = 0;
    private long startTime;
    /**
     * 0 lets the first upload go at once.
     */
    private long nextUploadTime = 0;
    private StatEntry listener = null;

    public Analytics(String dbPath) {
        this.dbPath = dbPath;
        instance = this;
    }

    public static Analytics getInstance() {
        return instance;
    }

    public synchronized void start() {
        startTime = System.currentTimeMillis();
        openDb();
    }

    public synchronized void setListener(StatEntry listener) {
        this.listener = listener;
    }

    public void record(String event) {
        insert(event, null);
    }

    public void record(String event, String value) {
        insert(event, value);
    }

    public void record(String event, long value) {
        // Numbers are stored as decimal text, so 42 becomes "42".
        insert(event, String.valueOf(value));
    }

    /**
     * track, logEvent, trackEvent and onEvent are other names for record.
     */
    public void track(String event) {
        record(event);
    }

    public void logEvent(String event) {
        record(event);
    }

    public void trackEvent(String event) {
        record(event);
    }

    public void onEvent(String event) {
        record(event);
    }

    /**
     * A session mark; the value is the number of seconds since start().
     */
    public void recordSession() {
        // Integer division drops the fraction: 2.9 s after start records "2".
        insert("App.Session", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
    }

    /**
     * Writes the events still waiting in memory, if the database can be opened now.
     */
    public synchronized void flush() {
        openDb();
    }

    /**
     * Sends up to UPLOAD_BATCH pending events. Returns at once when nothing is pending; after a
     * failed upload the next try waits RETRY_WAIT_MS.
     */
    public void upload() {
        long maxId = -1;
        int count = 0;
        JSONArray events = new JSONArray();
        synchronized (this) {
            // Both counts are checked, so rows still in memory get a chance to be written and
            // sent.
            if (pendingCount == 0 && waiting.isEmpty()) {
                return;
            }
            // openDb also writes the waiting rows, so the query below sees them.
            if (System.currentTimeMillis() < nextUploadTime || openDb() == null) {
                return;
            }
            // AUTOINCREMENT ids only grow, so the oldest rows come first and every row up to maxId
            // is in this batch.
            Cursor cursor = db.rawQuery("SELECT id, time, name, value FROM events ORDER BY id LIMIT ?",
                    new String[]{String.valueOf(UPLOAD_BATCH)});
            try {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject();
                    event.put("id", cursor.getLong(0));
                    event.put("time", cursor.getLong(1));
                    event.put("name", cursor.getString(2));
                    event.put("value", cursor.getString(3));
                    events.add(event);
                    maxId = cursor.getLong(0);
                    count++;
                }
            } finally {
                cursor.close();
            }
            if (count == 0) {
                // An empty table means nothing is pending, so the count is reset and later calls
                // return early.
                pendingCount = 0;
                return;
            }
        }

        // The network call runs outside the lock, so record can keep adding rows meanwhile. Those
        // rows get ids above maxId and survive the delete.
        HttpClient client = AppMain.getInstance().getHttpClient();
        JSONObject body = new JSONObject();
        body.put("deviceId", AppMain.getInstance().getDeviceUuid().toString());
        body.put("events", events);
        Response.ApiRecord record;
        try {
            record = client.execute(new HttpClient.ApiItem(UPLOAD_URL, body.toJSONString().getBytes("UTF-8")));
        } catch (Exception e) {
            return;
        }

        StatEntry entry;
        synchronized (this) {
            if (!record.isOk()) {
                nextUploadTime = System.currentTimeMillis() + RETRY_WAIT_MS;
                return;
            }
            // Deleting by id bound rather than by count keeps rows added during the upload.
            db.delete("events", "id <= ?", new String[]{String.valueOf(maxId)});
            pendingCount = Math.max(0, pendingCount - count);
            // The listener is read under the lock but called outside it.
            entry = listener;
        }
        if (entry != null) {
            entry.onUploaded(count);
        }
    }

    private synchronized void insert(String event, String value) {
        waiting.add(new Object[]{System.currentTimeMillis(), event, value});
        // Writes the row now if the database opens; otherwise the row stays in waiting for a later
        // call.
        openDb();
    }

    /**
     * Opens the database when it is not open yet and moves the waiting events into it. Returns
     * null while it cannot be opened.
     */
    private SQLiteDatabase openDb() {
        if (db == null) {
            try {
                // Any failure leaves db null, so every later call tries to open it again.
                db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "time INTEGER, name TEXT, value TEXT)");
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events", null);
                try {
                    // The count starts from rows left by earlier runs.
                    pendingCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                db = null;
                return null;
            }
        }
        for (Object[] row : waiting) {
            db.execSQL("INSERT INTO events (time, name, value) VALUES (?, ?, ?)", row);
            pendingCount++;
        }
        waiting.clear();
        return db;
    }
}
