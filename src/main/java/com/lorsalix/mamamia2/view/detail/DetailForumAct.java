/*
 * Shows a forum post with its replies in one list. onCreate fills items with the post content row,
 * a reply label row and a placeholder, and ReplyAdapter turns each ItemHolder into one of five row
 * kinds. Loads run through refreshListener, which releases any running ReplyLoadTask and starts a
 * new one at offset 0 for refresh, or at the number of loaded replies for load-more. Each task
 * sends a reply-list request and a reply-count request, then merges the result into replies and
 * items on the handler once both have finished. sortOrder is shared by the label row's sort popup
 * and the requests, and onDataChanged reloads after a reply is posted here or a screen opened for
 * a result returns OK.
 */
package com.lorsalix.mamamia2.view.detail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.AppMain;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.ThemeUtils;
import com.lorsalix.mamamia2.core.Analytics;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.forum.AsyncLoadTask;
import com.lorsalix.mamamia2.forum.Board;
import com.lorsalix.mamamia2.forum.BaseImageLoader;
import com.lorsalix.mamamia2.forum.ForumApi;
import com.lorsalix.mamamia2.forum.ImageLoader;
import com.lorsalix.mamamia2.html.HtmlParser;
import com.lorsalix.mamamia2.view.profile.ProfileOtherAct;
import com.lorsalix.mamamia2.widget.ClickableWebView;
import com.lorsalix.mamamia2.widget.RefreshListView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * items holds what the list shows, in display order, and replies holds the replies loaded so far.
 * onLoaded rewrites both under dataLock, and the adapter reads items directly on the UI thread.
 */
public class DetailForumAct extends DetailBaseAct {
    /**
     * Key for the post passed through AppHelper's temp values rather than the Intent. It is built
     * from the class name so it stays apart from other screens' keys.
     */
    public static final String POST_DATA_EXTRA = DetailForumAct.class.getName() + ".POSTDATA";
    private ImageLoader imageLoader;
    private Board            contentLoader;
    private RefreshListView  listView;
    private ReplyAdapter     adapter;
    private ReplyLoadTask    loadTask;

    /**
     * Request code used when opening DetailReplySubAct. onActivityResult treats an OK result for
     * it, or for request code 100, as a change to the replies.
     */
    final public int requestCode = 103;
    private ArrayList<ItemHolder>  items     = new ArrayList<ItemHolder>();
    /**
     * emptyItem and doneItem are single instances. onLoaded checks for them with contains before
     * adding, so each appears at most once in items.
     */
    private ItemHolder             emptyItem = new ItemHolder(DetailItemType.REPLY_EMPTY,null);
    private ItemHolder             doneItem  = new ItemHolder(DetailItemType.REPLY_DONE,null);
    /**
     * The size of replies is the offset sent for load-more, and onDataChanged uses it to decide
     * whether a reload is needed.
     */
    private ArrayList<ForumApi.Reply> replies   = new ArrayList<>();
    /**
     * One of 1, 2 or 3, matching the three sort choices in the label row. It is sent to
     * queryPostReplyList as a one-element array and starts at 1.
     */
    public int                       sortOrder = 1;

    public DetailForumAct() {
        super(DetailForumAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_forum_act);
        // The launching screen hands the post over through a temp value. Later code dereferences
        // post.post.id; it is missing when the screen is restored after its process died, and the
        // screen then closes.
        post = (ForumApi.PostInfo) AppHelper.removeTempValue(POST_DATA_EXTRA);

        // ActionBar
        Toolbar  toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setupToolbar(toolbar);
        toolbar.setNavigationIcon(ThemeUtils.resolveDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppHelper.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().onEvent("UI.Click.DetailForumAct.Back");
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(R.string.board_title_forum);

        // 初始化成员
        imageLoader   = AppMain.getInstance().getImageLoader();
        // The Board loads the post body into the WebView of the content row. It is created before
        // the null check on post, so onDestroy's contentLoader.clear() has an object even when
        // onCreate ends early.
        contentLoader = new Board(getBoardContext());
        contentLoader.init(new BaseImageLoader.LoaderHandle());
        if (post == null) {
            AppHelper.showMessage(R.string.editor_msg_richNeedPreData);
            finish();
            return;
        }
        // The content row is always at index 0 and the label row at index 1. onLoaded relies on
        // this by deleting rows only from index 2 onward. Until the first load ends, emptyItem
        // shows the loading text.
        items.add(new ItemHolder(DetailItemType.CONTENT, post));
        // The label row's value is a PostHolder, but LabelHolder.bind ignores its argument and
        // reads post directly.
        items.add(new ItemHolder(DetailItemType.REPLY_LABEL, new PostHolder(post)));
        items.add(emptyItem);

        // 创建列表
        adapter = new ReplyAdapter();
        listView = (RefreshListView) findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);

        // 调用初始化数据
        refreshListener.onRefresh();

        setupCommon(true);
        setupCollect();
        setupSupport();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put back for the new instance that a rotation creates in this process.
        AppHelper.putTempValue(POST_DATA_EXTRA, post);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Board created in onCreate is cleared here. It exists even if the screen closed for a
        // missing post.
        contentLoader.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts, and only for DetailReplySubAct's code or code 100. Profile
        // screens are started with request code 0 and fall through.
        if ( resultCode == RESULT_OK && (requestCode == this.requestCode || requestCode == 100)){
            onDataChanged(2);
        }
    }

    @Override
    public void onDataChanged(int from) {
        // 回复数据变化时需要重新加载，但是只有旧到新排序或者回复数量不足10个才需要刷新回复列表
        if ( (from & 2) != 0 || (from & 1) != 0 ) {
            if ( sortOrder == 2 || replies.size() < 10 ) {
                // A reload restarts at offset 0, so any pages beyond the first are dropped and
                // load-more begins again from the start.
                refreshListener.onRefresh();
            }
        }
    }

    // ------------------------------------------------------------------------
    private class ReplyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder item = items.get(position);
            ViewHolder viewHolder;
            // tag_item_type records which type the view was built for. A convertView of another
            // type gets a fresh holder and a freshly inflated view instead of being reused.
            if ( convertView == null || convertView.getTag(R.id.tag_item_type) != item.type ) {
                switch (item.type) {
                    case CONTENT:
                        viewHolder = new ContentHolder();
                        break;
                    case REPLY:
                        viewHolder = new ReplyHolder();
                        break;
                    case REPLY_LABEL:
                        viewHolder = new LabelHolder();
                        break;
                    case REPLY_EMPTY:
                        viewHolder = new EmptyHolder();
                        break;
                    case REPLY_DONE:
                        viewHolder = new DoneHolder();
                        break;
                    default:
                        viewHolder = null;
                        break;
                }
                // Each holder ignores the old view passed in and inflates its own. Storing the
                // holder under tag_item_holder lets a later reuse skip the switch and go straight
                // to bind.
                convertView = viewHolder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder,viewHolder);
                convertView.setTag(R.id.tag_item_type, item.type);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.id.tag_item_holder);
            }
            // bind runs on both new and reused views, so every holder must reset whatever it sets
            // for a row.
            viewHolder.bind(item.value);
            // Only reply rows manage the divider: it is hidden on the last row of the list and
            // shown on every other row. A reply is last when no doneItem follows it, for example
            // after a page of exactly 10 replies.
            View divider = convertView.findViewById(R.id.divider);
            if (divider != null && item.type == DetailItemType.REPLY) {
                if (position == items.size() - 1) {
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // The type code serves as the view type. ListView needs it to lie below
            // getViewTypeCount, which here is COUNT's code.
            return items.get(position).type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            return DetailItemType.COUNT.getCode();
        }

        // --------------------------------------------------------------------
        private abstract class ViewHolder {
            public abstract View createView(View oldView, ViewGroup parent);
            public abstract void bind(Object item);
        }

        // --------------------------------------------------------------------
        private class ContentHolder extends ViewHolder {
            /**
             * A new holder is created whenever a view cannot be reused, so each holder owns
             * exactly one inflated view.
             */
            View itemView;

            @Override
            public View createView(View oldView, ViewGroup parent) {
                if ( itemView == null ) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_content, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(Object item) {
                // The value is the PostInfo placed in items by onCreate.
                final ForumApi.PostInfo postInfo = (ForumApi.PostInfo) item;

                // 用户头像和名字
                AppHelper.ThrottledViewClickListener profileClick = new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        Analytics.getInstance().onEvent("UI.Click.DetailForumAct.ProfileOther");
                        Intent intent = new Intent(DetailForumAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, postInfo.user);
                        startActivityForResult(intent, 0);
                    }
                };
                itemView.findViewById(R.id.post_layout_user).setOnClickListener(profileClick);
                ImageView photo = (ImageView) itemView.findViewById(R.id.post_photo);
                // The avatar load is keyed by the post id; reply rows key theirs by reply id
                // instead.
                imageLoader.load(postInfo.post.id, new View[]{photo},
                        postInfo.user.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
                photo.setOnClickListener(profileClick);

                String name = postInfo.user.name == null ? "" : postInfo.user.name;
                ((TextView) itemView.findViewById(R.id.post_username)).setText(name);

                String source=postInfo.board.name;
                ((TextView) itemView.findViewById(R.id.post_source)).setText(source);

                // 发布日期和标题
                ((TextView) itemView.findViewById(R.id.post_time)).setText(AppHelper.relativeTimeFromPattern(postInfo.post.time, "yyyyMMddHHmmss"));
                ((TextView) itemView.findViewById(R.id.post_title)).setText(postInfo.post.title);

                // 正文
                final TextView emptyTips = (TextView) itemView.findViewById(R.id.empty_tips);
                emptyTips.setText(R.string.detail_widget_dataLoading);
                final ClickableWebView webView = (ClickableWebView) itemView.findViewById(R.id.web_view);
                // The WebView stays hidden, and the loading text stays shown, until the body load
                // reports back. Every bind starts the load again, keyed by the post id.
                webView.setVisibility(View.INVISIBLE);
                contentLoader.load(postInfo.post.id, new View[]{webView}, postInfo.post.id, new BaseImageLoader.LoadCallback() {
                    @Override
                    public void onResult(final boolean success, Object json) {
                        // The result is posted to the screen's handler before any view is touched.
                        // On failure the tips text switches to the failure message.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if ( success ) {
                                    webView.setVisibility(View.VISIBLE);
                                    emptyTips.setVisibility(View.INVISIBLE);
                                } else {
                                    webView.setVisibility(View.INVISIBLE);
                                    emptyTips.setVisibility(View.VISIBLE);
                                    emptyTips.setText(R.string.detail_widget_dataLoadFailure);
                                }
                            }
                        });
                    }
                });
            }
        }

        // --------------------------------------------------------------------
        private class ReplyHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View oldView, ViewGroup parent) {
                if ( itemView == null ) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_reply, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(Object item) {
                final ForumApi.Reply reply = (ForumApi.Reply) item;
                // The floor label comes from reply.replyCount: 1 gives the sofa string, 2 the
                // ceiling string, and any other value the number followed by the floor string, so
                // 5 gives "5" plus that text.
                int floor = reply.replyCount;
                String floorStr = floor == 1 ?
                                    context.getResources().getString(R.string.sofa) :
                                    (floor == 2) ? context.getResources().getString(R.string.ceiling) :
                                    floor + context.getResources().getString(R.string.floor);

                // 用户头像和发布时间
                AppHelper.ThrottledViewClickListener profileClick = new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        Analytics.getInstance().onEvent("UI.Click.DetailForumAct.ProfileOther");
                        Intent intent = new Intent(DetailForumAct.this, ProfileOtherAct.class);
                        AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.author);
                        startActivityForResult(intent, 0);
                    }
                };
                ImageView photo = (ImageView) itemView.findViewById(R.id.reply_photo);
                // The avatar load is keyed by reply id, so each reply row gets its own load.
                imageLoader.load(reply.id, new View[]{photo}, reply.author.icon.getUrl(), R.drawable.vec_default_user,
                        null, R.drawable.shape_mask_circle);
                photo.setOnClickListener(profileClick);

                String name = reply.author.name == null ? "" : reply.author.name;
                TextView username = (TextView) itemView.findViewById(R.id.reply_username);
                username.setText(name);
                username.setOnClickListener(profileClick);
                ((TextView) itemView.findViewById(R.id.reply_time)).setText(AppHelper.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss"));

                // 楼层数
                ((TextView) itemView.findViewById(R.id.reply_floor)).setText(floorStr);

                // 正文
                String text = AppHelper.parseRichText(reply.content, 300).text;
                ((TextView) itemView.findViewById(R.id.reply_text)).setText(text);

                // 子回复
                ViewGroup layParent = (ViewGroup) itemView.findViewById(R.id.reply_layout_footer);
                // The footer quotes the parent reply. Because row views are recycled, GONE has to
                // be set explicitly when there is no parent.
                if ( reply.parent == null ) {
                    layParent.setVisibility(View.GONE);
                } else {
                    layParent.setVisibility(View.VISIBLE);
                    layParent.setOnClickListener( new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            // If the quoted parent has a parent of its own and an id other than
                            // -1, clicking opens a reply dialog aimed at that parent. Otherwise it
                            // opens DetailReplySubAct for the parent.
                            if ( reply.parent.parent != null && reply.parent.id != -1 ) {
                                AppHelper.showReplyDialog(false, DetailForumAct.this,
                                        AppHelper.createTextRequestForType(post.post.id, reply.parent.id,
                                                    post.post.title, post.toJson()),
                                        new AppHelper.ReplyCallback() {
                                            @Override
                                            public void onReplied(HtmlParser.ParseResult result, ArrayList<String> blocks) {
                                                AppHelper.showMessage(R.string.reply_success);
                                                // After a successful reply, this bumps the floor and
                                                // sets resultChanged. onDataChanged(1) then reloads
                                                // only when the sort order or the reply count calls
                                                // for it.
                                                reply.floor += 1;
                                                resultChanged = true;
                                                onDataChanged(1);
                                            }
                                        });
                            } else {
                                Analytics.getInstance().onEvent("UI.Click.DetailForumAct.DetailReply");
                                Intent intent = new Intent(DetailForumAct.this, DetailReplySubAct.class);
                                AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply.parent);
                                AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                                // requestCode here is the field, 103, so an OK return from the sub
                                // screen triggers onDataChanged(2).
                                startActivityForResult(intent, requestCode);
                            }
                        }
                    });
                    // A null parent author name is shown as an empty string after the label.
                    String parentname = reply.parent.author.name == null ? "" : reply.parent.author.name;
                    String nameStr = getString(R.string.detail_widget_replyParent)+" "+parentname;

                    TextView parentusername = (TextView) itemView.findViewById(R.id.reply_username_parent);
                    parentusername.setText(nameStr);

                    parentusername.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            Analytics.getInstance().onEvent("UI.Click.DetailForumAct.ProfileOther");
                            Intent intent = new Intent(context, ProfileOtherAct.class);
                            AppHelper.putTempValue(ProfileOtherAct.USER_INFO_EXTRA, reply.parent.author);
                            startActivityForResult(intent, 0);
                        }
                    });

                    String parentText = AppHelper.parseRichText(reply.parent.content, 100).text;
                    ((TextView) itemView.findViewById(R.id.reply_text_parent)).setText(parentText);
                }
                itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // A reply that has a parent and a status other than -1 gets a reply dialog
                        // answering it directly. A top-level reply, or one with status -1, opens
                        // DetailReplySubAct instead.
                        if ( reply.parent != null && reply.status != -1 ) {
                            Analytics.getInstance().onEvent("UI.Click.DetailForumAct.ReplySub");
                            AppHelper.showReplyDialog(false, DetailForumAct.this,
                                    AppHelper.createTextRequestForType(post.post.id, reply.id,
                                            post.post.title, post.toJson()),
                                    new AppHelper.ReplyCallback() {
                                        @Override
                                        public void onReplied(HtmlParser.ParseResult richText, ArrayList<String> images) {
                                            AppHelper.showMessage(R.string.reply_success);
                                            reply.floor += 1;
                                            resultChanged = true;
                                            onDataChanged(1);
                                        }
                                    });
                        } else {
                            Analytics.getInstance().onEvent("UI.Click.DetailForumAct.DetailReply");
                            Intent intent = new Intent(DetailForumAct.this, DetailReplySubAct.class);
                            AppHelper.putTempValue(DetailReplySubAct.EXTRA_POST_INFO, post);
                            AppHelper.putTempValue(DetailReplySubAct.EXTRA_REPLY_DATA, reply);
                            startActivityForResult(intent, requestCode);
                        }
                    }
                });
            }
        }

        // --------------------------------------------------------------------
        private class LabelHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View oldView, ViewGroup parent) {
                if ( itemView == null ) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_reply_lable, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(Object item) {
                ((TextView) itemView.findViewById(R.id.text_floorcount)).setText(getString(R.string.floorcount)+"("+post.replyCount+")");
                final TextView sortText = (TextView) itemView.findViewById(R.id.reply_sort);
                // A sortOrder outside 1 to 3 matches no branch and leaves the text as it was.
                if ( sortOrder == 2 ) {
                    sortText.setText(R.string.detail_widget_sortByTimeAsc);
                } else if ( sortOrder == 1 ) {
                    sortText.setText(R.string.detail_widget_sortByTimeDesc);
                } else if (sortOrder == 3) {
                    sortText.setText(R.string.detail_widget_sortByQuality);
                }
                itemView.findViewById(R.id.reply_layout_sort).setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // A semi-transparent black view (alpha 150 of 255) covers the root view
                        // while the popup is open. The dismiss listener removes it, however the
                        // popup closes.
                        View mask = new View(DetailForumAct.this);
                        mask.setBackgroundColor(Color.argb(150, 0, 0, 0));
                        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
                        rootView.addView(mask);

                        // 创建弹出窗口
                        View popupView = LayoutInflater.from(DetailForumAct.this).inflate(R.layout.detail_reply_item_label_sort, null);
                        // The popup is focusable, and a background drawable is set because
                        // PopupWindow needs one to close on outside touches on older platform
                        // versions.
                        final PopupWindow window = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        window.setBackgroundDrawable(new BitmapDrawable());
                        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                rootView.removeView(mask);
                            }
                        });

                        int xOff = -ThemeUtils.dpToPx(context, 5);
                        int yOff = ThemeUtils.dpToPx(context, 0);

                        // -------------------------------------------------------------------------------
                        // 确定弹出窗口的位置
                        int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
                        int[] location = new int[2];
                        ((View) sortText.getParent()).getLocationOnScreen(location);
                        int tvY = location[1];
                        // The popup view is measured with unspecified specs so its natural height
                        // is known before it is shown.
                        popupView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        int ph = popupView.getMeasuredHeight();
                        if ( ph * 1.5 > windowHeight - tvY ) {
                            yOff = -((View) sortText.getParent()).getHeight() - ph;
                        }
                        window.showAsDropDown((View) sortText.getParent(), xOff, yOff);
                        // -------------------------------------------------------------------------------

                        ViewGroup layAsc = (ViewGroup) popupView.findViewById(R.id.lay_sortbytime_asc);
                        ImageView imgAsc = (ImageView) popupView.findViewById(R.id.image_sortbytime_asc);
                        ViewGroup layDesc = (ViewGroup) popupView.findViewById(R.id.lay_sortbytime_desc);
                        ImageView imgDesc = (ImageView) popupView.findViewById(R.id.image_sortbytime_desc);
                        ViewGroup layQuli = (ViewGroup) popupView.findViewById(R.id.lay_sortbyquailty);
                        ImageView imgQuli = (ImageView) popupView.findViewById(R.id.image_sortbyquailty);

                        // Only the check image of the current order is visible.
                        if ( sortOrder == 1 ) {
                            imgQuli.setVisibility(View.GONE);
                            imgAsc.setVisibility(View.GONE);
                            imgDesc.setVisibility(View.VISIBLE);
                        } else if ( sortOrder == 2 ) {
                            imgQuli.setVisibility(View.GONE);
                            imgAsc.setVisibility(View.VISIBLE);
                            imgDesc.setVisibility(View.GONE);
                        }else if ( sortOrder == 3 ){
                            imgAsc.setVisibility(View.GONE);
                            imgDesc.setVisibility(View.GONE);
                            imgQuli.setVisibility(View.VISIBLE);
                        }

                        // Choosing a different order sets sortOrder before starting the refresh,
                        // so the new task sends the new order, and then updates the label and logs
                        // the choice. Choosing the current order only closes the popup.
                        class SortClickListener extends AppHelper.ThrottledViewClickListener {
                            private int order;

                            public SortClickListener(int order) {
                                this.order = order;
                            }

                            @Override
                            public void onThrottledClick(View view) {
                                if ( sortOrder != order ) {
                                    sortOrder = order;
                                    // The refresh starts at offset 0, so the whole list is rebuilt
                                    // in the new order.
                                    refreshListener.onRefresh();
                                    if ( sortOrder == 1 ) {
                                        Analytics.getInstance().onEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByTimeDesc));
                                        sortText.setText(R.string.detail_widget_sortByTimeDesc);
                                    } else if ( sortOrder == 2 ) {
                                        Analytics.getInstance().onEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByTimeAsc));
                                        sortText.setText(R.string.detail_widget_sortByTimeAsc);
                                    }else if ( sortOrder == 3 ){
                                        Analytics.getInstance().onEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByQuality));
                                        sortText.setText(R.string.detail_widget_sortByQuality);
                                    }
                                }
                                window.dismiss();
                            }
                        }

                        layQuli.setOnClickListener(new SortClickListener(3));
                        layAsc.setOnClickListener(new SortClickListener(2));
                        layDesc.setOnClickListener(new SortClickListener(1));
                    }
                });
            }
        }

        // --------------------------------------------------------------------
        private class EmptyHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View oldView, ViewGroup parent) {
                if ( itemView == null ) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty, parent, false);
                    // The listener is attached once, when the view is inflated. A click calls
                    // clickReply only after a successful load, when the row says there are no
                    // replies; while loading or after a failure it does nothing.
                    itemView.setOnClickListener(new AppHelper.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            Analytics.getInstance().onEvent("UI.Click.DetailForumAct.EmptyHolder");
                            if ( loadState == LoadState.SUCCESS ) {
                                clickReply();
                            }
                        }
                    });
                }
                return itemView;
            }

            @Override
            public void bind(Object item) {
                TextView emptyTips = (TextView) itemView.findViewById(R.id.empty_tips);
                // The text follows loadState. onLoaded sets loadState before calling
                // notifyDataSetChanged, so this bind sees the new state.
                switch (loadState) {
                    case SUCCESS:
                        emptyTips.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                        break;
                    case FAILURE:
                        emptyTips.setText(R.string.detail_widget_dataLoadFailure);
                        break;
                    case LOADING:
                        emptyTips.setText(R.string.detail_widget_dataLoading);
                        break;
                }
            }
        }

        // --------------------------------------------------------------------
        private class DoneHolder extends ViewHolder {
            View itemView;

            @Override
            public View createView(View oldView, ViewGroup parent) {
                if ( itemView == null ) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_done, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(Object item) {
                // 不需要数据
            }
        }
    }

    // ------------------------------------------------------------------------
    private static class PostHolder {
        ForumApi.PostInfo post;

        public PostHolder(ForumApi.PostInfo post) {
            this.post = post;
        }
    }

    // ------------------------------------------------------------------------
    private class ReplyLoadTask extends AsyncLoadTask<Object> {
        /**
         * The offset passed to execute: 0 for refresh, replies.size() for load-more. It is sent
         * with a page size of 10.
         */
        int pageIndex;
        boolean loadSucceeded = false;
        boolean hadReplies    = replies.size() == 0 ? false : true;
        /**
         * -2 is the "no request outstanding" marker that release checks. requestId is the reply
         * list request, countRequestId the reply count request.
         */
        long    requestId     = -2;
        long    countRequestId = -2;
        /**
         * Filled by the reply-list callback, and left empty if that request fails its checks.
         */
        ArrayList loadedReplies = new ArrayList<>();

        @Override
        protected void onPrepare() {

        }

        @Override
        protected void release() {
            // release marks the task cancelled, cancels both tracked requests and removes their ids
            // from requestIds. Each id then resets to -2, so calling release again does nothing.
            super.release();
            if ( requestId != -2 ) {
                ForumApi.cancelTask(requestId);
                AppHelper.removeLockedId(requestId, requestLock, requestIds);
                requestId = -2;
            }
            if ( countRequestId != -2 ) {
                ForumApi.cancelTask(countRequestId);
                AppHelper.removeLockedId(countRequestId, requestLock, requestIds);
                countRequestId = -2;
            }
        }

        @Override
        protected void onLoaded() {
            // A released task leaves the list to the task that replaced it.
            if ( isCancelled() )
                return;
            listView.stopRefreshing();
            // 不管是刷新或者加载都需要调用这个
            listView.stopLoading();

            if ( loadSucceeded ) {
                try {
                    dataLock.lock();
                    // Offset 0 means a fresh list. Both replies and every row after the content
                    // and label rows are dropped, including the empty and done markers.
                    if( pageIndex == 0) {
                        replies.clear();
                        while (items.size() > 2) {
                            items.remove(2);
                        }
                    }
                    replies.addAll(loadedReplies);
                    for (Object obj : loadedReplies) {
                        items.add(new ItemHolder(DetailItemType.REPLY, obj));
                    }
                    // Example: a refresh returning 4 replies leaves content, label, the 4 reply
                    // rows and done; a refresh returning 0 leaves content, label and empty. A
                    // load-more returning 10 adds 10 rows and no done marker.
                    if (replies.size() == 0) {
                        if (!items.contains(emptyItem)) {
                            items.add(emptyItem);
                        }
                    } else {
                        if (items.contains(emptyItem)) {
                            items.remove(emptyItem);
                        }
                        if (!items.contains(doneItem) && loadedReplies.size() < 10) {
                            items.add(doneItem);
                        }
                    }
                } finally {
                    dataLock.unlock();
                }

                // 10 matches the page size sent to queryPostReplyList, so a short page means
                // nothing is left to load.
                if (loadedReplies.size() < 10) {
                    // 本次请求小于 10 条，说明当前已无新数据，加载更多不可用，但是刷新可用。
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(false);
                } else {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(true);
                }
                loadState = LoadState.SUCCESS;
            } else {
                // After a failure both gestures stay enabled so the user can retry. loadState
                // becomes FAILURE only from LOADING, so a failure after an earlier success keeps
                // SUCCESS and the rows already shown.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                if ( loadState == LoadState.LOADING ) {
                    loadState = LoadState.FAILURE;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void load(Object... ps) {
            // A task released before it runs sends no requests.
            if ( !isCancelled() ) {
                pageIndex = (Integer) ps[0];
                try {
                    // 回复列表和回复数量两个请求都结束后才刷新界面
                    final AtomicInteger countDown = new AtomicInteger(2);
                    ForumApi.RequestCallback replyListCallback = new ForumApi.RequestCallback() {
                        @Override
                        public boolean onResponse(HttpClient.ApiItem[] items, int itemIdx, Response.ApiRecord response, ForumApi.Result result, boolean fromCache) {
                            boolean handled = false;
                            // Results count only if the task is still live and both the response
                            // and the result code pass ForumApi's checks. Otherwise loadSucceeded
                            // stays false.
                            if ( ! ReplyLoadTask.this.isCancelled() && response != null && result != null && ForumApi.isSuccess(response) && ForumApi.isHandledCode(result.code) ) {
                                loadSucceeded = true;
                                // noinspection unchecked
                                loadedReplies.addAll((ArrayList)result.data);
                                handled = true;
                            }
                            return handled;
                        }

                        @Override
                        public void onFinish(HttpClient.ApiItem[] item) {
                            super.onFinish(item);
                            // The finished request's id is removed from requestIds under
                            // requestLock.
                            AppHelper.removeLockedId(requestId, requestLock, requestIds);
                            if ( countDown.decrementAndGet() == 0 ) {
                                ReplyLoadTask.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLoaded();
                                    }
                                });
                            }
                        }
                    };

                    // Sends the post id, -1, the current sortOrder, the page offset, a page size
                    // of 10 and false.
                    requestId = ForumApi.queryPostReplyList(DetailForumAct.this.post.post.id, -1,
                            new int[]{sortOrder}, pageIndex, 10, false, replyListCallback);
                    // The id is recorded so release can cancel and unregister the request.
                    AppHelper.addLockedId(requestId, requestLock, requestIds);

                    ForumApi.RequestCallback replyCountCallback = new ForumApi.RequestCallback() {
                        @Override
                        public boolean onResponse(HttpClient.ApiItem[] items, int itemIdx, Response.ApiRecord response, ForumApi.Result result, boolean fromCache) {
                            boolean handled = false;
                            if ( ! ReplyLoadTask.this.isCancelled() && response != null && result != null && ForumApi.isSuccess(response) && ForumApi.isHandledCode(result.code) ) {
                                // post.replyCount changes, and resultChanged is set, only when the
                                // server count differs. The label row shows the new value after
                                // onLoaded's notifyDataSetChanged.
                                if ( DetailForumAct.this.post.replyCount != (Integer)result.data ) {
                                    DetailForumAct.this.post.replyCount = (Integer)result.data;
                                    resultChanged = true;
                                }
                                handled = true;
                            }
                            return handled;
                        }

                        @Override
                        public void onFinish(HttpClient.ApiItem[] item) {
                            super.onFinish(item);
                            AppHelper.removeLockedId(countRequestId, requestLock, requestIds);
                            if ( countDown.decrementAndGet() == 0 ) {
                                ReplyLoadTask.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLoaded();
                                    }
                                });
                            }
                        }
                    };

                    countRequestId = ForumApi.queryReplyCount(DetailForumAct.this.post.post.id, replyCountCallback);
                    AppHelper.addLockedId(countRequestId, requestLock, requestIds);
                } catch (Exception e) {
                    AppHelper.handleException(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded();
                        }
                    });
                }
            }
        }
    }

    /**
     * Both paths release the running task first, so its late callbacks fail the isCancelled checks
     * and only the newest task changes the list. Refresh starts at offset 0, and load-more at
     * replies.size(); with 20 replies loaded, the next request starts at 20.
     */
    private RefreshListView.RefreshListener refreshListener = new RefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            if ( loadTask != null ) {
                loadTask.release();
            }
            loadTask = new ReplyLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if ( loadTask != null ) {
                loadTask.release();
            }
            loadTask = new ReplyLoadTask();
            loadTask.execute(replies.size());
        }
    };
}
