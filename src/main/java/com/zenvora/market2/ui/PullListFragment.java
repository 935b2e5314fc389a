/*
 * Wraps a PullToRefreshListView inflated from fmt_pull_list and exposes its inner ListView so
 * callers can set the adapter, headers, footers and item clicks. The view fields are assigned in
 * onViewCreated, so every delegating method needs to be called after that point. When all requests
 * queued through AsyncFragment finish, both the pull-down and pull-up indicators are closed.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zenvora.market2.R;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.Map;

public class PullListFragment extends AsyncFragment {

	private PullToRefreshListView ptr_list;

	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_pull_list, container, false);
	}

	/**
	 * Mode codes: 1 enables pull refresh and pull load; 2 enables pull refresh and scroll load; 3
	 * enables pull refresh only; 4 disables refresh and enables pull load; 5 disables refresh and
	 * enables scroll load; 6 only disables scroll load. Each case changes just the flags it names,
	 * and other values change nothing.
	 */
	public void setMode(int mode) {
		switch (mode) {
		case 1:
			ptr_list.setPullRefreshEnabled(true);
			ptr_list.setPullLoadEnabled(true);
			break;
		case 2:
			ptr_list.setPullRefreshEnabled(true);
			ptr_list.setScrollLoadEnabled(true);
			break;
		case 3:
			ptr_list.setPullRefreshEnabled(true);
			break;
		case 4:
			ptr_list.setPullRefreshEnabled(false);
			ptr_list.setPullLoadEnabled(true);
			break;
		case 5:
			ptr_list.setPullRefreshEnabled(false);
			ptr_list.setScrollLoadEnabled(true);
			break;
		case 6:
			ptr_list.setScrollLoadEnabled(false);
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ptr_list = find(R.id.ptr_list);
		mList = ptr_list.getRefreshableView();
		// The list is shown with no divider and a transparent selector.
		mList.setDivider(null);
		mList.setSelector(R.drawable.transparent);
	}

	public void setAdapter(BaseAdapter adapter) {
		mList.setAdapter(adapter);
	}

	/**
	 * Once headers or footers are present, ListView.getAdapter returns a HeaderViewListAdapter
	 * around the adapter given to setAdapter, so it is unwrapped before notifying. Any other
	 * adapter type is ignored.
	 */
	public void notifyDataSetChanged() {
		if (mList.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
		} else if (mList.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter adapter = ((HeaderViewListAdapter) mList.getAdapter());
			if (adapter.getWrappedAdapter() instanceof BaseAdapter) {
				BaseAdapter baseAdapter = ((BaseAdapter) adapter.getWrappedAdapter());
				baseAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void addHeader(View view) {
		mList.addHeaderView(view);
	}
	
	public void addHeader(View view, Object data, boolean isSelectable) {
		mList.addHeaderView(view, data, isSelectable);
	}

	public void addFooter(View view) {
		mList.addFooterView(view);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mList.setOnItemClickListener(l);
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	/**
	 * Both indicators are closed regardless of which direction started the load.
	 */
	public void onRefreshComplete() {
		ptr_list.onPullDownRefreshComplete();
		ptr_list.onPullUpRefreshComplete();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		onRefreshComplete();
	}

	public PullToRefreshListView getPullToRefreshList() {
		return ptr_list;
	}

	public ListView getListView() {
		return mList;
	}
	
}
