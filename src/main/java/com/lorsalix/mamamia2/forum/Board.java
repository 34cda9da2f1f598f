/*
 * Binds post bodies to recycled web views. For each view (by hashCode) it keeps the token it is
 * bound to and its running request, and it cancels that request when the view is bound again. A
 * page is taken from the soft-referenced cache keyed by post id, else fetched with
 * ForumApi.getPostContent on an HttpClient worker. The HTML is rewritten on the calling thread and
 * loaded on the UI thread, and both steps check the token so a reused view never shows a stale
 * post. shownPosts lets an unchanged binding skip the reload.
 */
package com.lorsalix.mamamia2.forum;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.view.ActivityStack;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads the body of a post into a web view: load(postId, {webView}, postId, LoadCallback). The
 * callback gets (true, ForumApi.PageInfo) once the page is in the view, or (false, null).
 */
public class Board extends BaseImageLoader
{
    /**
     * Posts into the main looper, where the WebView may be touched.
     */
    private final Handler                   uiHandler   = new Handler(Looper.getMainLooper());
    /**
     * Post id currently rendered in each web view (by hashCode), so a re-bound row with the same
     * post is not reloaded.
     */
    private final TreeMap<Integer,Integer>  shownPosts  = new TreeMap<>();

    public Board(ActivityStack.DispatchHandler host)
    {
        super(host);
    }

    //---------------------------------------------------------------------------------------------------------------
    @Override
    public long load(final Object token, View[] views, Object... args)
    {
        // args must be the post id as Integer, then the LoadCallback; views[0] must be a WebView.
        // Other types fail with a ClassCastException.
        final WebView webView = (WebView) views[0];
        final int postId = (Integer) args[0];
        final LoadCallback callback = (LoadCallback) args[1];
        final int viewKey = webView.hashCode();

        // The new token is stored first, so callbacks of older loads for this view fail their
        // token check from now on.
        putViewTag(viewKey, token);
        Long previous = getRequestId(viewKey);
        if (previous != null)
            cancel(previous);

        // The soft reference may have been cleared under memory pressure, which falls through to a
        // network fetch.
        SoftReference<Object> ref = getBitmap(postId);
        ForumApi.PageInfo cached = ref == null ? null : (ForumApi.PageInfo) ref.get();
        if (cached != null) {
            synchronized (shownPosts) {
                Integer shown = shownPosts.get(viewKey);
                // The same post is already in this view: the callback runs at once on the caller's
                // thread and nothing is reloaded. -2 marks that no task was made;
                // ForumApi.cancelTask ignores such ids.
                if (shown != null && shown == postId) {
                    callback.onResult(true, cached);
                    return -2;
                }
            }
            show(webView, token, postId, cached, callback);
            return -2;
        }

        final AtomicLong taskId = new AtomicLong();
        taskId.set(ForumApi.getPostContent(postId, new ForumApi.RequestCallback() {
            @Override
            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result result, boolean fromCache) {
                // A transport failure, an unhandled code or a missing page only reaches the
                // callback while the view is still bound to this token.
                if (!ForumApi.isSuccess(record) || !ForumApi.isHandledCode(result.code) || result.data == null) {
                    if (token.equals(getViewTag(viewKey)))
                        callback.onResult(false, null);
                    return false;
                }

                ForumApi.PageInfo page = (ForumApi.PageInfo) result.data;
                // The page is cached before it is shown, so a rebind to the same post finds it
                // even if this token is dropped.
                putBitmap(postId, new SoftReference<Object>(page));
                show(webView, token, postId, page, callback);
                return true;
            }

            @Override
            public void onFinish(HttpClient.ApiItem[] items) {
                super.onFinish(items);
                // Runs after onResponse and only for tasks that were not cancelled.
                AppHelper.removeLockedId(taskId.get(), sharedLock, pendingIds);
            }
        }));

        // The id is known only once getPostContent returns, so it is registered here and kept per
        // view for the cancel on the next bind.
        AppHelper.addLockedId(taskId.get(), sharedLock, pendingIds);
        putRequestId(viewKey, taskId.get());
        return taskId.get();
    }

    //---------------------------------------------------------------------------------------------------------------
    /**
     * Renders the page into the view on the UI thread, unless the view was bound to another token
     * meanwhile.
     */
    private void show(final WebView webView, final Object token, final int postId, final ForumApi.PageInfo page, final LoadCallback callback)
    {
        // Rendering runs on the calling thread, which is an HttpClient worker for fetched pages,
        // so the UI thread only loads the finished HTML.
        final String html = render(page.content);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final int viewKey = webView.hashCode();
                // The view has since been bound to another token, so this page and its callback
                // are dropped.
                if (!token.equals(getViewTag(viewKey)))
                    return;
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                synchronized (shownPosts) {
                    // Recorded only after the load, so the skip in load applies to pages that
                    // really reached the view.
                    shownPosts.put(viewKey, postId);
                }
                callback.onResult(true, page);
            }
        });
    }

    /**
     * Post HTML names its pictures by file name; they become picture-server URLs (with the host
     * setting applied, as the web view loads them itself).
     */
    private static String render(String content)
    {
        String html;
        try {
            // A null body renders as an empty document, and a null node list from the parser as no
            // nodes.
            ArrayList<HtmlParser.Node> nodes = HtmlParser.parseHtml(content == null ? "" : content, false);
            if (nodes == null)
                nodes = new ArrayList<>();
            AppHelper.applyImageUrlMode(nodes, true);
            html = HtmlParser.toHtmlDocument(nodes, 0);
        } catch (Exception e) {
            AppHelper.handleException(e);
            // When parsing fails, the raw content is wrapped in the plain document header so the
            // post still shows.
            html = HtmlParser.getDocumentHeader(0) + (content == null ? "" : content) + "</body></html>";
        }
        // Every occurrence of the picture URL built for an empty name is rewritten through
        // applyHost, so the pictures that the web view loads itself follow the host setting.
        String remote = AppHelper.buildRemotePictureUrl("");
        return html.replace(remote, HttpClient.applyHost(remote));
    }

    //---------------------------------------------------------------------------------------------------------------
    @Override
    public boolean clear()
    {
        // Clearing shownPosts makes the next bind of any view render its post again, even when the
        // cache has it.
        synchronized (shownPosts) {
            shownPosts.clear();
        }
        return super.clear();
    }
}
