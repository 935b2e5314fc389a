/*
 * Lists strategy articles for a game id taken from the intent, in a single hidden-tab page. The
 * fragment requests the first page with tag what 0, and pulling from the end requests the next
 * page built from the current bean, tagged REQUEST_LOAD_MORE. onResponse either replaces mBean or
 * merges the new page into it through DataController.loadMore, then handleData rebuilds the rows
 * from the whole bean. Tapping a row opens WebActivity on the article detail for that row's id,
 * and the progress bar is hidden once all requests finish.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.StrategyBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Tag;

import java.util.List;
import java.util.Map;

public class StrategyListActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		addTab("攻略列表", new StrategyListFragment());
		setTitle("攻略列表");
		setLeft(R.drawable.slt_ic_back);
		// There is only one tab, so the tab strip is hidden.
		hideTabs();
		// Stays visible until the fragment's allRequestFinished hides it.
		showPbar();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@SuppressLint("ValidFragment")
	private static class StrategyListFragment extends ListFragment implements AdapterView.OnItemClickListener {
		private QuickAdapter mAdapter;
		/**
		 * Row maps that back the adapter: name, icon and date are bound to views, and id is read
		 * only on click.
		 */
		private List<Map<String, Object>> mData;
		/**
		 * Last successful response, which buildLoadMoreUrl uses to build the next page address; it
		 * is null until the first success.
		 */
		private StrategyBean mBean;
		private StrategyListActivity mActivity;
		private String id;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Assumes the host is a StrategyListActivity; any other host fails on this cast.
			mActivity = (StrategyListActivity) activity;
		}

		@Override
		public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
			super.allRequestFinished(requestData);
			mActivity.hidePbar();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			id = getActivity().getIntent().getStringExtra("id");
			// Only pulling from the bottom is enabled, so a refresh here always means loading
			// more.
			setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			mData = New.list();
			mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_strategy,
					new String[] { "name", "icon", "date" }, new int[] { R.id.tv_name, R.id.iv_icon, R.id.tv_date });
			setAdapter(mAdapter);
			setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// Without a successful first page there is nothing to page from, so the pull
					// indicator is simply closed.
					if (mBean != null && mBean.isSuccess()) {
						addRequest(DataController.buildLoadMoreUrl("http://mobileapi.market.example/index.php?tp=andv4/article&op=glList&gameid=" + id, mBean),
								Tag.create(0, REQUEST_LOAD_MORE)).request();
					} else {
						onRefreshComplete();
					}
				}
			});
			addRequest("http://mobileapi.market.example/index.php?tp=andv4/article&op=glList&gameid=" + id, Tag.create(0)).request();
			setOnItemClickListener(this);

		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {

			case 0:
				StrategyBean tmpBean = New.parse(data.getContent(), StrategyBean.class);
				if (tmpBean.isSuccess()) {
					// The first request is created without REQUEST_LOAD_MORE, so it replaces
					// mBean; a later page is merged into the existing bean.
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(mBean, tmpBean);
					} else {
						mBean = tmpBean;
					}
					handleData();
				}
				break;

			default:
				break;
			}

		}

		private void handleData() {
			if (mBean != null && mBean.isSuccess()) {
				// Rows are rebuilt from the whole of mBean rather than appended, so after loadMore
				// has merged a page the list shows everything mBean now holds.
				mData.clear();
				for (StrategyBean.StrategyInfo info : mBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("name", info.getTitle());
					map.put("icon", info.getLitpic());
					map.put("date", info.getTime());
					map.put("id", info.getId());
					mData.add(map);
				}
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id comes from the row map; rows without one are ignored.
			String mId = (String) ((Map<String, Object>) parent.getItemAtPosition(position)).get("id");
			if (mId != null) {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("url", "http://mobileapi.market.example/index.php?tp=andv4/article&op=glDetail&aid=" + mId);
				startActivity(intent);
			}

		}
	}
}
