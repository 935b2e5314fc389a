/*
 * Shows a pull-to-refresh list of games fetched from a URL passed in the fragment arguments.
 * Pulling down, a user change, or starting as TYPE_CUSTOM requests the first page, while pulling
 * up requests the next page built from mGameBean. onResponse either merges the new page into
 * mGameBean or replaces it, then handleData rebuilds the adapter's row maps from mGameBean.
 * Tapping a row opens GameDetailActivity with that row's game id.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class GameListFragment extends PullListFragment implements AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

	private QuickAdapter mAdapter;
	private List<Map<String, Object>> mData;

	public static final String KEY_TITLE = "title";

	public static final String KEY_TYPE = "type";

	public static final String KEY_URL = "url";
	
	public static final String KEY_SHOW_COLLECT = "collect";

	public static final int TYPE_NORMAL = 0;

	public static final int TYPE_CUSTOM = 0x2000;

	private GameBean firstPageBean;

	private GameBean mGameBean;

	private String customUrl = "";

	private String title = "游戏列表";

	private int type = TYPE_NORMAL;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		title = (String) getValue(KEY_TITLE);
		customUrl = (String) getValue(KEY_URL);
		type = getValue(KEY_TYPE, Integer.valueOf(TYPE_NORMAL)).intValue();
		mData = New.list();
		// Keys and view ids pair by position, and the empty key pairs with the download icon,
		// which setViewValue hides on every row.
		mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_game, new String[] { "name", "icon", "ratingbar", "size", "count", "collect", "" }, new int[] { R.id.tv_name, R.id.iv_icon, R.id.ratingbar, R.id.tv_size, R.id.tv_count,
				R.id.tv_collect, R.id.iv_download });
		setMode(2);
		getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// arg1 REQUEST_LOAD_MORE marks a load-more response, so onResponse appends it to mGameBean
				// instead of replacing the list.
				addRequest(DataController.buildLoadMoreUrl(customUrl, mGameBean, User.getInstance().isLogin()), Tag.create(TYPE_CUSTOM, REQUEST_LOAD_MORE)).request();
			}

		});
		mAdapter.setViewBinder(this);
		setAdapter(mAdapter);
		setOnItemClickListener(this);
		// Only TYPE_CUSTOM loads at once; with the default TYPE_NORMAL the list stays empty until
		// the user pulls or the user changes.
		switch (type) {
		case TYPE_CUSTOM:
			performRequest();
			break;
		}
	}

	/**
	 * The tag carries no REQUEST_LOAD_MORE mark, so onResponse treats the result as a fresh first
	 * page.
	 */
	private void performRequest() {
		addRequest(DataController.buildUrl(customUrl, User.getInstance().isLogin()), Tag.create(TYPE_CUSTOM)).request();

	}

	/**
	 * Login state is part of the URL, so the first page is fetched again.
	 */
	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		performRequest();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case TYPE_CUSTOM:
			GameBean gameBean = New.parse(data.getContent(), GameBean.class);
			if (gameBean != null && gameBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mGameBean, gameBean);
				} else {
					if (gameBean != null) {
						// If the refreshed page starts with the same game id as the last first
						// page, for example both "42", nothing is new: the toast shows and break
						// leaves the switch, so the list and the load-more flag stay as they were.
						if (firstPageBean != null && !firstPageBean.getInfo().isEmpty() && !gameBean.getInfo().isEmpty()) {
							String preFirstId = firstPageBean.getInfo().get(0).getId();
							String newFirstId = gameBean.getInfo().get(0).getId();
							if (preFirstId.equals(newFirstId)) {
								T.toast("暂时没有新内容哦!");
								break;
							}
						}
					}
					mGameBean = gameBean;
					firstPageBean = gameBean;
				}
				handleData();
				// Whether scrolling may load more is judged from the size of the page just
				// received, not from the whole list.
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(gameBean.getInfo(). size(), gameBean));
			}
			break;
		}
	}

	/**
	 * Rebuilds every row from mGameBean instead of appending, so merged load-more pages and
	 * refreshed pages render the same way; "id" and "info" are not bound to views but are kept for
	 * clicks.
	 */
	private void handleData() {
		mData.clear();
		for (GameBean.GameInfo info : mGameBean.getInfo()) {
			Map<String, Object> map = New.map();
			map.put("name", info.getName());
			map.put("icon", info.getIcon());
			map.put("id", info.getId());
			map.put("ratingbar", info.getScore());
			map.put("size", info.getSize());
			map.put("info", info);
			// For example, mdown 120 gives the label "120人下载".
			map.put("count", info.getMdown() + "人下载");
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		if (view.getId() == R.id.iv_download) {
			view.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), GameDetailActivity.class);
		String gameId = (String) map.get("id");
		intent.putExtra("id", gameId);
		startActivity(intent);
	}

}
