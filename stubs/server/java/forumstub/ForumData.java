// Stand-in for the forum server that can't be had here: the data and the ForumApi methods it answers.
package forumstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Users, boards, posts, replies, tags and the relations between them, loaded from seed.json and
 * changed by the app's calls (in memory). call() answers one ForumApi method: {"code", "data"}.
 */
class ForumData
{
    static final int OK             = 1000;
    static final int BAD_REQUEST    = 4000;
    static final int NOT_SIGNED_IN  = 4001;
    static final int NOT_ALLOWED    = 4003;
    static final int NOT_FOUND      = 4004;

    static final int TYPE_ASKS      = 524289;

    static class User
    {
        int     id;
        String  account, password, name, icon, sex, birthday, babyName, babySex, babyBirthday;
    }

    static class Board
    {
        int     id;
        String  uuid, name, icon;
        Board   parent;
        List<Board> children = new ArrayList<>();
    }

    static class Post
    {
        int     id, boardId, userId, type, lastFloor;
        String  title, brief, content;
        long    time;
        List<String> images = new ArrayList<>();
        int[]   tagIds;
    }

    static class Reply
    {
        int     id, postId, parentId, userId, floorNo;
        long    time;
        String  content;
    }

    /** Thrown by a method to answer with a failure code. */
    static class Fail extends RuntimeException
    {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    final JSONObject                version;
    private final Map<String, byte[]>       pictures    = new HashMap<>();
    private final Map<Integer, User>        users       = new LinkedHashMap<>();
    private final List<Board>               roots       = new ArrayList<>();
    private final Map<Integer, Board>       boards      = new HashMap<>();
    private final Map<Integer, Post>        posts       = new LinkedHashMap<>();
    private final Map<Integer, Reply>       replies     = new LinkedHashMap<>();
    private final Map<Integer, String>      tags        = new LinkedHashMap<>();
    private final JSONArray                 tagGroups;
    private final Map<String, Integer>      tokens      = new HashMap<>();
    private final List<JSONObject>          reports     = new ArrayList<>();
    private final SecureRandom              random      = new SecureRandom();

    // Relations, oldest first: follows [follower, followed]; postSupports [postId, userId];
    // postCollects, postAttentions, replyCollects, tagAttentions [userId, id];
    // replySupports [replyId, userId]; invites [postId, inviter, invited].
    private final List<int[]> follows, postSupports, postCollects, postAttentions, replySupports,
            replyCollects, tagAttentions, invites;

    ForumData() {
        JSONObject seed = JSON.parseObject(new String(resource("seed.json"), UTF8));
        version = seed.getJSONObject("version");
        for (Object name : seed.getJSONArray("pictures"))
            pictures.put((String) name, resource("pictures/" + name));
        for (Object o : seed.getJSONArray("users")) {
            JSONObject j = (JSONObject) o;
            User u = new User();
            u.id = j.getIntValue("userId");
            u.account = j.getString("account");
            u.password = j.getString("password");
            u.name = j.getString("name");
            u.icon = j.getString("icon");
            u.sex = j.getString("sex");
            u.birthday = j.getString("birthday");
            u.babyName = j.getString("babyName");
            u.babySex = j.getString("babySex");
            u.babyBirthday = j.getString("babyBirthday");
            users.put(u.id, u);
        }
        loadBoards(seed.getJSONArray("boards"), null, roots);
        for (Object o : seed.getJSONArray("tags"))
            tags.put(((JSONObject) o).getIntValue("id"), ((JSONObject) o).getString("name"));
        tagGroups = seed.getJSONArray("tagGroups");
        for (Object o : seed.getJSONArray("posts")) {
            JSONObject j = (JSONObject) o;
            Post p = new Post();
            p.id = j.getIntValue("id");
            p.boardId = j.getIntValue("boardId");
            p.userId = j.getIntValue("userId");
            p.type = j.getIntValue("type");
            p.title = j.getString("title");
            p.brief = j.getString("brief");
            p.content = j.getString("content");
            p.time = j.getLongValue("time");
            p.images = j.getJSONArray("images").toJavaList(String.class);
            p.tagIds = ints(j.getJSONArray("tagIds"));
            posts.put(p.id, p);
        }
        for (Object o : seed.getJSONArray("replies")) {
            JSONObject j = (JSONObject) o;
            Reply r = new Reply();
            r.id = j.getIntValue("id");
            r.postId = j.getIntValue("postId");
            r.parentId = j.getIntValue("parentId");
            r.userId = j.getIntValue("userId");
            r.time = j.getLongValue("time");
            r.content = j.getString("content");
            r.floorNo = ++posts.get(r.postId).lastFloor;
            replies.put(r.id, r);
        }
        follows = pairs(seed, "follows");
        postSupports = pairs(seed, "postSupports");
        postCollects = pairs(seed, "postCollects");
        postAttentions = pairs(seed, "postAttentions");
        replySupports = pairs(seed, "replySupports");
        replyCollects = pairs(seed, "replyCollects");
        tagAttentions = pairs(seed, "tagAttentions");
        invites = pairs(seed, "invites");
    }

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    static byte[] resource(String name) {
        try (InputStream in = ForumData.class.getResourceAsStream(name)) {
            if (in == null)
                throw new IllegalStateException("missing resource forumstub/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadBoards(JSONArray list, Board parent, List<Board> into) {
        for (Object o : list) {
            JSONObject j = (JSONObject) o;
            Board b = new Board();
            b.id = j.getIntValue("id");
            b.uuid = j.getString("uuid");
            b.name = j.getString("name");
            b.icon = j.getString("icon");
            b.parent = parent;
            boards.put(b.id, b);
            into.add(b);
            loadBoards(j.getJSONArray("children"), b, b.children);
        }
    }

    private static List<int[]> pairs(JSONObject seed, String key) {
        List<int[]> list = new ArrayList<>();
        for (Object o : seed.getJSONArray(key))
            list.add(ints((JSONArray) o));
        return list;
    }

    private static int[] ints(JSONArray a) {
        if (a == null)
            return null;
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = a.getIntValue(i);
        return r;
    }

    synchronized byte[] picture(String name) {
        return pictures.get(name);
    }

    synchronized void putPicture(String name, byte[] data) {
        pictures.put(name, data);
    }

    /** The reports received so far, oldest first, each with the reporter's userId (0: signed out). */
    synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }


    /*********************************************************
     * Dispatch
     ********************************************************/
    /** Returns {"code","data"}, or null for an unknown method. */
    synchronized JSONObject call(String method, JSONObject p) {
        JSONObject answer = new JSONObject();
        try {
            Object data = run(method, p);
            if (data == UNKNOWN)
                return null;
            answer.put("code", OK);
            answer.put("data", data);
        } catch (Fail f) {
            answer.put("code", f.code);
        } catch (ClassCastException | NumberFormatException | com.alibaba.fastjson.JSONException e) {
            answer.put("code", BAD_REQUEST);
        }
        return answer;
    }

    private static final Object UNKNOWN = new Object();

    private Object run(String method, JSONObject p) {
        switch (method) {
            // Boards and posts
            case "fetchAllBoards": {
                JSONArray list = new JSONArray();
                for (Board b : roots)
                    list.add(boardJson(b));
                return list;
            }
            case "getPostList":
                return postInfos(page(sortPosts(filterPosts(p.getIntValue("boardId"), p.getString("keyword"),
                        p.getJSONArray("tagGroups"), p.getIntValue("typeMask")), first(p.getJSONArray("sortOrder"))),
                        p));
            case "queryPostCount":
                return filterPosts(p.getIntValue("boardId"), p.getString("keyword"), p.getJSONArray("tagGroups"),
                        p.getIntValue("typeMask")).size();
            case "getPostContent": {
                JSONObject page = new JSONObject();
                page.put("content", post(p.getIntValue("postId")).content);
                return page;
            }
            case "sendPost":
                return sendPost(p);
            case "deletePost": {
                Post post = post(p.getIntValue("postId"));
                if (post.userId != me(p))
                    throw new Fail(NOT_ALLOWED);
                for (Reply r : new ArrayList<>(replies.values())) {
                    if (r.postId == post.id)
                        removeReply(r);
                }
                posts.remove(post.id);
                drop(postSupports, 0, post.id);
                drop(postCollects, 1, post.id);
                drop(postAttentions, 1, post.id);
                drop(invites, 0, post.id);
                return null;
            }
            case "supportPost":
                add(postSupports, post(p.getIntValue("postId")).id, me(p));
                return null;
            case "collectPost":
                add(postCollects, me(p), post(p.getIntValue("postId")).id);
                return null;
            case "uncollectPost":
                remove(postCollects, me(p), p.getIntValue("postId"));
                return null;
            case "attentionPost":
                add(postAttentions, me(p), post(p.getIntValue("postId")).id);
                return null;
            case "unattentionPost":
                remove(postAttentions, me(p), p.getIntValue("postId"));
                return null;
            case "getPostAttentionState":
                return has(postAttentions, caller(p), p.getIntValue("postId"));
            case "fetchPublishPosts":
            case "fetchCollectPosts":
            case "fetchAttentionPosts": {
                int userId = p.getIntValue("userId");
                List<Post> list = new ArrayList<>();
                if (method.equals("fetchPublishPosts")) {
                    for (Post post : posts.values()) {
                        if (post.userId == userId)
                            list.add(post);
                    }
                    list = sortPosts(list, 1);
                } else {
                    for (int id : partners(method.equals("fetchCollectPosts") ? postCollects : postAttentions, 0, userId))
                        list.add(posts.get(id));
                }
                list.retainAll(filterPosts(p.getIntValue("boardId"), null, null, p.getIntValue("typeMask")));
                return postInfos(page(list, p));
            }
            case "getDynamics": {
                // New answers by others on the questions the user follows, newest first.
                int userId = p.getIntValue("userId");
                List<Reply> list = new ArrayList<>();
                for (Reply r : replies.values()) {
                    if (r.parentId == 0 && r.userId != userId && has(postAttentions, userId, r.postId))
                        list.add(r);
                }
                JSONArray out = new JSONArray();
                for (Reply r : page(sortReplies(list, 1), p)) {
                    JSONObject entry = new JSONObject();
                    entry.put("user", userJson(users.get(r.userId)));
                    entry.put("reply", replyJson(r, true));
                    entry.put("count", 1);
                    out.add(entry);
                }
                return out;
            }
            case "getInvitePostList": {
                int userId = p.getIntValue("userId");
                int typeMask = p.getIntValue("typeMask");
                List<Post> list = new ArrayList<>();
                for (int i = invites.size() - 1; i >= 0; i--) {
                    Post post = posts.get(invites.get(i)[0]);
                    if (invites.get(i)[2] == userId && !list.contains(post) && typeMatches(post, typeMask))
                        list.add(post);
                }
                JSONArray out = new JSONArray();
                for (Post post : page(list, p)) {
                    JSONArray inviters = inviters(post.id, userId);
                    JSONObject ref = new JSONObject();
                    ref.put("group", postInfo(post));
                    ref.put("users", inviters);
                    ref.put("inviteCount", inviters.size());
                    out.add(ref);
                }
                return out;
            }

            // Replies
            case "queryPostReplyList": {
                // kind 1 (asks): the answers only; otherwise (forum) every reply as a floor,
                // quoting the reply it answers.
                Post post = post(p.getIntValue("postId"));
                List<Reply> list = new ArrayList<>();
                for (Reply r : replies.values()) {
                    if (r.postId == post.id && (p.getIntValue("kind") != 1 || r.parentId == 0))
                        list.add(r);
                }
                return replyJsons(page(sortReplies(list, first(p.getJSONArray("sortOrder"))), p));
            }
            case "queryReplyReplyList": {
                Reply reply = reply(p.getIntValue("replyId"));
                return replyJsons(page(sortReplies(descendants(reply), first(p.getJSONArray("sortOrder"))), p));
            }
            case "queryPostReplys": {
                Post post = post(p.getIntValue("postId"));
                JSONArray max = p.getJSONArray("maxPerLevel");
                JSONArray sorts = p.getJSONArray("sortPerLevel");
                List<Reply> list = new ArrayList<>();
                for (Reply r : replies.values()) {
                    if (r.postId == post.id && r.parentId == 0)
                        list.add(r);
                }
                list = sortReplies(list, sorts == null || sorts.isEmpty() ? 1 : first(sorts.getJSONArray(0)));
                list = page(list, p.getIntValue("offset"), max == null || max.isEmpty() ? 10 : max.getIntValue(0));
                JSONArray out = new JSONArray();
                for (Reply r : list) {
                    JSONObject j = replyJson(r, false);
                    if (p.getIntValue("levels") >= 2 && max != null && max.size() >= 2) {
                        List<Reply> subs = sortReplies(descendants(r),
                                sorts == null || sorts.size() < 2 ? 1 : first(sorts.getJSONArray(1)));
                        j.put("children", replyJsons(page(subs, 0, max.getIntValue(1))));
                    }
                    out.add(j);
                }
                return out;
            }
            case "queryReplyCount":
                return replyCount(post(p.getIntValue("postId")));
            case "sendReply":
                return sendReply(p);
            case "supportReply":
                add(replySupports, reply(p.getIntValue("replyId")).id, me(p));
                return null;
            case "deleteReply": {
                Reply reply = reply(p.getIntValue("replyId"));
                if (reply.userId != me(p))
                    throw new Fail(NOT_ALLOWED);
                removeReply(reply);
                return null;
            }
            case "uncollectReply":
                remove(replyCollects, me(p), p.getIntValue("replyId"));
                return null;
            case "getUserReplys":
            case "getCollectReplys": {
                // targetId 2: answers (top-level replies on questions); 1: all other replies.
                int userId = p.getIntValue("userId");
                boolean answers = p.getIntValue("targetId") == 2;
                List<Reply> list = new ArrayList<>();
                if (method.equals("getUserReplys")) {
                    for (Reply r : replies.values()) {
                        if (r.userId == userId)
                            list.add(r);
                    }
                    list = sortReplies(list, 1);
                } else {
                    for (int id : partners(replyCollects, 0, userId))
                        list.add(replies.get(id));
                }
                JSONArray out = new JSONArray();
                for (Reply r : new ArrayList<>(list)) {
                    if (isAnswer(r) != answers)
                        list.remove(r);
                }
                for (Reply r : page(list, p))
                    out.add(replyJson(r, true));
                return out;
            }

            // Users
            case "getUserDetailInfoById":
                return userJson(user(p.getIntValue("userId")));
            case "modifyUserInfo":
                return modifyUserInfo(p);
            case "getAttentionUserCount":
                return count(follows, 0, user(p.getIntValue("userId")).id);
            case "getFollowerCount":
                return count(follows, 1, user(p.getIntValue("userId")).id);
            case "getUserAttentionState":
                return has(follows, caller(p), p.getIntValue("userId"));
            case "attentionUser": {
                int me = me(p);
                int userId = user(p.getIntValue("userId")).id;
                if (userId == me)
                    throw new Fail(NOT_ALLOWED);
                add(follows, me, userId);
                return null;
            }
            case "unattentionUser":
                remove(follows, me(p), p.getIntValue("userId"));
                return null;
            case "getAttentionUsers":
                return userJsons(page(partners(follows, 0, p.getIntValue("userId")), p));
            case "getFollowers":
                return userJsons(page(partners(follows, 1, p.getIntValue("userId")), p));
            case "getPostInviteUsers": {
                JSONArray all = inviters(p.getIntValue("postId"), p.getIntValue("userId"));
                return new JSONArray(page(all, p));
            }
            case "reportUser": {
                JSONObject report = new JSONObject(true);
                report.put("userId", caller(p));
                for (String key : new String[]{"targetId", "targetType", "caseType", "content"})
                    report.put(key, p.get(key));
                reports.add(report);
                return null;
            }

            // Account
            case "signIn": {
                for (User u : users.values()) {
                    if (u.account.equals(p.getString("account")) && u.password.equals(p.getString("password")))
                        return signInfo(u);
                }
                throw new Fail(NOT_SIGNED_IN);
            }
            case "signUp": {
                String account = p.getString("account");
                String password = p.getString("password");
                if (account == null || account.isEmpty() || password == null || password.isEmpty())
                    throw new Fail(BAD_REQUEST);
                for (User u : users.values()) {
                    if (u.account.equals(account))
                        throw new Fail(NOT_ALLOWED);
                }
                User u = new User();
                u.id = Collections.max(users.keySet()) + 1;
                u.account = account;
                u.password = password;
                u.name = account;
                users.put(u.id, u);
                return signInfo(u);
            }
            case "resetPassword": {
                User u = users.get(me(p));
                String password = p.getString("password");
                if (password == null || password.isEmpty())
                    throw new Fail(BAD_REQUEST);
                u.password = password;
                return null;
            }

            // Tags
            case "loadEncyclopediaTags": {
                JSONArray out = new JSONArray();
                for (Object o : tagGroups) {
                    JSONObject group = new JSONObject();
                    group.put("name", ((JSONObject) o).getString("name"));
                    JSONArray items = new JSONArray();
                    for (Object id : ((JSONObject) o).getJSONArray("items"))
                        items.add(tagJson((Integer) id));
                    group.put("items", items);
                    out.add(group);
                }
                return out;
            }
            case "getTagInfoByName": {
                JSONArray out = new JSONArray();
                JSONArray names = p.getJSONArray("names");
                for (Map.Entry<Integer, String> t : tags.entrySet()) {
                    if (names != null && names.contains(t.getValue()))
                        out.add(tagJson(t.getKey()));
                }
                return out;
            }
            case "searchTags": {
                String keyword = p.getString("keyword") == null ? "" : p.getString("keyword").toLowerCase();
                List<Integer> found = new ArrayList<>();
                for (Map.Entry<Integer, String> t : tags.entrySet()) {
                    if (t.getValue().toLowerCase().contains(keyword))
                        found.add(t.getKey());
                }
                JSONArray out = new JSONArray();
                for (int id : page(found, p))
                    out.add(tagJson(id));
                return out;
            }
            case "addAttentionTag": {
                int tagId = p.getIntValue("tagId");
                if (!tags.containsKey(tagId))
                    throw new Fail(NOT_FOUND);
                add(tagAttentions, me(p), tagId);
                return null;
            }
            case "deleteAttentionTag": {
                int me = me(p);
                if (p.getIntValue("userId") != me)
                    throw new Fail(NOT_ALLOWED);
                remove(tagAttentions, me, p.getIntValue("tagId"));
                return null;
            }
            default:
                return UNKNOWN;
        }
    }


    /*********************************************************
     * Writes
     ********************************************************/
    private Object sendPost(JSONObject p) {
        int me = me(p);
        Board board = boards.get(p.getIntValue("boardId"));
        if (board == null)
            throw new Fail(NOT_FOUND);
        String title = p.getString("title");
        if (title == null || title.trim().isEmpty())
            throw new Fail(BAD_REQUEST);
        Post post = new Post();
        post.id = posts.isEmpty() ? 1 : Collections.max(posts.keySet()) + 1;
        post.boardId = board.id;
        post.userId = me;
        post.type = p.getIntValue("postType");
        post.title = title;
        post.brief = p.getString("summary");
        post.content = p.getString("content") == null ? "" : p.getString("content");
        post.time = now();
        post.images = uploadedPictures(p.getJSONArray("imagePaths"));
        post.tagIds = ints(p.getJSONArray("tagIds"));
        posts.put(post.id, post);
        return null;
    }

    private Object sendReply(JSONObject p) {
        int me = me(p);
        Post post = post(p.getIntValue("postId"));
        int subId = p.getIntValue("subId");
        if (subId > 0 && reply(subId).postId != post.id)
            throw new Fail(NOT_FOUND);
        String content = p.getString("content");
        if (content == null || content.isEmpty())
            throw new Fail(BAD_REQUEST);
        uploadedPictures(p.getJSONArray("imagePaths"));
        Reply r = new Reply();
        r.id = replies.isEmpty() ? 1 : Collections.max(replies.keySet()) + 1;
        r.postId = post.id;
        r.parentId = subId > 0 ? subId : 0;
        r.userId = me;
        r.time = now();
        r.content = content;
        r.floorNo = ++post.lastFloor;
        replies.put(r.id, r);
        return null;
    }

    /** The named pictures must have been uploaded already. */
    private List<String> uploadedPictures(JSONArray names) {
        List<String> list = new ArrayList<>();
        if (names != null) {
            for (Object name : names) {
                if (!pictures.containsKey(name))
                    throw new Fail(BAD_REQUEST);
                list.add((String) name);
            }
        }
        return list;
    }

    private Object modifyUserInfo(JSONObject p) {
        int me = me(p);
        if (p.getIntValue("userId") != me)
            throw new Fail(NOT_ALLOWED);
        User u = users.get(me);
        if (p.containsKey("name"))
            u.name = p.getString("name");
        if (p.containsKey("icon"))
            u.icon = p.getJSONObject("icon").getString("name");
        if (p.containsKey("sex"))
            u.sex = p.getString("sex");
        if (p.containsKey("birthday"))
            u.birthday = p.getString("birthday");
        if (p.containsKey("babyName"))
            u.babyName = p.getString("babyName");
        if (p.containsKey("babyBirthday"))
            u.babyBirthday = p.getString("babyBirthday");
        if (p.containsKey("babySex"))
            u.babySex = p.getString("babySex");
        return null;
    }

    private void removeReply(Reply reply) {
        for (Reply r : descendants(reply))
            removeOne(r);
        removeOne(reply);
    }

    private void removeOne(Reply r) {
        replies.remove(r.id);
        drop(replySupports, 0, r.id);
        drop(replyCollects, 1, r.id);
    }

    private Object signInfo(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        tokens.put(token.toString(), u.id);
        JSONObject info = new JSONObject();
        info.put("token", token.toString());
        info.put("userId", u.id);
        info.put("account", u.account);
        info.put("user", userJson(u));
        return info;
    }


    /*********************************************************
     * Lookups
     ********************************************************/
    /** The signed-in user named by the token; 4001 without one. */
    private int me(JSONObject p) {
        int id = caller(p);
        if (id == 0)
            throw new Fail(NOT_SIGNED_IN);
        return id;
    }

    /** The signed-in user, or 0. */
    private int caller(JSONObject p) {
        Integer id = tokens.get(p.getString("token"));
        return id == null || !users.containsKey(id) ? 0 : id;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null)
            throw new Fail(NOT_FOUND);
        return u;
    }

    private Post post(int id) {
        Post post = posts.get(id);
        if (post == null)
            throw new Fail(NOT_FOUND);
        return post;
    }

    private Reply reply(int id) {
        Reply r = replies.get(id);
        if (r == null)
            throw new Fail(NOT_FOUND);
        return r;
    }

    /** boardId 0 = every board; a board includes its sub-boards. */
    private List<Post> filterPosts(int boardId, String keyword, JSONArray tagGroups, int typeMask) {
        Board board = boards.get(boardId);
        if (boardId != 0 && board == null)
            throw new Fail(NOT_FOUND);
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values()) {
            if (board != null && !within(boards.get(post.boardId), board))
                continue;
            if (keyword != null && !post.title.toLowerCase().contains(keyword.toLowerCase()) && !tagged(post, keyword))
                continue;
            if (!typeMatches(post, typeMask) || !tagsMatch(post, tagGroups))
                continue;
            list.add(post);
        }
        return list;
    }

    /** Whether one of the post's tags is named like the keyword: a search for a tag lists its posts. */
    private boolean tagged(Post post, String keyword) {
        for (int i = 0; post.tagIds != null && i < post.tagIds.length; i++) {
            String name = tags.get(post.tagIds[i]);
            if (name != null && name.toLowerCase().contains(keyword.toLowerCase()))
                return true;
        }
        return false;
    }

    private static boolean within(Board b, Board ancestor) {
        for (; b != null; b = b.parent) {
            if (b == ancestor)
                return true;
        }
        return false;
    }

    /** Type codes are one bit above 0xFFFF plus 1; a mask is those OR-ed. 0 = any type. */
    private static boolean typeMatches(Post post, int typeMask) {
        return typeMask == 0 || (post.type & typeMask & 0xFFFF0000) != 0;
    }

    /** Each non-empty group needs one of its tags on the post. */
    private static boolean tagsMatch(Post post, JSONArray tagGroups) {
        if (tagGroups == null)
            return true;
        for (Object o : tagGroups) {
            JSONArray group = (JSONArray) o;
            if (group == null || group.isEmpty())
                continue;
            boolean found = false;
            for (int i = 0; post.tagIds != null && i < post.tagIds.length && !found; i++)
                found = group.contains(post.tagIds[i]);
            if (!found)
                return false;
        }
        return true;
    }

    private static int first(JSONArray sortOrder) {
        return sortOrder == null || sortOrder.isEmpty() ? 1 : sortOrder.getIntValue(0);
    }

    /**
     * 2 oldest first; 3 most replies; 4 latest activity (post or last reply); 16 hot (supports +
     * replies); 1, 12, 13, 14 and anything else newest first. Ties: newest id first.
     */
    private List<Post> sortPosts(List<Post> list, final int order) {
        list = new ArrayList<>(list);
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                long ka, kb;
                switch (order) {
                    case 2:
                        ka = -a.time;
                        kb = -b.time;
                        break;
                    case 3:
                        ka = replyCount(a);
                        kb = replyCount(b);
                        break;
                    case 4:
                        ka = lastActivity(a);
                        kb = lastActivity(b);
                        break;
                    case 16:
                        ka = replyCount(a) + count(postSupports, 0, a.id);
                        kb = replyCount(b) + count(postSupports, 0, b.id);
                        break;
                    default:
                        ka = a.time;
                        kb = b.time;
                }
                if (ka != kb)
                    return ka > kb ? -1 : 1;
                if (order == 3 || order == 16) {
                    if (a.time != b.time)
                        return a.time > b.time ? -1 : 1;
                }
                return b.id - a.id;
            }
        });
        return list;
    }

    private long lastActivity(Post post) {
        long t = post.time;
        for (Reply r : replies.values()) {
            if (r.postId == post.id && r.time > t)
                t = r.time;
        }
        return t;
    }

    /** 2 oldest first; 3 quality (most supports); otherwise newest first. */
    private List<Reply> sortReplies(List<Reply> list, final int order) {
        list = new ArrayList<>(list);
        Collections.sort(list, new Comparator<Reply>() {
            @Override
            public int compare(Reply a, Reply b) {
                if (order == 3) {
                    int sa = count(replySupports, 0, a.id), sb = count(replySupports, 0, b.id);
                    if (sa != sb)
                        return sb - sa;
                }
                if (a.time != b.time)
                    return (a.time > b.time ? -1 : 1) * (order == 2 ? -1 : 1);
                return (b.id - a.id) * (order == 2 ? -1 : 1);
            }
        });
        return list;
    }

    /** Every reply below r (replies to it, replies to those, ...), oldest first. */
    private List<Reply> descendants(Reply r) {
        List<Reply> list = new ArrayList<>();
        for (Reply x : replies.values()) {
            for (Reply up = replies.get(x.parentId); up != null; up = replies.get(up.parentId)) {
                if (up == r) {
                    list.add(x);
                    break;
                }
            }
        }
        return list;
    }

    private int replyCount(Post post) {
        int n = 0;
        for (Reply r : replies.values()) {
            if (r.postId == post.id)
                n++;
        }
        return n;
    }

    private boolean isAnswer(Reply r) {
        Post post = posts.get(r.postId);
        return r.parentId == 0 && post != null && post.type == TYPE_ASKS;
    }

    private JSONArray inviters(int postId, int invited) {
        JSONArray list = new JSONArray();
        List<Integer> seen = new ArrayList<>();
        for (int i = invites.size() - 1; i >= 0; i--) {
            int[] inv = invites.get(i);
            if (inv[0] == postId && inv[2] == invited && !seen.contains(inv[1])) {
                seen.add(inv[1]);
                list.add(userJson(users.get(inv[1])));
            }
        }
        return list;
    }

    private static <T> List<T> page(List<T> list, JSONObject p) {
        return page(list, p.getIntValue("offset"), p.getIntValue("count"));
    }

    private static <T> List<T> page(List<T> list, int offset, int count) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = Math.max(from, Math.min(list.size(), from + Math.max(0, count)));
        return new ArrayList<>(list.subList(from, to));
    }

    static long now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return Long.parseLong(f.format(new Date()));
    }


    /*********************************************************
     * Relations
     ********************************************************/
    private static boolean has(List<int[]> rel, int a, int b) {
        for (int[] x : rel) {
            if (x[0] == a && x[1] == b)
                return true;
        }
        return false;
    }

    private static void add(List<int[]> rel, int a, int b) {
        if (!has(rel, a, b))
            rel.add(new int[]{a, b});
    }

    private static void remove(List<int[]> rel, int a, int b) {
        for (int i = rel.size() - 1; i >= 0; i--) {
            if (rel.get(i)[0] == a && rel.get(i)[1] == b)
                rel.remove(i);
        }
    }

    /** Removes every pair whose value at index is id. */
    private static void drop(List<int[]> rel, int index, int id) {
        for (int i = rel.size() - 1; i >= 0; i--) {
            if (rel.get(i)[index] == id)
                rel.remove(i);
        }
    }

    private static int count(List<int[]> rel, int index, int id) {
        int n = 0;
        for (int[] x : rel) {
            if (x[index] == id)
                n++;
        }
        return n;
    }

    /** The other values of the pairs whose value at index is id, newest first. */
    private static List<Integer> partners(List<int[]> rel, int index, int id) {
        List<Integer> list = new ArrayList<>();
        for (int i = rel.size() - 1; i >= 0; i--) {
            if (rel.get(i)[index] == id)
                list.add(rel.get(i)[1 - index]);
        }
        return list;
    }


    /*********************************************************
     * JSON of ForumApi's nested types (keys = their field names)
     ********************************************************/
    private static JSONObject picJson(String name) {
        JSONObject pic = new JSONObject();
        pic.put("name", name);
        return pic;
    }

    private JSONObject userJson(User u) {
        JSONObject j = new JSONObject();
        j.put("userId", u.id);
        j.put("name", u.name);
        j.put("icon", picJson(u.icon));
        j.put("sex", u.sex);
        j.put("birthday", u.birthday);
        j.put("babyName", u.babyName);
        j.put("babySex", u.babySex);
        j.put("babyBirthday", u.babyBirthday);
        j.put("postCount", count(follows, 0, u.id));
        j.put("fansCount", count(follows, 1, u.id));
        return j;
    }

    private JSONArray userJsons(List<Integer> ids) {
        JSONArray list = new JSONArray();
        for (int id : ids) {
            if (users.containsKey(id))
                list.add(userJson(users.get(id)));
        }
        return list;
    }

    private JSONObject boardJson(Board b) {
        JSONObject j = new JSONObject();
        j.put("id", b.id);
        j.put("uuid", b.uuid);
        j.put("name", b.name);
        j.put("icon", picJson(b.icon));
        JSONArray children = new JSONArray();
        for (Board c : b.children)
            children.add(boardJson(c));
        j.put("children", children);
        return j;
    }

    private JSONObject tagJson(int id) {
        JSONObject j = new JSONObject();
        j.put("id", id);
        j.put("name", tags.get(id));
        return j;
    }

    private JSONObject postInfo(Post post) {
        JSONObject p = new JSONObject();
        p.put("id", post.id);
        p.put("title", post.title);
        p.put("time", post.time);
        p.put("type", post.type);
        JSONArray images = new JSONArray();
        for (String name : post.images)
            images.add(picJson(name));
        p.put("images", images);
        p.put("brief", post.brief);
        p.put("tagIds", post.tagIds);

        Board board = boards.get(post.boardId);
        JSONObject b = new JSONObject();
        b.put("id", board.id);
        b.put("name", board.name);

        JSONObject info = new JSONObject();
        info.put("post", p);
        info.put("user", userJson(users.get(post.userId)));
        info.put("board", b);
        info.put("replyCount", replyCount(post));
        info.put("supportCount", count(postSupports, 0, post.id));
        if (post.type == TYPE_ASKS) {
            // The featured answer: most supported, then earliest.
            Reply best = null;
            for (Reply r : replies.values()) {
                if (r.postId == post.id && r.parentId == 0
                        && (best == null || count(replySupports, 0, r.id) > count(replySupports, 0, best.id)))
                    best = r;
            }
            if (best != null)
                info.put("comment", replyJson(best, false));
        }
        return info;
    }

    private JSONArray postInfos(List<Post> list) {
        JSONArray out = new JSONArray();
        for (Post post : list)
            out.add(postInfo(post));
        return out;
    }

    private JSONObject replyJson(Reply r, boolean withPost) {
        return replyJson(r, withPost, 2);
    }

    /** parent quoted down to depth more levels (the app reads parent.parent). */
    private JSONObject replyJson(Reply r, boolean withPost, int depth) {
        JSONObject j = new JSONObject();
        j.put("id", r.id);
        j.put("author", userJson(users.get(r.userId)));
        j.put("time", r.time);
        j.put("content", r.content);
        j.put("floor", descendants(r).size());
        j.put("replyCount", r.floorNo);
        j.put("supportCount", count(replySupports, 0, r.id));
        Reply parent = replies.get(r.parentId);
        if (parent != null && depth > 0)
            j.put("parent", replyJson(parent, false, depth - 1));
        j.put("status", 0);
        j.put("children", new JSONArray());
        j.put("flag", 0);
        if (withPost)
            j.put("post", postInfo(posts.get(r.postId)));
        return j;
    }

    private JSONArray replyJsons(List<Reply> list) {
        JSONArray out = new JSONArray();
        for (Reply r : list)
            out.add(replyJson(r, false));
        return out;
    }
}
