// Stand-in for handmark's PullToRefreshBase: only the nested types the app uses.
package com.handmark.pulltorefresh.library;

import android.view.View;

public interface PullToRefreshBase<T extends View> {

    /**
     * Only two of handmark's modes; BOTH, DISABLED and MANUAL_REFRESH_ONLY are absent.
     */
    enum Mode {
        PULL_FROM_START, PULL_FROM_END
    }

    interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
