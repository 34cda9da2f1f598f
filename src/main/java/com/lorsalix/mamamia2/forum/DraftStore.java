/*
 * Keeps post and reply drafts as a list loaded lazily from drafts.json in the app's files folder.
 * Every change rewrites the whole file. All public methods are synchronized on the class, so the
 * list and file are touched by one thread at a time. A draft is matched either by identity or by
 * its key: the board for post drafts, post id and sub id for reply drafts.
 */
package com.lorsalix.mamamia2.forum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drafts of posts (type 1, keyed by board) and replies (type 2, keyed by post id and sub id).
 * Kept in memory and written to the app's files folder on every change.
 */
public class DraftStore
{
    public static class Draft
    {
        public int      type;                   // 1 post draft, 2 reply draft
        public int      action;                 // 1 new
        public String   title;
        public ArrayList<String> contents       = new ArrayList<>();
        public ArrayList<String> imageNames     = new ArrayList<>();
        public long     time;                   // epoch ms of the last save
        public String   tag;                    // target post as PostInfo.toJson()
        public int      subId;

        public int      maxNameLength;
        public int      maxContentLength;
        public int      maxPictures;
        public int      maxImageDescLength      = 100;
        public int      maxTags;

        public boolean  saveOnBack              = true;
        public boolean  alwaysSave              = false;
        public boolean  needTags                = false;

        /**
         * Screen state only: excluded from the JSON in both directions, so it is false after a
         * reload.
         */
        @JSONField(serialize = false, deserialize = false)
        public boolean  cached;
        @JSONField(serialize = false, deserialize = false)
        public boolean  editing;

        /**
         * Excluded from serialization so that it does not appear in the file as a property. For
         * type 1 both contents and title must be empty; other types look at contents only.
         */
        @JSONField(serialize = false)
        public boolean isEmpty() {
            return contents.isEmpty() && (type != 1 || title == null || title.isEmpty());
        }
    }

    /**
     * Post draft, matched by boardId.
     */
    public static class AsksDraft extends Draft
    {
        public int      boardId;
        public int      postType;
        public ArrayList<Integer> tags          = new ArrayList<>();
        public boolean  multiSelect;
    }

    /**
     * Reply draft, matched by id together with subId.
     */
    public static class AskDraft extends Draft
    {
        public int      id;
        public int      mode;                   // 1 comment, 2 answer
        public boolean  allowAnonymous;
    }

    //---------------------------------------------------------------------------------------------------------------
    private static ArrayList<Draft> drafts = null;

    private static File storeFile() {
        return new File(AppMain.getInstance().getFilesDir(), "drafts.json");
    }

    /**
     * A missing or unreadable file gives an empty list. A parse error keeps the drafts read before
     * it, and the file is not read again.
     */
    private static ArrayList<Draft> drafts() {
        if (drafts == null) {
            drafts = new ArrayList<>();
            byte[] data = ForumApi.readFile(storeFile());
            if (data != null) {
                try {
                    JSONArray array = JSON.parseArray(new String(data, "utf-8"));
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // The JSON holds no class name, so the subclass is chosen by the type
                        // field: 1 gives AsksDraft, anything else AskDraft.
                        drafts.add(json.getIntValue("type") == 1
                                ? json.toJavaObject(AsksDraft.class)
                                : json.toJavaObject(AskDraft.class));
                    }
                } catch (Exception e) {
                    AppHelper.handleException(e);
                }
            }
        }
        return drafts;
    }

    /**
     * Writes the whole list through ForumApi.writeFile, which renames a temporary file. Returns
     * false when encoding or writing fails.
     */
    private static boolean write() {
        try {
            return ForumApi.writeFile(storeFile(), JSON.toJSONString(drafts).getBytes("utf-8"));
        } catch (Exception e) {
            AppHelper.handleException(e);
            return false;
        }
    }

    /**
     * Drafts of different subclasses never share a key.
     */
    private static boolean sameKey(Draft a, Draft b) {
        if (a instanceof AsksDraft && b instanceof AsksDraft)
            return ((AsksDraft) a).boardId == ((AsksDraft) b).boardId;
        if (a instanceof AskDraft && b instanceof AskDraft)
            return ((AskDraft) a).id == ((AskDraft) b).id && a.subId == b.subId;
        return false;
    }

    //---------------------------------------------------------------------------------------------------------------
    public static synchronized ArrayList<Draft> load() {
        // A copy, so callers can iterate while drafts are saved or deleted.
        return new ArrayList<>(drafts());
    }

    public static synchronized List<Draft> getDrafts() {
        // The store's own list. Changes made through it reach the file only with the next save,
        // delete or clear.
        return drafts();
    }

    public static synchronized AsksDraft getAsksDraft(int boardId) {
        for (Draft d : drafts()) {
            if (d instanceof AsksDraft && ((AsksDraft) d).boardId == boardId)
                return (AsksDraft) d;
        }
        return null;
    }

    public static synchronized AskDraft getAskDraft(int id, int subId) {
        for (Draft d : drafts()) {
            if (d instanceof AskDraft && ((AskDraft) d).id == id && d.subId == subId)
                return (AskDraft) d;
        }
        return null;
    }

    public static synchronized boolean save(Draft d) {
        ArrayList<Draft> list = drafts();
        // The save time is stamped before the file is written, so the stored time is that of this
        // save.
        d.time = System.currentTimeMillis();
        for (int i = 0; i < list.size(); i++) {
            // A match is replaced in place, keeping its position; a draft with a new key is
            // appended.
            if (list.get(i) == d || sameKey(list.get(i), d)) {
                list.set(i, d);
                return write();
            }
        }
        list.add(d);
        return write();
    }

    public static synchronized boolean saveAsk(Draft d) {
        return save(d);
    }

    public static synchronized boolean delete(Draft d) {
        ArrayList<Draft> list = drafts();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == d || sameKey(list.get(i), d)) {
                list.remove(i);
                // The result of write is not passed on: true means the draft left the in-memory
                // list.
                write();
                return true;
            }
        }
        return false;
    }

    public static synchronized void clear() {
        drafts().clear();
        write();
    }
}
