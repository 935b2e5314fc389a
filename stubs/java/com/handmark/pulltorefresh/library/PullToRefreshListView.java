// Stand-in for handmark's PullToRefreshListView: the app's own pull-refresh list behind handmark's API.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends com.zenvora.market2.view.pullrefresh.PullToRefreshListView
        implements PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
        setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        getRefreshableView().addHeaderView(new android.widget.FrameLayout(context), null, false);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // handmark's list holds its loading header as the first row (callers count it in positions)
        getRefreshableView().addHeaderView(new android.widget.FrameLayout(context), null, false);
    }

    /** PULL_FROM_START: pull down refreshes; PULL_FROM_END: pulling up or scrolling to the end loads. */
    public void setMode(PullToRefreshBase.Mode mode) {
        // Only two modes exist here, unlike handmark, which also has BOTH and others. So pull-down
        // refresh and end loading are never on together.
        boolean end = mode == PullToRefreshBase.Mode.PULL_FROM_END;
        setPullRefreshEnabled(!end);
        setPullLoadEnabled(end);
        setScrollLoadEnabled(end);
    }

    /**
     * Ends both the pull-down and the pull-up state at once, whichever one is running.
     */
    public void onRefreshComplete() {
        onPullDownRefreshComplete();
        onPullUpRefreshComplete();
    }

    public void setOnRefreshListener(final PullToRefreshBase.OnRefreshListener<ListView> l) {
        setOnRefreshListener(new com.zenvora.market2.view.pullrefresh.PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onPullDownToRefresh(com.zenvora.market2.view.pullrefresh.PullToRefreshBase<ListView> v) {
                l.onRefresh(PullToRefreshListView.this);
            }

            public void onPullUpToRefresh(com.zenvora.market2.view.pullrefresh.PullToRefreshBase<ListView> v) {
                l.onRefresh(PullToRefreshListView.this);
            }
        });
    }

    public void setOnRefreshListener(final PullToRefreshBase.OnRefreshListener2<ListView> l) {
        setOnRefreshListener(new com.zenvora.market2.view.pullrefresh.PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onPullDownToRefresh(com.zenvora.market2.view.pullrefresh.PullToRefreshBase<ListView> v) {
                l.onPullDownToRefresh(PullToRefreshListView.this);
            }

            public void onPullUpToRefresh(com.zenvora.market2.view.pullrefresh.PullToRefreshBase<ListView> v) {
                l.onPullUpToRefresh(PullToRefreshListView.this);
            }
        });
    }
}
