/*
 * Runs a background thread that loads startup configuration from the server and repeats until the
 * required pieces are present. Each pass fires a sort-order file fetch without waiting for it. It
 * then fetches, in turn, the server list, the server public key, the board list and the
 * encyclopedia tag groups, blocking on a CountDownLatch after each request until its onFinish
 * callback runs. Every request's task id goes into pendingIds under stateLock when issued and is
 * removed when finished, so stop() can interrupt the thread and cancel whatever is still
 * outstanding. If a pass leaves the key, boards or user list missing, the thread pauses, waits for
 * a mobile or Wi-Fi connection and tries again.
 */
package com.lorsalix.mamamia2.forum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.util.Settings;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ConfigUpdater {

    /**
     * Encyclopedia tag groups from the first successful load; kept across passes so later passes
     * skip that request and only redo the name lookups. Written from a request callback and read
     * by the update thread after its latch releases.
     */
    private ArrayList<ForumApi.TagGroup>    groups      = null;
    /**
     * Ids of requests issued but not yet finished; all access goes through AppHelper with
     * stateLock, since callbacks remove ids while the thread adds them and stop() snapshots them.
     */
    private TreeSet<Long>                   pendingIds  = new TreeSet<>();
    private ReentrantLock                   stateLock   = new ReentrantLock();

    /**
     * Used only to reach the connectivity service in waitForNetwork.
     */
    private Context context;


    /**
     * Worker body; leaves its loop by break once a pass needs no retry, or through the outer catch
     * when interrupted or when a step throws.
     */
    NamedThread updateThread = new NamedThread("getPreData") {

        @Override
        public void run() {
            super.run();

            try {
                while( true ) {

                    ////////////////////////////
                    //获取排序份文件
                    ////////////////////////////
                    {
                        // The id is known only once fetchFile returns, so it lives in a final
                        // holder that the callback can read later in onFinish.
                        final AtomicLong taskId = new AtomicLong();
                        taskId.set(ForumApi.fetchFile("http://config.example/product/app/config/defaultsort.txt", "", 3600000L, new ForumApi.RequestCallback() {
                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] items, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                // Failed or unhandled replies return false before any parsing.
                                if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                    return false;
                                }

                                try {
                                    // The body arrives as raw bytes and is decoded as UTF-8 JSON;
                                    // each board type takes its order string from its own key, so
                                    // a missing key passes null to setSortOrder.
                                    JSONObject json = JSON.parseObject(new String((byte[])result.data, "utf-8"));
                                    AppHelper.setSortOrder(AppConfig.BoardType.HEADLINE,    json.getString("headline"));
                                    AppHelper.setSortOrder(AppConfig.BoardType.NEWS,        json.getString("information"));
                                    AppHelper.setSortOrder(AppConfig.BoardType.WIKI,        json.getString("encyclopedia"));
                                    AppHelper.setSortOrder(AppConfig.BoardType.FORUM,       json.getString("forum"));
                                    AppHelper.setSortOrder(AppConfig.BoardType.ASKS,        json.getString("questionanswer"));

                                } catch (Exception ex) {
                                    // A parse failure is only printed; the callback still returns
                                    // true below.
                                    ex.printStackTrace();
                                }

                                return true;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] vReqs) {
                                super.onFinish(vReqs);
                                AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                            }
                        }));

                        // No latch here, so the loop moves on to the server list while this
                        // request may still be running.
                        AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                    }

                    ////////////////////////////
                    //获取服务器名单
                    ////////////////////////////
                    {
                        // A count of one makes the thread wait at the await below until onFinish
                        // fires, whether the request succeeded or not.
                        final CountDownLatch latch = new CountDownLatch(1);
                        final AtomicLong taskId = new AtomicLong();
                        taskId.set(ForumApi.fetchFile("https://config.example/product/app/config/serverlist.txt", "", 1L, new ForumApi.RequestCallback() {
                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] items, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                    return false;
                                }

                                try {
                                    JSONObject data = JSON.parseObject(new String((byte[])result.data, "utf-8"));
                                    JSONArray servers = data.getJSONArray("servers");
                                    // Scans every entry; only entries named dataserver write their
                                    // host to Settings, and if several match, the last one wins.
                                    for (int i=0; i<servers.size(); i++) {
                                        JSONObject server = servers.getJSONObject(i);
                                        if (server.getString("name").equals("dataserver")) {
                                            Settings.getInstance().put("dataserver", server.getString("host"));
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                return false;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] vReqs) {
                                super.onFinish(vReqs);
                                AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                                latch.countDown();
                            }
                        }));

                        AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                        // Blocks the update thread; an interrupt from stop() throws here and ends
                        // the run through the outer catch.
                        latch.await();
                    }

                    ////////////////////////////
                    //如果公钥未获取
                    ////////////////////////////
                    if (ForumApi.serverPublicKey == null) {
                        // Only reached while no key is held, so after one success later passes
                        // skip this request.
                        final CountDownLatch latch = new CountDownLatch(1);
                        final AtomicLong taskId = new AtomicLong();
                        taskId.set(ForumApi.getServerPublicKey(new ForumApi.RequestCallback() {
                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] vReqs, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                    return false;
                                }

                                // Stores the key so later passes skip this block and the retry
                                // check below sees it as present.
                                ForumApi.setServerPublicKey((RSAPublicKey) result.data);
                                return true;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] vReqs) {
                                super.onFinish(vReqs);
                                AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                                latch.countDown();
                            }
                        }));
                        AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                        latch.await();
                    }

                    ////////////////////////////
                    //如果论坛名未获取
                    ////////////////////////////
                    boolean needLoop = ForumApi.serverPublicKey == null;

                    // needLoop starts true only when the key is still missing; each later step can
                    // only set it to true, never back to false.
                    if (AppHelper.hasCachedItems() == false) {
                        final CountDownLatch latch = new CountDownLatch(1);
                        final AtomicLong taskId = new AtomicLong();
                        taskId.set(ForumApi.fetchAllBoards(new ForumApi.RequestCallback() {
                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] vReqs, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                    return false;
                                }

                                // The raw list goes to AppHelper's cache; the check after the
                                // await judges success by that cache, not by this callback's
                                // return value.
                                ArrayList items = (ArrayList)result.data;
                                AppHelper.cacheItems(items);
                                return true;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] vReqs) {
                                AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                                latch.countDown();
                            }
                        }));
                        AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                        latch.await();

                        // Checked again after waiting because the request may have failed and left
                        // the cache empty, which forces another pass.
                        if (AppHelper.hasCachedItems() == false) {
                            needLoop = true;
                        }
                    }

                    ////////////////////////////
                    //如果用户分类列表未获取
                    ////////////////////////////
                    if (AppMain.getInstance().getUserList() == null) {
                        // The user list is rebuilt only while AppMain has none; groups may already
                        // be set from an earlier pass, in which case the request is skipped.
                        if (groups == null) {
                            final CountDownLatch latch = new CountDownLatch(1);
                            final AtomicLong taskId = new AtomicLong();
                            taskId.set(ForumApi.loadEncyclopediaTags(new ForumApi.RequestCallback() {
                                @Override
                                public boolean onResponse(HttpClient.ApiItem[] vReqs, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                    if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                        return false;
                                    }

                                    // Unchecked cast of the reply; assigned in the callback and
                                    // read by the update thread after latch.await returns.
                                    groups = (ArrayList<ForumApi.TagGroup>) result.data;
                                    return true;
                                }

                                @Override
                                public void onFinish(HttpClient.ApiItem[] vReqs) {
                                    AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                                    latch.countDown();
                                }
                            }));
                            AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                            latch.await();

                            // Null here means the load failed; needLoop is set and the block below
                            // is skipped.
                            if (groups == null) {
                                needLoop = true;
                            }
                        }

                        //按照30个一组的形式把标签分开
                        if (groups != null) {
                            // Flattens all groups into one list in group order so the names can be
                            // cut into fixed-size chunks.
                            ArrayList<ForumApi.Tag>     totalItems      = new ArrayList<>();
                            for (ForumApi.TagGroup group : groups) {
                                totalItems.addAll(group.items);
                            }

                            int per = 30;
                            // Ceiling division: for 65 tags, 65 % 30 = 5, so 65 / 30 + 1 = 3
                            // chunks; 60 tags give exactly 2; 0 tags give 0 chunks, so the latch
                            // below starts at zero and its await returns at once.
                            int size = totalItems.size()% per == 0?totalItems.size()/per:totalItems.size()/per+1;

                            final ArrayList<ArrayList<String>>  perGroups       = new ArrayList<>();
                            for (int i=0; i<size; i++) {
                                ArrayList<String>   items = new ArrayList<>();
                                for (int j=0; j<per; j++) {
                                    int index = i*per+j;
                                    // The last chunk stops at the end of the list; with 65 tags,
                                    // chunk 2 covers indexes 60 to 64 and breaks when the index
                                    // reaches 65.
                                    if (index == totalItems.size()) {
                                        break;
                                    }
                                    items.add(totalItems.get(index).name);
                                }

                                perGroups.add(items);
                            }

                            //从服务送获取信息
                            final ArrayList<ForumApi.Tag>   tags        = new ArrayList<>();
                            // Guards the shared tags list, since each chunk's callback appends to
                            // it on its own.
                            final ReentrantLock             dataLock    = new ReentrantLock();
                            // One count per chunk, so the await below releases only after every
                            // chunk's onFinish has run.
                            final CountDownLatch            latch       = new CountDownLatch(size);

                            for (int i=0; i<size; i++) {
                                final AtomicLong taskId = new AtomicLong();
                                ArrayList<String>   tagList = perGroups.get(i);
                                final String[]      names   = new String[tagList.size()];
                                for (int j=0; j<names.length; j++) {
                                    names[j] = tagList.get(j);
                                }
                                // Each chunk is a separate request with its own recorded id; all
                                // are issued before waiting, so they can be in flight together.
                                taskId.set(ForumApi.getTagInfoByName(names, new ForumApi.RequestCallback() {
                                    @Override
                                    public boolean onResponse(HttpClient.ApiItem[] vReqs, int position, Response.ApiRecord recordObject, ForumApi.Result result, boolean isFromCache) {
                                        if (ForumApi.isSuccess(recordObject) == false || ForumApi.isHandledCode(result.code) == false) {
                                            return false;
                                        }

                                        @SuppressWarnings("unchecked")
                                        ArrayList<ForumApi.Tag> infos = (ArrayList<ForumApi.Tag>)result.data;
                                        try {
                                            dataLock.lock();
                                            tags.addAll(infos);
                                        } finally {
                                            dataLock.unlock();
                                        }

                                        // Results are kept even when short; the return is true
                                        // only if the reply held as many tags as names were sent.
                                        return infos.size() == names.length;
                                    }

                                    @Override
                                    public void onFinish(HttpClient.ApiItem[] vReqs) {
                                        AppHelper.removeLockedId(taskId.get(), stateLock, pendingIds);
                                        latch.countDown();
                                    }
                                }));
                                AppHelper.addLockedId(taskId.get(), stateLock, pendingIds);
                            }
                            latch.await();

                            // Raw Comparator ordering tags by name, with a null tag or a null name
                            // sorting before any non-null one. The same instance sorts the list,
                            // drives the binary search and is stored on the UserList.
                            Comparator comparator = new Comparator(){
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareTags((ForumApi.Tag)lhs, (ForumApi.Tag)rhs);
                                }

                                public int compareTags(ForumApi.Tag l, ForumApi.Tag r) {
                                    int result;
                                    if (l == null && r != null) {
                                        result = -1;
                                    } else if (l != null && r == null) {
                                        result = 1;
                                    } else if (l == null && r == null) {
                                        result = 0;
                                    } else {
                                        if (l.name == null && r.name != null) {
                                            result = -1;
                                        } else if (l.name != null && r.name == null) {
                                            result = 1;
                                        } else if (l.name == null && r.name == null) {
                                            result = 0;
                                        } else {
                                            result = l.name.compareTo(r.name);
                                        }
                                    }

                                    return result;
                                }
                            };

                            // Builds a debug line of every returned name, each preceded by a
                            // comma, for example ",a,b", and logs it at error level.
                            StringBuilder builder = new StringBuilder();
                            for (ForumApi.Tag tag : tags) {
                                builder.append(",");
                                builder.append(tag.name);
                            }
                            Log.e("Mamamia2", builder.toString());

                            // The sort is needed before binarySearch below, which assumes the list
                            // is in this comparator's order.
                            Collections.sort(tags, comparator);

                            // One reusable probe object; only its name is changed for each lookup.
                            ForumApi.Tag key = new ForumApi.Tag();
                            for (ForumApi.TagGroup group : groups) {
                                for (ForumApi.Tag tag : group.items) {
                                    key.name     = tag.name;
                                    // Finds the returned tag with the same name; a negative result
                                    // means no match.
                                    int result  = Collections.binarySearch(tags, key, comparator);
                                    if (result >= 0) {
                                        tag.id = tags.get(result).id;
                                    } else {
                                        // Tags the server did not return get id -2, so every group
                                        // tag receives an id on each pass that reaches here.
                                        tag.id = -2;
                                    }
                                }
                            }

                            // Built only when groups loaded. The stored tags are the sorted server
                            // results, and boards is the same group list whose tag ids were just
                            // filled in.
                            ForumApi.UserList list = new ForumApi.UserList();
                            list.boards         = groups;
                            list.tags           = tags;
                            list.comparator     = comparator;
                            AppMain.getInstance().setUserList(list);
                        }

                        // Still null means the groups could not be loaded, so another pass is
                        // requested.
                        if (AppMain.getInstance().getUserList() == null) {
                            needLoop = true;
                        }
                    }

                    // Breaks only when the key, the board cache and the user list are all present.
                    if (needLoop == false) {
                        break;
                    }

                    // Short pause so a pass that fails while the network is up does not restart at
                    // once.
                    Thread.sleep(100);

                    waitForNetwork();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public ConfigUpdater(Context context) {
        this.context = context;
    }

    public void start() {
        updateThread.start();
    }

    /**
     * Interrupts first so the worker leaves any await or sleep, then cancels the requests whose
     * ids were still recorded at that moment.
     */
    public void stop() {
        updateThread.interrupt();
        ForumApi.cancelTasks(AppHelper.snapshotLockedIds(stateLock, pendingIds));
    }

    /**
     * Polls once a second until the active network is mobile or Wi-Fi; no network or any other
     * type keeps it waiting. An interrupt during the sleep throws InterruptedException, which ends
     * the worker.
     */
    private void waitForNetwork() throws InterruptedException {
        while (true) {
            // The service and the active network are looked up afresh on each poll.
            ConnectivityManager conn    = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo         info    = conn.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_WIFI) {
                    break;
                }
            }
            Thread.sleep(1000);
        }
    }
}
