/*
 * Client of the forum server. Each server method has a static function that builds an ordered JSON
 * parameter object and adds the session token. It then either queues the call on the HttpClient
 * and returns the task id, with Listener parsing the reply into a Result of the requested type on
 * a worker, or runs it through execute and blocks. Blocking calls upload pictures first and throw
 * on failure. The class also keeps a download cache keyed by URL digest and small stores in the
 * app's files folder for read post ids and search history.
 */
package com.lorsalix.mamamia2.forum;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Client side of the forum server. Every call is one POST of a JSON object to
 * {dataserver}/api/{method}, answered with {"code":..,"data":..}. Asynchronous calls return the
 * HttpClient task id and answer through a RequestCallback on the client's worker thread.
 */
public class ForumApi
{
    /*********************************************************
     * Types
     ********************************************************/
    public static abstract class RequestCallback
    {
        /**
         * Called once per item, and every task here has one item, on the HttpClient worker.
         * Listener does not read the returned boolean. fromCache is true when the body came from
         * the download cache.
         */
        public abstract boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, Result result, boolean fromCache);

        /**
         * Called after onResponse unless the task was cancelled.
         */
        public void onFinish(HttpClient.ApiItem[] items) {
        }

        public void onProgress(HttpClient.ApiItem[] items, int i) {
        }
    }

    /**
     * code is -1 when no valid answer came, and data stays null unless the code is a handled one
     * and a data type was asked for.
     */
    public static class Result
    {
        public int      code;
        public Object   data;
    }

    public static class BaseItem
    {
    }

    /**
     * Only name goes into JSON. The local paths stay on this object and are never stored or sent
     * as fields.
     */
    @JSONType(includes = {"name"})
    public static class PicInfo
    {
        public String   name;

        // Values set explicitly (local files, or the stored user icon). They win over name.
        private String  thumb;
        private String  halfHd;
        private String  hd;

        // Any explicit value wins over the name. The thumb falls back to halfHd, then hd; for
        // example, with only hd set, getThumb returns hd.
        public String getThumb() {
            if (thumb != null || halfHd != null || hd != null)
                return thumb != null ? thumb : (halfHd != null ? halfHd : hd);
            return fromName(1);
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        // Explicit values: halfHd first, then thumb, then hd.
        public String getHalfHd() {
            if (thumb != null || halfHd != null || hd != null)
                return halfHd != null ? halfHd : (thumb != null ? thumb : hd);
            return fromName(2);
        }

        public void setHalfHd(String halfHd) {
            this.halfHd = halfHd;
        }

        // Explicit values: hd first, then halfHd, then thumb.
        public String getHd() {
            if (thumb != null || halfHd != null || hd != null)
                return hd != null ? hd : (halfHd != null ? halfHd : thumb);
            return fromName(4);
        }

        public void setHd(String hd) {
            this.hd = hd;
        }

        // The following getters are aliases of getThumb or getHalfHd.
        public String getUrl() {
            return getThumb();
        }

        public String getThumbUrl() {
            return getThumb();
        }

        public String getPath() {
            return getThumb();
        }

        public String getSmallImageUrl() {
            return getThumb();
        }

        public String getLargeUrl() {
            return getHalfHd();
        }

        public String getBigImageUrl() {
            return getHalfHd();
        }

        /**
         * "<md5>_<flags>" names the server files <md5>_thum.png, _halfhd.png and _hd.png. A bigger
         * variant exists only when its bit is set, otherwise the next smaller one is used.
         */
        private String fromName(int variant) {
            if (name == null || name.isEmpty())
                return null;
            // A name without the digest-and-flags form is used as the file name as it stands.
            if (!name.matches("[0-9a-fA-F]{32}_[0-9]+"))
                return name;

            int p = name.lastIndexOf('_');
            String md5 = name.substring(0, p);
            // Example: for "<md5>_2", getHd asks for variant 4. Bit 4 is clear, so it drops to 2;
            // bit 2 is set, so it returns "<md5>_halfhd.png". With flags 0, every getter gives
            // "_thum.png".
            int flags = Integer.parseInt(name.substring(p + 1));
            if (variant == 4 && (flags & 4) == 0)
                variant = 2;
            if (variant == 2 && (flags & 2) == 0)
                variant = 1;
            switch (variant) {
                case 4:
                    return md5 + "_hd.png";
                case 2:
                    return md5 + "_halfhd.png";
                default:
                    return md5 + "_thum.png";
            }
        }
    }

    public static class UserInfo
    {
        public int      userId;
        public String   name;
        public PicInfo  icon            = new PicInfo();
        public String   sex;
        public String   birthday;
        public String   babyName;
        public String   babySex;
        public String   babyBirthday;
        public int      postCount;
        public int      fansCount;
    }

    public static class BoardInfo
    {
        public int      id;
        public String   uuid;
        public String   name;
        /**
         * Not part of the JSON; linkParents sets it again after a board list is parsed.
         */
        @JSONField(serialize = false, deserialize = false)
        public BoardInfo parent;
        public ArrayList<BoardInfo> children = new ArrayList<>();
        public PicInfo  icon            = new PicInfo();

        @JSONField(serialize = false)
        public int getDepth() {
            // Depth counts this board too: a root is 1, its child 2.
            int depth = 1;
            for (BoardInfo b = parent; b != null; b = b.parent)
                depth++;
            return depth;
        }

        /**
         * Example: for root A, child B, grandchild C and separator "/", C gives "B/C", or "A/B/C"
         * with includeRoot. Called on a root, it gives the root name either way.
         */
        public String getPath(boolean includeRoot, String separator) {
            String path = name;
            for (BoardInfo b = parent; b != null; b = b.parent) {
                if (b.parent == null && !includeRoot)
                    break;
                path = b.name + separator + path;
            }
            return path;
        }
    }

    public static class Post
    {
        public int      id;
        public String   title;
        public long     time;
        public int      type;
        public ArrayList<PicInfo> images = new ArrayList<>();
        public String   brief;
        public int[]    tagIds;
    }

    public static class Reply
    {
        public int      id;
        public UserInfo author          = new UserInfo();
        public long     time;
        public String   content;
        public int      floor;
        public int      replyCount;
        public int      supportCount;
        public Reply    parent;
        public int      status;
        public ArrayList<Reply> children = new ArrayList<>();
        public int      flag;
        public PostInfo post;
    }

    public static class PostInfo extends BaseItem
    {
        public Post     post            = new Post();
        public UserInfo user            = new UserInfo();
        public BoardInfo board          = new BoardInfo();
        public int      replyCount;
        public int      supportCount;
        public Reply    comment;

        public String toJson() {
            return JSON.toJSONString(this);
        }

        /**
         * Excluded from serialization so that toJson does not embed the object's own JSON.
         */
        @JSONField(serialize = false)
        public String getJson() {
            return toJson();
        }
    }

    public static class BoardEntry extends BaseItem
    {
        public UserInfo user            = new UserInfo();
        public Reply    reply           = new Reply();
        public int      count;
    }

    public static class BoardRef extends BaseItem
    {
        public PostInfo group           = new PostInfo();
        public ArrayList<UserInfo> users = new ArrayList<>();
        public int      inviteCount;
    }

    public static class Tag
    {
        public int      id;
        public String   name;
    }

    public static class TagGroup
    {
        public String   name;
        public ArrayList<Tag> items     = new ArrayList<>();
    }

    public static class UserList
    {
        public ArrayList<TagGroup> boards;
        public ArrayList<Tag> tags;
        public Comparator comparator;
    }

    public static class PageInfo
    {
        public String   content;
    }

    /**
     * Answer of signIn / signUp: the session the sign-in screen stores.
     */
    public static class SignInfo
    {
        public String   token;
        public int      userId;
        public String   account;
        public UserInfo user            = new UserInfo();
    }


    /*********************************************************
     * Transport
     ********************************************************/
    public static volatile RSAPublicKey serverPublicKey = null;

    /**
     * Set only when AppMain has no client. Once set, it is used for every later call.
     */
    private static HttpClient ownClient = null;

    /**
     * TypeReference keeps the element types that fastjson needs for the lists. parse compares
     * dataType by identity with TYPE_BOARDS, so board calls must pass that constant.
     */
    private static final Type TYPE_POSTS    = new TypeReference<ArrayList<PostInfo>>(){}.getType();
    private static final Type TYPE_REPLIES  = new TypeReference<ArrayList<Reply>>(){}.getType();
    private static final Type TYPE_USERS    = new TypeReference<ArrayList<UserInfo>>(){}.getType();
    private static final Type TYPE_BOARDS   = new TypeReference<ArrayList<BoardInfo>>(){}.getType();
    private static final Type TYPE_ENTRIES  = new TypeReference<ArrayList<BoardEntry>>(){}.getType();
    private static final Type TYPE_REFS     = new TypeReference<ArrayList<BoardRef>>(){}.getType();
    private static final Type TYPE_TAGS     = new TypeReference<ArrayList<Tag>>(){}.getType();
    private static final Type TYPE_GROUPS   = new TypeReference<ArrayList<TagGroup>>(){}.getType();

    /**
     * AppMain's client; after a process restore it was never made, then ForumApi makes its own
     * and keeps using it, so task ids always belong to one client.
     */
    private static synchronized HttpClient client(boolean create) {
        // With create false, as cancelTask uses it, no client is made just to cancel; null comes
        // back when there is none.
        if (ownClient != null)
            return ownClient;
        HttpClient c = AppMain.getInstance().getHttpClient();
        if (c == null && create) {
            ownClient = new HttpClient();
            ownClient.getQueue().start();
            c = ownClient;
        }
        return c;
    }

    private static String apiUrl(String method) {
        String host = Settings.getInstance().getString("dataserver", null);
        if (host == null || host.isEmpty())
            host = "dataserver.example";
        if (!host.contains("://"))
            host = "http://" + host;
        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        return host + "/api/" + method;
    }

    /**
     * Adds the token to the given params object itself, then encodes it. An item with a body is
     * always sent as a POST.
     */
    private static HttpClient.ApiItem buildItem(String method, JSONObject params) {
        String token = AppHelper.getToken();
        if (token != null)
            params.put("token", token);
        byte[] body;
        try {
            body = params.toJSONString().getBytes("utf-8");
        } catch (Exception e) {
            // Falls back to the platform charset if UTF-8 encoding throws.
            body = params.toJSONString().getBytes();
        }
        return new HttpClient.ApiItem(apiUrl(method), body);
    }

    private static JSONObject params(Object... keyValues) {
        // Ordered, so keys are sent in the order given. Pairs are read two at a time; a lone
        // trailing element is ignored, so params("a", 1, "b") gives only "a".
        JSONObject json = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            json.put((String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    /**
     * A copy keeps status, body and cache flag but carries the error. isOk then reads false even
     * for status 200, and the original record stays untouched.
     */
    private static Response.ApiRecord failed(Response.ApiRecord record, Exception e) {
        Response.ApiRecord ret = new Response.ApiRecord();
        ret.status      = record.status;
        ret.body        = record.body;
        ret.fromCache   = record.fromCache;
        ret.error       = e;
        return ret;
    }

    /**
     * Parses {"code","data"} into result. Returns the record to hand on: the same one, or a failed
     * copy when the body was not a valid answer.
     */
    private static Response.ApiRecord parse(Response.ApiRecord record, Type dataType, Result result) {
        // Starts at -1 so any early return leaves the code as "no answer".
        result.code = -1;
        if (!record.isOk())
            return record;
        try {
            JSONObject json = JSON.parseObject(new String(record.body, "utf-8"));
            result.code = json.getIntValue("code");
            // data is parsed only for handled codes, when a type was asked for and the field is
            // present. Otherwise only the code is filled.
            if (isHandledCode(result.code) && dataType != null && json.get("data") != null) {
                if (dataType == RSAPublicKey.class) {
                    // The key arrives as Base64 of an X.509 encoded public key.
                    byte[] der = Base64.decode(json.getString("data"), Base64.DEFAULT);
                    result.data = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
                } else {
                    result.data = json.getObject("data", dataType);
                }
                if (dataType == TYPE_BOARDS)
                    linkParents((ArrayList<BoardInfo>) result.data, null);
            }
            return record;
        } catch (Exception e) {
            // Any decode or conversion error discards partial results and turns the record into a
            // failed copy.
            result.code = -1;
            result.data = null;
            return failed(record, e);
        }
    }

    /**
     * Sets every parent link from the top down and replaces null child lists and icons with empty
     * ones, so the tree can be walked without null checks.
     */
    private static void linkParents(ArrayList<BoardInfo> boards, BoardInfo parent) {
        for (BoardInfo b : boards) {
            b.parent = parent;
            if (b.children == null)
                b.children = new ArrayList<>();
            if (b.icon == null)
                b.icon = new PicInfo();
            linkParents(b.children, b);
        }
    }

    /**
     * Bridges an HttpClient task to a RequestCallback. With a cacheFile it hands on the raw body;
     * without one it parses the JSON answer.
     */
    private static class Listener implements HttpClient.TaskListener
    {
        private final Type              dataType;
        private final RequestCallback   cb;
        private final File              cacheFile;

        Listener(Type dataType, RequestCallback cb, File cacheFile) {
            this.dataType   = dataType;
            this.cb         = cb;
            this.cacheFile  = cacheFile;
        }

        @Override
        public void onItem(HttpClient.ApiItem[] items, int index, Response.ApiRecord record) {
            Result result = new Result();
            Response.ApiRecord rec = record;
            // Downloaded files are not JSON: an ok body becomes data with the fixed code 1000.
            if (cacheFile != null) {
                // A file: the body is the data.
                if (record.isOk() && record.body != null) {
                    result.code = 1000;
                    result.data = record.body;
                    // Only bodies fetched from the network are written back, so a cache hit does
                    // not renew the file's age.
                    if (!record.fromCache)
                        writeFile(cacheFile, record.body);
                } else {
                    // The HTTP status becomes the code, for example 404, or -1 when no answer
                    // came.
                    result.code = record.status;
                }
            } else {
                rec = parse(record, dataType, result);
            }
            cb.onResponse(items, index, rec, result, record.fromCache);
        }

        @Override
        public void onTaskEnd(HttpClient.ApiItem[] items) {
            cb.onFinish(items);
        }
    }

    /**
     * Every asynchronous call is a task of exactly one item, so onResponse always gets index 0.
     */
    private static long submit(HttpClient.ApiItem item, Type dataType, RequestCallback cb, File cacheFile) {
        return client(true).submit(new HttpClient.ApiItem[]{item}, new Listener(dataType, cb, cacheFile));
    }

    private static long request(String method, JSONObject params, Type dataType, RequestCallback cb) {
        return submit(buildItem(method, params), dataType, cb, null);
    }

    /**
     * Synchronous call; HttpClient.execute waits on a helper thread when called from the UI.
     */
    private static Result call(String method, JSONObject params) {
        // No data type is passed, so result.data stays null and callers can only use the code.
        Result result = new Result();
        Response.ApiRecord record = parse(client(true).execute(buildItem(method, params)), null, result);
        // Transport and parse failures throw, with the record's exception as cause.
        if (!isSuccess(record))
            throw new IllegalStateException(method + " failed", record.error);
        return result;
    }

    /**
     * Sends a local picture to the server under its file name (POST /api/uploadPicture?name=).
     */
    private static boolean uploadPicture(String path) {
        // A missing or unreadable file fails before any network use.
        byte[] data = readFile(new File(path));
        if (data == null)
            return false;
        try {
            String name = AppHelper.lastPathSegment(path);
            // The server file name is the last path segment, URL-encoded into the query.
            String url = apiUrl("uploadPicture") + "?name=" + URLEncoder.encode(name, "utf-8");
            HttpClient.ApiItem item = new HttpClient.ApiItem(url, data);
            item.contentType = "application/octet-stream";
            Result result = new Result();
            Response.ApiRecord record = parse(client(true).execute(item), null, result);
            // True only when the transport succeeded and the server answered with a handled code.
            return isSuccess(record) && isHandledCode(result.code);
        } catch (Exception e) {
            AppHelper.handleException(e);
            return false;
        }
    }

    /**
     * null paths give null, so no image list is sent. The first failed upload throws and the rest
     * are not tried; names come back in path order.
     */
    private static JSONArray uploadPictures(ArrayList<String> paths) {
        if (paths == null)
            return null;
        JSONArray names = new JSONArray();
        for (String path : paths) {
            if (!uploadPicture(path))
                throw new IllegalStateException("picture upload failed: " + path);
            names.add(AppHelper.lastPathSegment(path));
        }
        return names;
    }

    static byte[] readFile(File file) {
        if (!file.isFile())
            return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized by the file length. A file that ends early gives null rather
            // than part of its content.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            return n == data.length ? data : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes to a temporary file first and renames it, so readers never see half a file.
     */
    static boolean writeFile(File file, byte[] data) {
        // The target folder is made first, since the cache folder may not exist yet.
        file.getParentFile().mkdirs();
        // The thread id in the temporary name keeps two threads writing the same file from sharing
        // a temporary file.
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            // Returns the rename result; on any exception the temporary file is deleted.
            return tmp.renameTo(file);
        } catch (Exception e) {
            AppHelper.handleException(e);
            tmp.delete();
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }


    /*********************************************************
     * Transport helpers
     ********************************************************/
    public static boolean isSuccess(Response.ApiRecord record) {
        return record.isOk();
    }

    public static boolean isHandledCode(int code) {
        // A linear scan over AppConfig.handledCodes; an empty list means no code counts as
        // handled.
        for (int c : AppConfig.handledCodes) {
            if (c == code)
                return true;
        }
        return false;
    }

    public static void cancelTask(long taskId) {
        // Ids of 0 and below never belong to a task; HttpClient ids start at 1, and Board.load
        // returns -2 for cache hits.
        if (taskId <= 0)
            return;
        HttpClient c = client(false);
        if (c != null)
            c.cancel(taskId);
    }

    public static void cancelTasks(long[] taskIds) {
        if (taskIds == null)
            return;
        for (long id : taskIds)
            cancelTask(id);
    }


    /*********************************************************
     * Files, config, key
     ********************************************************/
    /**
     * Downloads baseUrl + path. A copy in the cache folder younger than cacheMs is answered
     * without network (flag true); data is always the raw body.
     */
    public static long fetchFile(String baseUrl, String path, long cacheMs, RequestCallback cb) {
        String url = baseUrl + path;
        // The cache file name is the MD5 hex of the full URL, so each URL has one file.
        File cacheFile = new File(AppConfig.cacheDir + "Files/" + md5(url));
        HttpClient.ApiItem item = new HttpClient.ApiItem(url, null);
        // Example: with cacheMs 60000, a file written 30 seconds ago is fresh and answered without
        // network; at 90 seconds it is fetched again.
        if (cacheFile.isFile() && System.currentTimeMillis() - cacheFile.lastModified() < cacheMs)
            item.cachedBody = readFile(cacheFile);
        return submit(item, null, cb, cacheFile);
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return AppHelper.bytesToHex(md.digest(text.getBytes("utf-8")));
        } catch (Exception e) {
            // Without MD5, the string hash of the URL names the file.
            return String.valueOf(text.hashCode());
        }
    }

    public static long getServerPublicKey(RequestCallback cb) {
        // RSAPublicKey.class makes parse decode data into a public key instead of a bean.
        return request("getServerPublicKey", params(), RSAPublicKey.class, cb);
    }

    public static void setServerPublicKey(RSAPublicKey key) {
        serverPublicKey = key;
    }

    public static long fetchAllBoards(RequestCallback cb) {
        return request("fetchAllBoards", params(), TYPE_BOARDS, cb);
    }

    public static PicInfo toPicInfo(AppHelper.PictureInfo picture) {
        return picture.icon;
    }


    /*********************************************************
     * Boards and posts
     ********************************************************/
    public static int getBoardId(AppConfig.BoardType type) {
        // The headline board is always id 0; a board type that is not found gives -2.
        if (type == AppConfig.BoardType.HEADLINE)
            return 0;
        BoardInfo board = getBoardInfo(type);
        return board == null ? -2 : board.id;
    }

    public static BoardInfo getBoardInfo(AppConfig.BoardType type) {
        String key = type == null ? null : type.getId();
        // A null type or id gives null, without a lookup.
        return key == null ? null : AppHelper.findItemByKey(key);
    }

    /**
     * Answers a list of PostInfo. Null arguments such as keyword go into the parameter object as
     * they are.
     */
    public static long getPostList(int boardId, String keyword, ArrayList<ArrayList<Integer>> tagGroups, int offset, int[] sortOrder, int typeMask, int flags, int count, RequestCallback cb) {
        return request("getPostList", params("boardId", boardId, "keyword", keyword, "tagGroups", tagGroups,
                "offset", offset, "sortOrder", sortOrder, "typeMask", typeMask, "flags", flags, "count", count), TYPE_POSTS, cb);
    }

    public static long queryPostCount(int boardId, String keyword, ArrayList<ArrayList<Integer>> tagGroups, int typeMask, int flags, RequestCallback cb) {
        return request("queryPostCount", params("boardId", boardId, "keyword", keyword, "tagGroups", tagGroups,
                "typeMask", typeMask, "flags", flags), Integer.class, cb);
    }

    public static long getDynamics(int userId, int kind, int[] types, int offset, int count, RequestCallback cb) {
        return request("getDynamics", params("userId", userId, "kind", kind, "types", types,
                "offset", offset, "count", count), TYPE_ENTRIES, cb);
    }

    public static long getInvitePostList(int userId, int[] boards, int offset, int count, int kind, int typeMask, RequestCallback cb) {
        return request("getInvitePostList", params("userId", userId, "boards", boards, "offset", offset,
                "count", count, "kind", kind, "typeMask", typeMask), TYPE_REFS, cb);
    }

    public static long fetchPublishPosts(int userId, int boardId, int[] types, int offset, int count, int typeMask, RequestCallback cb) {
        return request("fetchPublishPosts", params("userId", userId, "boardId", boardId, "types", types,
                "offset", offset, "count", count, "typeMask", typeMask), TYPE_POSTS, cb);
    }

    public static long fetchCollectPosts(int userId, int boardId, int[] types, int offset, int count, int typeMask, RequestCallback cb) {
        return request("fetchCollectPosts", params("userId", userId, "boardId", boardId, "types", types,
                "offset", offset, "count", count, "typeMask", typeMask), TYPE_POSTS, cb);
    }

    public static long fetchAttentionPosts(int userId, int boardId, int[] types, int offset, int count, int typeMask, RequestCallback cb) {
        return request("fetchAttentionPosts", params("userId", userId, "boardId", boardId, "types", types,
                "offset", offset, "count", count, "typeMask", typeMask), TYPE_POSTS, cb);
    }

    /**
     * Uploads the pictures, then sends the post. Blocks; true when the server took it.
     */
    public static boolean sendPost(int boardId, String title, String summary, HtmlParser.ParseResult content, ArrayList<String> imagePaths, int subId, int postType, int[] tagIds) {
        // Pictures go first and a failed one throws, so no post is sent with missing pictures. The
        // content is sent as HTML rebuilt from the parsed nodes.
        JSONArray images = uploadPictures(imagePaths);
        Result result = call("sendPost", params("boardId", boardId, "title", title, "summary", summary,
                "content", content == null ? null : HtmlParser.toHtml(content.nodes), "imagePaths", images,
                "subId", subId, "postType", postType, "tagIds", tagIds));
        // A transport failure throws inside call; a reply with an unhandled code gives false.
        return isHandledCode(result.code);
    }

    public static long deletePost(int postId, RequestCallback cb) {
        return request("deletePost", params("postId", postId), null, cb);
    }

    public static long uncollectPost(int postId, RequestCallback cb) {
        return request("uncollectPost", params("postId", postId), null, cb);
    }

    public static long attentionPost(int postId, RequestCallback cb) {
        return request("attentionPost", params("postId", postId), null, cb);
    }

    public static long unattentionPost(int postId, RequestCallback cb) {
        return request("unattentionPost", params("postId", postId), null, cb);
    }

    public static long getPostAttentionState(int postId, RequestCallback cb) {
        return request("getPostAttentionState", params("postId", postId), Boolean.class, cb);
    }

    public static long getPostContent(int postId, RequestCallback cb) {
        return request("getPostContent", params("postId", postId), PageInfo.class, cb);
    }

    public static long collectPost(int postId, RequestCallback cb) {
        return request("collectPost", params("postId", postId), null, cb);
    }

    public static long supportPost(int postId, RequestCallback cb) {
        return request("supportPost", params("postId", postId), null, cb);
    }

    /**
     * Guards readPosts, which is loaded lazily and grows by one id per newly read post.
     */
    private static final Object     readLock    = new Object();
    private static TreeSet<Integer> readPosts   = null;

    private static File readPostsFile() {
        return new File(AppMain.getInstance().getFilesDir(), "readposts.txt");
    }

    /**
     * One id per line; lines that are not numbers are skipped, so a half-written last line is
     * ignored.
     */
    private static TreeSet<Integer> readPosts() {
        if (readPosts == null) {
            readPosts = new TreeSet<>();
            byte[] data = readFile(readPostsFile());
            if (data != null) {
                for (String line : new String(data).split("\n")) {
                    try {
                        readPosts.add(Integer.parseInt(line.trim()));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return readPosts;
    }

    public static boolean isPostRead(int postId) {
        synchronized (readLock) {
            return readPosts().contains(postId);
        }
    }

    public static void markPostRead(int postId) {
        synchronized (readLock) {
            // An id already read changes nothing and writes nothing.
            if (!readPosts().add(postId))
                return;
            FileOutputStream out = null;
            try {
                // Append mode adds one line per newly read post instead of rewriting the whole
                // set.
                out = new FileOutputStream(readPostsFile(), true);
                out.write((postId + "\n").getBytes());
            } catch (Exception e) {
                AppHelper.handleException(e);
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static PostInfo parsePostView(JSONObject json) {
        return json.toJavaObject(PostInfo.class);
    }


    /*********************************************************
     * Replies
     ********************************************************/
    public static long queryPostReplyList(int postId, int kind, int[] sortOrder, int offset, int count, boolean flag, RequestCallback cb) {
        // Answers a list of Reply for one post.
        return request("queryPostReplyList", params("postId", postId, "kind", kind, "sortOrder", sortOrder,
                "offset", offset, "count", count, "flag", flag), TYPE_REPLIES, cb);
    }

    public static long queryReplyReplyList(int replyId, int kind, int[] sortOrder, int offset, int count, boolean flag, RequestCallback cb) {
        return request("queryReplyReplyList", params("replyId", replyId, "kind", kind, "sortOrder", sortOrder,
                "offset", offset, "count", count, "flag", flag), TYPE_REPLIES, cb);
    }

    public static long queryPostReplys(int postId, int levels, int[] maxPerLevel, ArrayList<ArrayList<Integer>> sortPerLevel, int offset, RequestCallback cb) {
        return request("queryPostReplys", params("postId", postId, "levels", levels, "maxPerLevel", maxPerLevel,
                "sortPerLevel", sortPerLevel, "offset", offset), TYPE_REPLIES, cb);
    }

    public static long queryReplyCount(int postId, RequestCallback cb) {
        return request("queryReplyCount", params("postId", postId), Integer.class, cb);
    }

    /**
     * Same request as queryReplyCount.
     */
    public static long queryPostCount(int postId, RequestCallback cb) {
        return queryReplyCount(postId, cb);
    }

    /**
     * Uploads the pictures, then sends the reply. Blocks; true when the server took it.
     */
    public static boolean sendReply(int postId, int subId, int mode, HtmlParser.ParseResult content, ArrayList<String> imagePaths) {
        // As with sendPost, pictures are uploaded first and a failure throws before the reply is
        // sent.
        JSONArray images = uploadPictures(imagePaths);
        Result result = call("sendReply", params("postId", postId, "subId", subId, "mode", mode,
                "content", content == null ? null : HtmlParser.toHtml(content.nodes), "imagePaths", images));
        return isHandledCode(result.code);
    }

    /**
     * Blocks; throws when the support was not counted.
     */
    public static void supportReply(int replyId) {
        Result result = call("supportReply", params("replyId", replyId));
        if (!isHandledCode(result.code))
            throw new IllegalStateException("supportReply: code " + result.code);
    }

    public static long deleteReply(int replyId, RequestCallback cb) {
        return request("deleteReply", params("replyId", replyId), null, cb);
    }

    public static long uncollectReply(int replyId, RequestCallback cb) {
        return request("uncollectReply", params("replyId", replyId), null, cb);
    }

    public static long getUserReplys(int userId, int targetId, int[] types, int offset, int count, RequestCallback cb) {
        return request("getUserReplys", params("userId", userId, "targetId", targetId, "types", types,
                "offset", offset, "count", count), TYPE_REPLIES, cb);
    }

    public static long getCollectReplys(int userId, int targetId, int[] types, int offset, int count, RequestCallback cb) {
        return request("getCollectReplys", params("userId", userId, "targetId", targetId, "types", types,
                "offset", offset, "count", count), TYPE_REPLIES, cb);
    }


    /*********************************************************
     * Users and follows
     ********************************************************/
    public static long getUserDetailInfoById(int userId, RequestCallback cb) {
        return request("getUserDetailInfoById", params("userId", userId), UserInfo.class, cb);
    }

    /**
     * Null arguments stay unchanged. A new icon's picture files are uploaded first. Blocks;
     * throws when the server did not take it.
     */
    public static void modifyUserInfo(int userId, String name, PicInfo icon, String sex, String birthday, String babyName, String babyBirthday, String babySex) {
        // Each local variant that is set is uploaded under its own file name. Only the icon's name
        // is then sent; a failed upload throws before the profile call.
        JSONObject iconJson = null;
        if (icon != null) {
            for (String path : new String[]{icon.thumb, icon.halfHd, icon.hd}) {
                if (path != null && !uploadPicture(path))
                    throw new IllegalStateException("picture upload failed: " + path);
            }
            iconJson = params("name", icon.name);
        }
        Result result = call("modifyUserInfo", params("userId", userId, "name", name, "icon", iconJson,
                "sex", sex, "birthday", birthday, "babyName", babyName, "babyBirthday", babyBirthday, "babySex", babySex));
        if (!isHandledCode(result.code))
            throw new IllegalStateException("modifyUserInfo: code " + result.code);
    }

    public static long getAttentionUserCount(int userId, RequestCallback cb) {
        return request("getAttentionUserCount", params("userId", userId), Integer.class, cb);
    }

    public static long getFollowerCount(int userId, RequestCallback cb) {
        return request("getFollowerCount", params("userId", userId), Integer.class, cb);
    }

    public static long getUserAttentionState(int userId, RequestCallback cb) {
        return request("getUserAttentionState", params("userId", userId), Boolean.class, cb);
    }

    public static long attentionUser(int userId, RequestCallback cb) {
        return request("attentionUser", params("userId", userId), null, cb);
    }

    public static long unattentionUser(int userId, RequestCallback cb) {
        return request("unattentionUser", params("userId", userId), null, cb);
    }

    public static long getAttentionUsers(int userId, int[] types, int offset, int count, RequestCallback cb) {
        return request("getAttentionUsers", params("userId", userId, "types", types, "offset", offset,
                "count", count), TYPE_USERS, cb);
    }

    public static long getFollowers(int userId, int[] types, int offset, int count, RequestCallback cb) {
        return request("getFollowers", params("userId", userId, "types", types, "offset", offset,
                "count", count), TYPE_USERS, cb);
    }

    public static long getPostInviteUsers(int userId, int postId, int[] types, int offset, int count, RequestCallback cb) {
        return request("getPostInviteUsers", params("userId", userId, "postId", postId, "types", types,
                "offset", offset, "count", count), TYPE_USERS, cb);
    }

    public static long reportUser(int targetId, int targetType, int caseType, String content, RequestCallback cb) {
        return request("reportUser", params("targetId", targetId, "targetType", targetType, "caseType", caseType,
                "content", content), null, cb);
    }


    /*********************************************************
     * Account
     ********************************************************/
    public static long signIn(String account, String password, RequestCallback cb) {
        // A handled code comes with a SignInfo in data; the password travels in the POST body.
        return request("signIn", params("account", account, "password", password), SignInfo.class, cb);
    }

    public static long signUp(String account, String password, RequestCallback cb) {
        return request("signUp", params("account", account, "password", password), SignInfo.class, cb);
    }

    /**
     * Sets a new password for the signed-in account (the token names it).
     */
    public static long resetPassword(String password, RequestCallback cb) {
        return request("resetPassword", params("password", password), null, cb);
    }


    /*********************************************************
     * Tags and search
     ********************************************************/
    public static long loadEncyclopediaTags(RequestCallback cb) {
        return request("loadEncyclopediaTags", params(), TYPE_GROUPS, cb);
    }

    public static long getTagInfoByName(String[] names, RequestCallback cb) {
        return request("getTagInfoByName", params("names", names), TYPE_TAGS, cb);
    }

    public static long searchTags(String keyword, boolean b1, boolean b2, int[] types, int offset, int count, RequestCallback cb) {
        return request("searchTags", params("keyword", keyword, "b1", b1, "b2", b2, "types", types,
                "offset", offset, "count", count), TYPE_TAGS, cb);
    }

    public static long addAttentionTag(int tagId, RequestCallback cb) {
        return request("addAttentionTag", params("tagId", tagId), null, cb);
    }

    public static long deleteAttentionTag(int userId, int tagId, RequestCallback cb) {
        return request("deleteAttentionTag", params("userId", userId, "tagId", tagId), null, cb);
    }

    /**
     * The most entries the search history keeps.
     */
    private static final int            MAX_HISTORY     = 10;
    private static ArrayList<String>    searchHistory   = null;

    private static File historyFile() {
        return new File(AppMain.getInstance().getFilesDir(), "searchhistory.json");
    }

    /**
     * Loaded once from searchhistory.json; a parse error keeps whatever was added before it.
     */
    private static ArrayList<String> history() {
        if (searchHistory == null) {
            searchHistory = new ArrayList<>();
            byte[] data = readFile(historyFile());
            if (data != null) {
                try {
                    searchHistory.addAll(JSON.parseArray(new String(data, "utf-8"), String.class));
                } catch (Exception e) {
                    AppHelper.handleException(e);
                }
            }
        }
        return searchHistory;
    }

    private static void saveHistory() {
        try {
            writeFile(historyFile(), JSON.toJSONString(searchHistory).getBytes("utf-8"));
        } catch (Exception e) {
            AppHelper.handleException(e);
        }
    }

    /**
     * Newest first.
     */
    public static synchronized List<String> getSearchHistory() {
        // A copy, newest first, so callers can keep it while the history changes.
        return new ArrayList<>(history());
    }

    /**
     * Puts keyword first. Returns the entry it dropped: keyword itself from its old place, or the
     * oldest one when the list was full; else null.
     */
    public static synchronized String addSearchHistory(String keyword) {
        // Example: with ten entries, a new keyword becomes first and the eleventh, the oldest, is
        // dropped and returned. A keyword already present moves to the front, the size stays the
        // same, and the keyword itself is returned.
        ArrayList<String> list = history();
        String removed = null;
        if (list.remove(keyword))
            removed = keyword;
        list.add(0, keyword);
        if (removed == null && list.size() > MAX_HISTORY)
            removed = list.remove(list.size() - 1);
        saveHistory();
        return removed;
    }

    public static synchronized void removeSearchHistory(String keyword) {
        // The file is rewritten only when the keyword was present.
        if (history().remove(keyword))
            saveHistory();
    }

    public static synchronized void clearSearchHistory() {
        // Writes the empty list, so the file stays valid JSON.
        history().clear();
        saveHistory();
    }
}
