/*
 * News or wiki article screen: a header, page content loaded into a web view, and a panel of
 * recommended posts that share the article's tags. The post comes from AppHelper's temp store, and
 * the Intent's "type" string chooses the news or wiki title and how the recommend request pages.
 * Two loaders are created and registered before the post is checked, so onDestroy can always clear
 * them. Content loading reports back through a callback that flips between the web view and a
 * tappable retry tip. The recommend request registers its id under requestLock and removes it
 * again in onFinish.
 */
package com.lorsalix.mamamia2.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppConfig;
import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.ApiResponse;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.Board;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.view.card.EntityListAdapter;
import com.lorsalix.mamamia2.widget.ClickableWebView;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class DetailNewsAct extends DetailBaseAct {

    /**
     * Temp-store key, not an Intent extra; the opener must put the PostInfo there first.
     */
    public static final String EXTRA_POST_DATA
            = DetailNewsAct.class.getName() + ".POSTDATA";

    /**
     * Shared application image loader, handed out to the recommend list by class name.
     */
    private ImageLoader dataLoader;
    private ApiResponse commentLoader;
    /**
     * Used both to load page content into the web view and as a data source for the recommend
     * list.
     */
    private Board relatedLoader;

    /**
     * Filled from the network callback with related posts other than the current one, then shown
     * on the UI thread.
     */
    private ArrayList<ForumApi.PostInfo> recommendList = new ArrayList<>();

    /**
     * Set from the Intent's "type" extra in onCreate; it defaults to news.
     */
    private boolean isNews = true;

    //<editor-fold desc="Constructors">

    public DetailNewsAct() {
        super(DetailNewsAct.class.getName());
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_news_act);

        // The string resource id is given to menuTitleRes, a field of the base class, before any
        // content loads.
        menuTitleRes = R.string.detail_widget_error;

        // The post comes from AppHelper's temp store under EXTRA_POST_DATA; the rest of onCreate
        // dereferences it. It is missing when the screen is restored after its process died; the
        // screen then closes.
        post = (ForumApi.PostInfo) AppHelper.removeTempValue(EXTRA_POST_DATA);

        String type = getIntent().getStringExtra("type");
        // A missing "type" counts as news; any value other than "news" switches to wiki mode.
        isNews = type == null || type.equals("news");

        // setup ui
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        // back
        toolbar.setNavigationIcon(ThemeUtils.getTintedDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailNewsAct.Back");
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        if (isNews) {
            title.setText(R.string.board_title_news);
        } else {
            title.setText(R.string.board_title_wiki);
        }

        // setup data loader
        dataLoader = AppMain.getInstance().getImageLoader();

        // setup api loader
        commentLoader = new ApiResponse(getLoaderOwner());
        // Both loaders are created before the null-post check, so the clear() calls in onDestroy
        // have objects to act on even after an early finish.
        commentLoader.init(new BaseImageLoader.LoaderHandle());

        // setup board list
        relatedLoader = new Board(getLoaderOwner());
        relatedLoader.init(new BaseImageLoader.LoaderHandle());

        if (post == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }

        // setup content1
        TextView postTitle = (TextView) findViewById(R.id.post_title);
        postTitle.setText(post.post.title);
        TextView source = (TextView) findViewById(R.id.post_source);
        source.setText(R.string.subtitle);
        TextView time = (TextView) findViewById(R.id.post_time);
        // post.time is treated as a yyyyMMddHHmmss string and shown relative to now.
        time.setText(
                AppHelper.relativeTimeFromPattern(
                        post.post.time, "yyyyMMddHHmmss"));

        // setup content2
        setupContent2();

        // Must run after post is known to be non-null, since it reads post.post.tagIds and type.
        loadRecommend();

        // setup common
        setupCommon(true);

        // setup comment
        setupComment();

        // setup collect
        setupCollect();

        // setup support
        setupSupport();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(EXTRA_POST_DATA, post);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the loaders created in onCreate when the screen closes.
        commentLoader.clear();
        relatedLoader.clear();
    }

    private void setupContent2() {
        final TextView emptyTips = (TextView) findViewById(R.id.empty_tips);
        emptyTips.setText(R.string.detail_widget_dataLoading);

        final ClickableWebView webView = (ClickableWebView) findViewById(R.id.web_view);
        // The web view stays hidden until a load succeeds; the tip shows a loading message until
        // then.
        webView.setVisibility(View.INVISIBLE);

        final BaseImageLoader.LoadCallback loadCallback =
                new BaseImageLoader.LoadCallback() {
                    @Override
                    public void onResult(final boolean success, final Object data) {
                        // The result is posted through handler, so the view changes run on that
                        // handler's thread rather than on the thread that called onResult.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    webView.setVisibility(View.VISIBLE);
                                    emptyTips.setVisibility(View.INVISIBLE);
                                    emptyTips.setClickable(false);

                                    // A success with null data still shows the web view; only
                                    // non-null data is cast to PageInfo and parsed.
                                    if (data != null) {
                                        ForumApi.PageInfo page = (ForumApi.PageInfo) data;
                                        AppHelper.parseRichText(page.content, 1);
                                    }
                                } else {
                                    webView.setVisibility(View.INVISIBLE);
                                    emptyTips.setVisibility(View.VISIBLE);
                                    emptyTips.setText(
                                            R.string.detail_widget_dataLoadFailedClick);
                                    // After a failure the tip becomes clickable, so tapping it
                                    // runs the same load again as a retry.
                                    emptyTips.setClickable(true);
                                }
                            }
                        });
                    }
                };

        emptyTips.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailNewsAct.EmptyTips");
                // The post id serves as both the load key and the request argument, with
                // loadCallback receiving the result.
                relatedLoader.load(post.post.id, new View[]{webView}, post.post.id, loadCallback);
            }
        });

        // The first load goes through the same click path as a retry.
        emptyTips.performClick();
    }

    //</editor-fold>

    //<editor-fold desc="API">

    private void loadRecommend() {
        // The panel stays hidden unless the request returns at least one other post.
        findViewById(R.id.lay_recommend).setVisibility(View.GONE);

        // tag holds groups of tag ids; here it is a single group that holds all of the post's
        // tags.
        ArrayList<ArrayList<Integer>> tag = new ArrayList<>();

        ArrayList<Integer> group = new ArrayList<>();
        // A post without tagIds sends no request, so the recommend panel stays hidden.
        if (post.post.tagIds != null) {
            for (int i = 0; i < post.post.tagIds.length; i++) {
                group.add(post.post.tagIds[i]);
            }

            try {
                tag.add(group);

                final AtomicLong requestId = new AtomicLong();
                ForumApi.RequestCallback callback = new ForumApi.RequestCallback() {

                    // Once false, ok stays false for any later response within the same request.
                    boolean ok = true;

                    @Override
                    public void onProgress(HttpClient.ApiItem[] items, int i) {
                    }

                    @Override
                    public boolean onResponse(
                            HttpClient.ApiItem[] items,
                            int i,
                            Response.ApiRecord record,
                            ForumApi.Result result,
                            boolean fromCache
                    ) {
                        // check status
                        if (record == null
                                || result == null
                                || !ForumApi.isSuccess(record)
                                || !ForumApi.isHandledCode(result.code)) {
                            ok = false;
                        }

                        if (ok) {
                            // check data
                            ArrayList<ForumApi.PostInfo> posts = (ArrayList<ForumApi.PostInfo>) result.data;
                            // The list is walked backwards and the current post is dropped. For
                            // ids [5, 9, 7] with current id 9, recommendList becomes [7, 5].
                            for (int j = posts.size() - 1; j >= 0; j--) {
                                if (posts.get(j).post.id != post.post.id) {
                                    // not current one, can be added to list
                                    recommendList.add(posts.get(j));
                                }
                            }

                            // if any news is found
                            if (recommendList.size() > 0) {
                                // The list is filled on the callback's thread, but the views are
                                // only touched inside runOnUi.
                                runOnUi(new AppConfig.UiTask() {
                                    @Override
                                    public void run() {
                                        // show recommend panel
                                        findViewById(R.id.lay_recommend).setVisibility(View.VISIBLE);

                                        // set adapter
                                        EntityListAdapter adapter =
                                                new EntityListAdapter(recommendList, DetailNewsAct.this) {
                                            @Override
                                            public BaseImageLoader findDataSource(String name) {
                                                // The adapter resolves its data sources by class
                                                // name to this screen's three loaders; any other
                                                // name gets null.
                                                return name.equals(ImageLoader.class.getName())
                                                        ? dataLoader
                                                        : name.equals(ApiResponse.class.getName())
                                                        ? commentLoader
                                                        : name.equals(Board.class.getName())
                                                        ? relatedLoader
                                                        : null;
                                            }
                                        };
                                        ListView listRecommend = (ListView) findViewById(R.id.listRecommend);
                                        listRecommend.setAdapter(adapter);
                                        // Called after setAdapter, so the list's rows exist when
                                        // its height is measured.
                                        AppHelper.measureListViewHeight(listRecommend);
                                    }
                                });
                            }
                        } else {
                            // A failed status check shows a network error and adds nothing to the
                            // list.
                            AppHelper.showMessage(R.string.network_error);
                        }

                        return ok;
                    }

                    @Override
                    public void onFinish(HttpClient.ApiItem[] items) {
                        // Removes this request's id from requestIds, the set it joined after
                        // getPostList returned.
                        AppHelper.removeLockedId(requestId.get(), requestLock, requestIds);
                    }
                };

                // The page argument is random for news: nextInt(5) + 1 gives a value from 1 to 5,
                // for example 0 becomes 1 and 4 becomes 5. Wiki posts always use 1.
                requestId.set(ForumApi.getPostList(
                        ForumApi.getBoardId(AppConfig.BoardType.fromCode(post.post.type)),
                        null,
                        tag,
                        0,
                        new int[]{4},
                        post.post.type,
                        7,
                        isNews ? new Random().nextInt(5) + 1 : 1,
                        callback
                ));
                // The id is registered under requestLock so that onFinish can remove it later.
                AppHelper.addLockedId(requestId.get(), requestLock, requestIds);
            } catch (Exception e) {
                AppHelper.handleException(e);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Result">

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 100 or REQUEST_COMMENT reloads the comments;
        // REQUEST_REFRESH is not handled here.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 100 || requestCode == REQUEST_COMMENT)) {
            setupComment();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Const">

    public final int REQUEST_REFRESH = 102;
    public final int REQUEST_COMMENT = 103;

    //</editor-fold>

}
