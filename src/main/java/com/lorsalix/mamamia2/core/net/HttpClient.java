/*
 * Runs HTTP exchanges for the app in two ways. submit puts a task of request items on a blocking
 * queue that four worker threads take from. Each worker runs one task's items in order and calls
 * the listener after each item and once at the end. execute runs a single exchange and waits for
 * it. Both go through exchange, which answers cached bodies directly, redirects the URL by the
 * host setting and tries a failed connect once more. The tasks map and each task's flag,
 * connection slot and callback lock are shared by submit, cancel, shutdown and the workers, which
 * is how cancel can stop a task at any stage.
 */
package com.lorsalix.mamamia2.core.net;

import android.os.Looper;
import android.util.Log;

import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.util.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's HTTP client: tasks of one or more request items wait in a queue and are run by the
 * queue's worker threads over HttpURLConnection. Callbacks run on the worker that ran the task.
 */
public class HttpClient {

    /** Settings key: "host:port" that every request goes to instead of the host in its URL. */
    private static final String HOST_KEY = "debug_host";

    /**
     * Up to four tasks run at the same time; the items inside one task never run in parallel.
     */
    private static final int WORKER_COUNT = 4;

    /**
     * exchange reads the current config once at its start, so a new config applies from the next
     * exchange on and never to one in flight.
     */
    public static class ClientConfig {
        public int timeoutMs = 15 * 1000;     // connect and read timeout of one exchange
        public int retryDelayMs = 0;          // a failed connect is tried once more after this delay
    }

    /**
     * One request of a task. body null sends a GET, otherwise a POST with the body. The key of the
     * one-argument form (AppHelper's cache key) is not kept: nothing reads it.
     */
    public static class ApiItem {
        public String url;
        public byte[] body;
        public String contentType;
        public byte[] cachedBody;             // set: answered with this body, without network

        public ApiItem(String key) {
        }

        public ApiItem(String url, byte[] body) {
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Callbacks of a task, on a worker thread: onItem once per item in order, then onTaskEnd once.
     * A cancelled task gets no further callback.
     */
    public interface TaskListener {
        void onItem(ApiItem[] items, int index, Response.ApiRecord record);
        void onTaskEnd(ApiItem[] items);
    }

    /**
     * State shared between a worker and cancel. The flag is checked before every item and every
     * callback. connection holds the live connection only while an exchange runs. callbackLock is
     * held for the whole of each listener call.
     */
    private class Task {
        final long id;
        final ApiItem[] items;
        final TaskListener listener;
        final ReentrantLock callbackLock = new ReentrantLock();
        volatile boolean cancelled = false;
        volatile HttpURLConnection connection;

        Task(long id, ApiItem[] items, TaskListener listener) {
            this.id = id;
            this.items = items;
            this.listener = listener;
        }
    }

    /**
     * The task queue and its worker threads; tasks submitted before start() wait. Each client
     * starts its queue once.
     */
    public class RequestQueue {
        private final LinkedBlockingQueue<Task> pending = new LinkedBlockingQueue<>();
        private final ArrayList<NamedThread> workers = new ArrayList<>();
        private volatile boolean stopped = false;

        /**
         * Each worker loops taking tasks until stopped is set, and runs every task it takes to its
         * end before it looks at the flag again.
         */
        public synchronized void start() {
            for (int i = 0; i < WORKER_COUNT; i++) {
                NamedThread worker = new NamedThread("HttpClient.Worker-" + i) {
                    @Override
                    public void run() {
                        while (!stopped) {
                            Task task;
                            try {
                                task = pending.take();
                            } catch (InterruptedException e) {
                                // An interrupt, as stop sends, only wakes take. The loop then
                                // rereads stopped and exits, or waits again if the client is still
                                // running.
                                continue;
                            }
                            runTask(task);
                        }
                    }
                };
                workers.add(worker);
                worker.start();
            }
        }

        /**
         * Clearing the queue drops tasks no worker took yet, and the interrupt wakes workers
         * blocked in take. A worker inside runTask finishes that task first; through shutdown it
         * was marked cancelled, so it gives no more callbacks.
         */
        synchronized void stop() {
            stopped = true;
            pending.clear();
            for (NamedThread worker : workers) {
                worker.interrupt();
            }
        }
    }

    /**
     * Volatile so that a config set from any thread is seen by the next exchange.
     */
    private volatile ClientConfig config = new ClientConfig();
    private final RequestQueue queue = new RequestQueue();
    private final AtomicLong lastId = new AtomicLong(0);
    /**
     * Ids of tasks submitted and not yet ended or cancelled, guarded by its own monitor. cancel
     * looks ids up here, which is why an id missing from it is ignored.
     */
    private final HashMap<Long, Task> tasks = new HashMap<>();

    public void setConfig(ClientConfig cfg) {
        config = cfg;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Stops the workers; pending tasks are dropped without callbacks.
     */
    public void shutdown() {
        // Every live task is marked cancelled first, so a worker already inside one skips its
        // remaining callbacks before stop drops the rest of the queue.
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                task.cancelled = true;
            }
            tasks.clear();
        }
        queue.stop();
    }

    /**
     * Queues a task and returns its id (1, 2, 3, ...). No callback runs inside this call.
     */
    public long submit(ApiItem[] items, TaskListener listener) {
        // The task is registered in the map before it is queued. Its id can therefore be cancelled
        // as soon as it is returned, and a worker finishing it always finds the entry to remove.
        Task task = new Task(lastId.incrementAndGet(), items, listener);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        queue.pending.add(task);
        return task.id;
    }

    /**
     * After this returns, no callback of the task starts; a callback running on a worker at that
     * moment is waited for. Unknown and finished ids are ignored.
     */
    public void cancel(long id) {
        Task task;
        synchronized (tasks) {
            task = tasks.remove(id);
        }
        if (task == null) {
            return;
        }
        task.cancelled = true;
        // A task that is still queued never reaches a worker; one already taken is stopped by the
        // flag set just before.
        queue.pending.remove(task);
        // Disconnecting makes a blocking connect, write or read in exchange fail at once. Because
        // cancelled is already set, exchange does not retry that failure.
        HttpURLConnection conn = task.connection;
        if (conn != null) {
            conn.disconnect();
        }
        // Taking and releasing the lock waits out a callback that is running now; any later
        // callback checks cancelled under the same lock and is skipped. The lock is reentrant, so
        // cancelling a task from inside its own callback does not block.
        task.callbackLock.lock();
        task.callbackLock.unlock();
    }

    /**
     * One exchange, waited for. On the UI thread it runs on a helper thread, since the UI thread
     * may not open sockets.
     */
    public Response.ApiRecord execute(final ApiItem item) {
        // Off the main thread the exchange runs on the caller. It is passed no task, so nothing
        // can cancel it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return exchange(item, null);
        }
        final Response.ApiRecord[] result = new Response.ApiRecord[1];
        NamedThread t = new NamedThread("HttpClient.Execute") {
            @Override
            public void run() {
                result[0] = exchange(item, null);
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the helper thread keeps running and the caller
            // gets a record with status -1 and the interrupt as its error.
            Response.ApiRecord record = new Response.ApiRecord();
            record.error = e;
            return record;
        }
        return result[0];
    }

    /**
     * The host setting: with "debug_host" = "host:port" set, scheme and host of url are replaced by
     * "http://host:port"; path and query stay. Unset, url is returned as it is.
     */
    public static String applyHost(String url) {
        String host = Settings.getInstance().getString(HOST_KEY, null);
        if (host == null) {
            return url;
        }
        // Everything from the first '/', '?' or '#' after "://" is kept as the rest. The scheme,
        // the server and its port are all replaced, and a URL with nothing after the server keeps
        // an empty rest.
        int schemeEnd = url.indexOf("://");
        int restStart = url.length();
        for (int i = schemeEnd + 3; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                restStart = i;
                break;
            }
        }
        return "http://" + host + url.substring(restStart);
    }

    /**
     * Items run one after another on this worker. A failed item still gets its onItem call with
     * the failure record, and the task goes on. Exceptions thrown by the listener are logged and
     * do not end the task. onTaskEnd follows the last item unless the task was cancelled. The id
     * leaves the map last, so cancel stays effective until both kinds of callback are done.
     */
    private void runTask(Task task) {
        for (int i = 0; i < task.items.length && !task.cancelled; i++) {
            Response.ApiRecord record = exchange(task.items[i], task);
            // The flag is checked under the lock. This lets cancel wait for a running callback and
            // then be sure that no other one starts.
            task.callbackLock.lock();
            try {
                if (!task.cancelled) {
                    task.listener.onItem(task.items, i, record);
                }
            } catch (Exception e) {
                Log.e("Mamamia2.Exception", "HttpClient onItem", e);
            } finally {
                task.callbackLock.unlock();
            }
        }
        task.callbackLock.lock();
        try {
            if (!task.cancelled) {
                task.listener.onTaskEnd(task.items);
            }
        } catch (Exception e) {
            Log.e("Mamamia2.Exception", "HttpClient onTaskEnd", e);
        } finally {
            task.callbackLock.unlock();
        }
        synchronized (tasks) {
            tasks.remove(task.id);
        }
    }

    /**
     * Turns one item into a record and never throws. A cached body gives status 200 with fromCache
     * set. Otherwise the record holds the status and whole body of the reply, or status -1 with
     * the exception. task is null when called from execute.
     */
    private Response.ApiRecord exchange(ApiItem item, Task task) {
        Response.ApiRecord record = new Response.ApiRecord();
        if (item.cachedBody != null) {
            record.status = 200;
            record.body = item.cachedBody;
            record.fromCache = true;
            return record;
        }
        // One snapshot of the config serves both attempts.
        ClientConfig cfg = config;
        boolean retried = false;
        while (true) {
            HttpURLConnection conn = null;
            boolean connected = false;
            try {
                // The host setting is read on every attempt, so a change to it applies to the
                // retry as well.
                conn = (HttpURLConnection) new URL(applyHost(item.url)).openConnection();
                conn.setConnectTimeout(cfg.timeoutMs);
                conn.setReadTimeout(cfg.timeoutMs);
                conn.setUseCaches(false);
                if (item.body != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The body length is known, so the request is streamed with a fixed length.
                    // The Content-Type defaults to JSON in UTF-8 when the item names none.
                    conn.setFixedLengthStreamingMode(item.body.length);
                    conn.setRequestProperty("Content-Type",
                            item.contentType != null ? item.contentType : "application/json; charset=UTF-8");
                }
                // The connection is published before the flag is read, and cancel sets the flag
                // before it reads the connection. With both fields volatile, one side always sees
                // the other, so a cancel during setup either disconnects this connection or stops
                // the exchange here.
                if (task != null) {
                    task.connection = conn;
                    if (task.cancelled) {
                        throw new IOException("cancelled");
                    }
                }
                conn.connect();
                // Only failures before this point are retried, so a POST whose connection was made
                // is never sent a second time by the retry.
                connected = true;
                if (item.body != null) {
                    OutputStream out = conn.getOutputStream();
                    out.write(item.body);
                    out.close();
                }
                record.status = conn.getResponseCode();
                // Statuses of 400 and above carry their body on the error stream, which can be
                // null; the record then has a status and no body.
                InputStream in = record.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        buf.write(chunk, 0, n);
                    }
                    in.close();
                    record.body = buf.toByteArray();
                }
                return record;
            } catch (Exception e) {
                boolean cancelled = task != null && task.cancelled;
                // Example: with retryDelayMs 0, a refused connect is tried again at once. A second
                // failure, a cancel, or an interrupt during the delay ends with the failure
                // record.
                if (!connected && !retried && !cancelled) {
                    retried = true;
                    try {
                        Thread.sleep(cfg.retryDelayMs);
                        continue;
                    } catch (InterruptedException ie) {
                    }
                }
                // Any failure after the status was read, such as a broken body, still ends as
                // status -1 with no body.
                record.status = -1;
                record.body = null;
                record.error = e;
                return record;
            } finally {
                // This runs on every attempt, also before continue, so each try gets a new
                // connection and cancel never finds a finished one in the slot.
                if (task != null) {
                    task.connection = null;
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
