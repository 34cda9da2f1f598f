/*
 * Extends ListView with a footer progress bar that asks for the next page when the end of the list
 * scrolls into view. setFunctionMask with the LOAD_MORE bit turns this on; loading blocks repeat
 * requests until finishLoading hides the bar.
 */
package com.lorsalix.mamamia2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks for the next page when scrolled to its end. The function mask turns this on
 * (LOAD_MORE) or off (0); finishLoading ends a running load.
 */
public class ScrollListView extends ListView implements AbsListView.OnScrollListener {

    public interface RefreshListener {
        void onRefresh();
        void onLoadMore();
    }

    /**
     * Bit within functionMask; other bits are ignored here.
     */
    private static final int LOAD_MORE = 2;

    private RefreshListener listener;
    private int functionMask = 0;
    private boolean loading = false;
    private ProgressBar footerProgress;

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerProgress.setVisibility(View.GONE);
        footer.addView(footerProgress, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    public void setFunctionMask(int mask) {
        functionMask = mask;
    }

    public void setonRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void finishLoading() {
        loading = false;
        // The footer stays in the list; only its progress bar is hidden.
        footerProgress.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Excludes the footer, so an empty adapter does not start a load.
        int rows = totalItemCount - getFooterViewsCount();
        if ((functionMask & LOAD_MORE) != 0 && !loading
                && rows > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before the callback so the next scroll events do not ask again.
            loading = true;
            footerProgress.setVisibility(View.VISIBLE);
            listener.onLoadMore();
        }
    }
}
