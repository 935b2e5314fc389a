/*
 * Hosts a pull-to-refresh grid: onCreateView inflates the layout, and onViewCreated finds the
 * wrapper and sets up the inner GridView with 3 columns. The other methods pass adapter, click and
 * mode settings to those two views. Every method that touches ptr_grid or mGrid needs
 * onViewCreated to have run first, or it throws a NullPointerException. When the AsyncFragment
 * base reports that all requests have finished, both refresh indicators are ended.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.zenvora.market2.R;
import com.zenvora.market2.view.pullrefresh.PullToRefreshGridView;

import java.util.Map;

public class PullGridFragment extends AsyncFragment {
    private PullToRefreshGridView ptr_grid;
    private GridView mGrid;
    private LinearLayout loadingLayout;

    public interface OnHeadlineSelectedListener {
        void onArticleSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_pull_grid, container, false);
    }

    /**
     * Maps codes 1 to 7 onto pull-refresh, pull-load and scroll-load flags. A flag a case does not
     * name keeps its earlier value, so mode 3 turns on pull refresh and leaves both load settings
     * as they were. Any other code changes nothing.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 1:
                ptr_grid.setPullRefreshEnabled(true);
                ptr_grid.setPullLoadEnabled(true);
                break;
            case 2:
                ptr_grid.setPullRefreshEnabled(true);
                ptr_grid.setScrollLoadEnabled(true);
                break;
            case 3:
                ptr_grid.setPullRefreshEnabled(true);
                break;
            case 4:
                ptr_grid.setPullRefreshEnabled(false);
                ptr_grid.setPullLoadEnabled(true);
                break;
            case 5:
                ptr_grid.setPullRefreshEnabled(false);
                ptr_grid.setScrollLoadEnabled(true);
                break;
            case 6:
                ptr_grid.setScrollLoadEnabled(false);
                break;
            case 7:
                ptr_grid.setScrollLoadEnabled(false);
                ptr_grid.setPullRefreshEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ptr_grid = find(R.id.ptr_grid);
        loadingLayout = find(R.id.loading_layout);
        // The GridView lives inside the pull wrapper, so all grid configuration is applied to this
        // inner view.
        mGrid = ptr_grid.getRefreshableView();
        mGrid.setSelector(R.drawable.transparent);
        mGrid.setNumColumns(3);
        // GridView spacing is given in pixels, so these 15-pixel gaps are not scaled for screen
        // density.
        mGrid.setVerticalSpacing(15);
        mGrid.setHorizontalSpacing(15);
    }

    public void setAdapter(BaseAdapter adapter) {
        mGrid.setAdapter(adapter);
    }

    /**
     * Handles an adapter set directly and one wrapped in a HeaderViewListAdapter. A null adapter
     * or any other adapter type fails both instanceof checks and is ignored.
     */
    public void notifyDataSetChanged() {
        if (mGrid.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
        } else if (mGrid.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) mGrid.getAdapter();
            if (adapter.getWrappedAdapter() instanceof BaseAdapter) {
                BaseAdapter baseAdapter = (BaseAdapter) adapter.getWrappedAdapter();
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mGrid.setOnItemClickListener(l);
    }

    /**
     * Ends both the pull-down and the pull-up indicator, so whichever gesture started the load is
     * finished.
     */
    public void onRefreshComplete() {
        ptr_grid.onPullDownRefreshComplete();
        ptr_grid.onPullUpRefreshComplete();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        // The base class handles the finished batch before the refresh indicators are cleared.
        super.allRequestFinished(requestData);
        onRefreshComplete();
    }

    public PullToRefreshGridView getPullToRefreshGrid() {
        return ptr_grid;
    }

    public GridView getGridView() {
        return mGrid;
    }

    public LinearLayout getLoadingLayout() {
        return loadingLayout;
    }
}
