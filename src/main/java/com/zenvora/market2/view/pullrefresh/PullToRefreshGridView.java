/*
 * Plugs a GridView into PullToRefreshBase. The base constructor calls createRefreshableView, which
 * also registers this object as the grid's scroll listener. The top and bottom checks reuse
 * PullToRefreshListView's static edge tests. Whenever the grid is not under a finger drag, with
 * scroll load on, more data and no load running, reaching the end calls startLoading.
 */
package com.zenvora.market2.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Pull-to-refresh GridView; with scroll load enabled, stopping the scroll at the end starts a
 * load, shown in the footer below the grid.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> implements AbsListView.OnScrollListener {

    public PullToRefreshGridView(Context context) {
        this(context, null);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context);
        gridView.setOnScrollListener(this);
        return gridView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        return PullToRefreshListView.isFirstItemVisible(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullUp() {
        return PullToRefreshListView.isLastItemVisible(getRefreshableView());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The check passes for the IDLE and FLING states but not during a finger drag, and
        // isPullLoading keeps a second load from starting while one is still in progress.
        if (isScrollLoadEnabled() && hasMoreData() && !isPullLoading()
                && scrollState != SCROLL_STATE_TOUCH_SCROLL && isReadyForPullUp()) {
            startLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
