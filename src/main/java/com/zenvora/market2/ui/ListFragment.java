/*
 * Puts a pull-to-refresh list inside an AsyncFragment and passes adapter, header, footer, click
 * and refresh settings straight through to it. The list fields are only assigned in onViewCreated,
 * so none of the public methods can be used before the view exists. When every pending async
 * request has answered, the pull-to-refresh indicator is stopped automatically.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenvora.market2.R;

import java.util.Map;

public class ListFragment extends AsyncFragment {

	private PullToRefreshListView ptr_list;
	/**
	 * The plain ListView inside ptr_list; headers, footers, adapter and item clicks all go to this
	 * view, not to the wrapper.
	 */
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ptr_list = find(R.id.ptr_list);
		// Both fields stay null until this point; each setter below dereferences them without a
		// check.
		mList = ptr_list.getRefreshableView();
	}

	public void setMode(PullToRefreshBase.Mode mode) {
		ptr_list.setMode(mode);
	}

	public void setAdapter(BaseAdapter adapter) {
		mList.setAdapter(adapter);
	}

	/**
	 * Once headers or footers exist, ListView wraps the adapter in a HeaderViewListAdapter, so
	 * getAdapter can return the wrapper; this unwraps one level. Any other adapter type is left
	 * without a refresh.
	 */
	public void notifyDataSetChanged() {
		if (mList.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
		} else if (mList.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) mList
					.getAdapter();
			if (adapter.getWrappedAdapter() instanceof BaseAdapter) {
				BaseAdapter baseAdapter = (BaseAdapter) adapter
						.getWrappedAdapter();
				baseAdapter.notifyDataSetChanged();
			}
		}
	}

	public void addHeader(View view) {
		mList.addHeaderView(view);
	}

	public void addHeader(View v, Object data, boolean isSelectable) {
		mList.addHeaderView(v, data, isSelectable);
	}

	public void addFooter(View view) {
		mList.addFooterView(view);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mList.setOnItemClickListener(l);
	}

	/**
	 * Two overloads let callers pass either listener type the library accepts; both only forward
	 * to ptr_list.
	 */
	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener2<ListView> l) {
		ptr_list.setOnRefreshListener(l);
	}

	public void setOnRefreshListener(PullToRefreshBase.OnRefreshListener<ListView> l) {
		ptr_list.setOnRefreshListener(l);
	}

	public void onRefreshComplete() {
		ptr_list.onRefreshComplete();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Ends the refresh animation after the base class has handled the finished requests, so
		// async loads need no separate onRefreshComplete call.
		ptr_list.onRefreshComplete();
	}

	public PullToRefreshListView getPullToRefreshList() {
		return ptr_list;
	}

	public ListView getListView() {
		return mList;
	}

}
