/*
 * Wraps a ListView for PullToRefreshBase and decides when the list sits at its top or bottom.
 * Turning scroll load on adds a LoadingLayout, once, as a non-selectable list footer.
 * getFooterLoadingLayout then returns that footer, so the base draws the load state inside the
 * list instead of below it. The scroll listener starts a load when the list comes to rest or
 * flings onto its last item. The static edge tests are shared with the grid variant.
 */
package com.zenvora.market2.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. With scroll load enabled, the list gets a footer for the load state,
 * and stopping the scroll on the last item starts a load (onPullUpToRefresh) while there is more
 * data.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    private LoadingLayout mLoadMoreFooter;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(this);
        return listView;
    }

    @Override
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        super.setScrollLoadEnabled(scrollLoadEnabled);
        if (scrollLoadEnabled && mLoadMoreFooter == null) {
            // Created only on the first enable and kept afterwards; its empty pull text means the
            // PULL_TO_REFRESH state shows a blank line.
            mLoadMoreFooter = new LoadingLayout(getContext(), "");
            getRefreshableView().addFooterView(mLoadMoreFooter, null, false);
        }
        // Disabling keeps the footer view in the list; RESET hides its text so it takes no room.
        if (!scrollLoadEnabled && mLoadMoreFooter != null) {
            mLoadMoreFooter.setState(ILoadingLayout.State.RESET);
        }
    }

    @Override
    protected LoadingLayout getFooterLoadingLayout() {
        // mLoadMoreFooter is null until scroll load is first enabled, so the choice follows the
        // flag and the base's own footer serves the disabled case.
        return isScrollLoadEnabled() ? mLoadMoreFooter : super.getFooterLoadingLayout();
    }

    @Override
    protected boolean isReadyForPullDown() {
        return isFirstItemVisible(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullUp() {
        return isLastItemVisible(getRefreshableView());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (isScrollLoadEnabled() && hasMoreData() && !isPullLoading()
                && scrollState != SCROLL_STATE_TOUCH_SCROLL && isLastItemVisible(view)) {
            startLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    static boolean isFirstItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        // An unset or empty adapter, or a list with no laid-out children, counts as showing its
        // edge, so a pull may start at once.
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0)
            return true;
        // The first row must be at position 0 and not scrolled under the top padding; e.g. with
        // padding 8, a first row at top 4 is partly hidden, so this gives false.
        return view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
    }

    static boolean isLastItemVisible(AbsListView view) {
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0)
            return true;
        View last = view.getChildAt(view.getChildCount() - 1);
        // With a footer added, ListView hands back a wrapping adapter whose count includes that
        // footer, so the last visible view must be the load footer and lie fully inside the bottom
        // padding.
        return view.getLastVisiblePosition() == adapter.getCount() - 1
                && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }
}
