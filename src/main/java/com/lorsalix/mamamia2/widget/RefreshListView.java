/*
 * Extends ListView with a pull-down refresh header and a load-more footer that shares its state
 * flags with the caller. Touch events grow or shrink the header, and releasing past refreshHeight
 * starts a refresh. onScroll asks for the next page when the last row comes into view. Callers end
 * each phase with finishRefresh or finishLoadMore from any thread; the flags are set at once, and
 * view changes are posted to the UI thread when needed.
 */
package com.lorsalix.mamamia2.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.mamamia2.R;

/**
 * ListView with pull-down refresh at the top and a load-more footer at the end. Reaching the
 * footer while load-more is on asks the listener for the next page; after setNoMoreData the
 * footer says so until load-more is turned on again or the list is refreshed.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Callbacks run on the UI thread from touch and scroll handling; the list stays in its busy
     * state until the matching finish method is called.
     */
    public interface RefreshListener {
        void onRefresh();
        void onLoadMore();
    }

    private RefreshListener listener;

    private FrameLayout headerContent;
    private ProgressBar headerProgress;
    private LinearLayout footerContent;
    private ProgressBar footerProgress;
    private TextView footerText;

    /**
     * Pull distance (px) that starts a refresh; also the header height while refreshing.
     */
    private int refreshHeight;
    /**
     * -1 means no gesture is being tracked; it is reset on every action other than DOWN and MOVE.
     */
    private float lastY = -1;

    // Flags may be set from network threads; the views follow on the UI thread.
    private volatile boolean refreshEnable = true;
    private volatile boolean loadMoreEnable = false;
    private volatile boolean noMoreData = false;
    private volatile boolean refreshing = false;
    private volatile boolean loadingMore = false;

    /**
     * A single shared instance, so repeated posts from a worker thread all run the same footer
     * refresh.
     */
    private final Runnable footerUpdate = new Runnable() {
        @Override
        public void run() {
            updateFooter();
        }
    };

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 56 dp in pixels; at density 2 this gives 112 px.
        refreshHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
        // With refreshHeight 112 this gives pad 18, so the footer has 36 px above and below its
        // content.
        int pad = refreshHeight / 6;

        // The header's inner frame carries the visible height (a list row of height 0 would be
        // measured at its natural size).
        LinearLayout header = new LinearLayout(context);
        headerContent = new FrameLayout(context);
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setVisibility(View.INVISIBLE);
        headerContent.addView(headerProgress, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        headerContent.setPadding(0, 0, 0, pad);
        // Height 0 keeps the header closed until a pull opens it.
        header.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so taps on the header report no item.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerContent = new LinearLayout(context);
        footerContent.setOrientation(LinearLayout.HORIZONTAL);
        footerContent.setGravity(Gravity.CENTER);
        footerContent.setPadding(0, pad * 2, 0, pad * 2);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerContent.addView(footerProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        footerText = new TextView(context);
        // The text is always this message; updateFooter only switches between it and the progress
        // bar.
        footerText.setText(R.string.cmn_data_msg_notMore);
        footerContent.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        footer.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        // The list listens to its own scrolling so it can trigger load-more.
        setOnScrollListener(this);
        // Load-more starts off, so the footer starts hidden.
        updateFooter();
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnable = enable;
    }

    /**
     * Turning load-more on also clears the no-more-data state.
     */
    public void setLoadMoreEnable(boolean enable) {
        // Turning load-more off leaves noMoreData as it is, so a later setNoMoreData still shows
        // the message.
        loadMoreEnable = enable;
        if (enable)
            noMoreData = false;
        postFooterUpdate();
    }

    public void setNoMoreData() {
        noMoreData = true;
        postFooterUpdate();
    }

    public void showNoMoreData() {
        setNoMoreData();
    }

    public void showNoMore() {
        setNoMoreData();
    }

    /**
     * Ends the refresh indicator; does nothing when no refresh runs.
     */
    public void finishRefresh() {
        refreshing = false;
        // Layout params may only change on the UI thread, so calls from other threads are posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setHeaderHeight(0);
                }
            });
        } else {
            setHeaderHeight(0);
        }
    }

    public void stopRefreshing() {
        finishRefresh();
    }

    public void stopRefresh() {
        finishRefresh();
    }

    public void completeRefresh() {
        finishRefresh();
    }

    /**
     * Ends the load-more indicator; does nothing when idle.
     */
    public void finishLoadMore() {
        loadingMore = false;
        postFooterUpdate();
    }

    public void stopLoadingMore() {
        finishLoadMore();
    }

    public void stopLoadMore() {
        finishLoadMore();
    }

    public void stopLoading() {
        finishLoadMore();
    }

    /**
     * Direct call on the UI thread; otherwise the update is queued and shows the flags as they are
     * when it runs.
     */
    private void postFooterUpdate() {
        if (Looper.myLooper() != Looper.getMainLooper())
            post(footerUpdate);
        else
            updateFooter();
    }

    /**
     * noMoreData wins over loadMoreEnable: the message shows even while load-more is off. With
     * neither set, the whole footer is hidden.
     */
    private void updateFooter() {
        if (noMoreData) {
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            footerText.setVisibility(View.VISIBLE);
        } else if (loadMoreEnable) {
            footerContent.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.VISIBLE);
            footerText.setVisibility(View.GONE);
        } else {
            footerContent.setVisibility(View.GONE);
        }
    }

    private int getHeaderHeight() {
        // The layout params are set in the constructor, so this is never null.
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        // Pushing up past closed clamps to 0 rather than going negative.
        lp.height = Math.max(height, 0);
        headerContent.setLayoutParams(lp);
        headerProgress.setVisibility(lp.height > 0 ? View.VISIBLE : View.INVISIBLE);
        // While pulling the indicator fades in; it is fully shown once a release would refresh.
        headerProgress.setAlpha(refreshing ? 1f : Math.min(1f, (float) lp.height / refreshHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On the first event after a reset this makes dy 0, so a MOVE with no prior DOWN cannot
        // jump the header.
        if (lastY == -1)
            lastY = ev.getRawY();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // At the top, pulling down (or pushing back an open header) changes the header
                // height at half the finger speed.
                if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || (dy > 0 && isAtTop()))) {
                    // The header moves at half the finger speed: a 40 px drag adds 20 px, so a 224
                    // px drag reaches refreshHeight 112.
                    setHeaderHeight(getHeaderHeight() + (int) (dy / 2));
                    // Keeps the list at its first row, so the growing header is not scrolled out
                    // of view.
                    setSelection(0);
                }
                break;

            default:
                // UP, CANCEL and second-finger down or up all land here and end the pull.
                lastY = -1;
                if (!refreshing && getHeaderHeight() > 0) {
                    // With refreshing disabled mid-pull, a release past the threshold just closes
                    // the header.
                    if (refreshEnable && getHeaderHeight() >= refreshHeight) {
                        refreshing = true;
                        // A refresh reloads from the first page, so the no-more-data message is
                        // cleared at once.
                        noMoreData = false;
                        updateFooter();
                        // The header snaps to exactly refreshHeight and stays there until
                        // finishRefresh.
                        setHeaderHeight(refreshHeight);
                        listener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The list still scrolls normally; the header handling only runs alongside it.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        View first = getChildAt(0);
        // With no child, or the first child's top at or below the top padding, nothing is scrolled
        // off above.
        return first == null || first.getTop() >= getPaddingTop();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer came into view: ask for the next page once, until finishLoadMore.
        int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (loadMoreEnable && !noMoreData && !loadingMore && !refreshing
                && rows > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the callback, so further onScroll calls do not repeat the request until
            // finishLoadMore clears it.
            loadingMore = true;
            listener.onLoadMore();
        }
    }
}
