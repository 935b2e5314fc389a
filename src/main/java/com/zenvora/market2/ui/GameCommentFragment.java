/*
 * Shows a game's comments in a pull-to-refresh list that is fetched from the server page by page.
 * onViewCreated reads the game id through getValue("gid"), binds the adapter to mData and starts a
 * pull-down refresh. Pulling down calls performRequest, and pulling up sends a load-more request
 * built from the current commentBean. onResponse handles answers tagged with what 0: a load-more
 * answer is merged into commentBean, and a fresh answer replaces it unless its first comment
 * matches the static firstcommentBean. handleData then rebuilds mData from commentBean, and
 * allRequestFinished ends both refresh animations.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.CommentBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class GameCommentFragment extends AsyncFragment {
	private GameDetailActivity mActivity;
	private LinearLayout null_layout;
	private TextView null_text;

	/**
	 * Rows keyed "name", "content" and "date". The adapter holds this same list, so clearing and
	 * refilling it and then notifying the adapter redraws the list.
	 */
	private List<Map<String, Object>> mData = New.list();
	private QuickAdapter mAdapter;

	private ListView mListView;
	private PullToRefreshListView mPullListView;

	private RequestParams params;
	public Map<Integer, Boolean> isSelected = New.map();
	public static final int TYPE_LIKE = 20;

	private String id;

	/** 数据请求 **/
	public CommentBean commentBean;
	/**
	 * Static, so it is shared by every instance of this fragment and outlives any one of them. It
	 * holds the last accepted first page, against which a refresh is checked for new content.
	 */
	public static CommentBean firstcommentBean;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_game_comment,
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (GameDetailActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		id = (String) getValue("gid");
		mPullListView = find(R.id.ptr_list);
		mPullListView.setScrollLoadEnabled(true);
		mListView = mPullListView.getRefreshableView();

		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂无评论数据数据");

		mAdapter = new QuickAdapter(getActivity(), mData,
				R.layout.item_list_game_comment, new String[] { "name",
						"content", "date" }, new int[] { R.id.tv_name,
						R.id.tv_content, R.id.tv_date });

		mListView.setDivider(null);
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setAdapter(mAdapter);

		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						performRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Load-more runs only after a successful page exists, because
						// buildLoadMoreUrl derives the next request from commentBean. Otherwise
						// pull-up sends nothing.
						if (null != commentBean && commentBean.isSuccess()) {
							params = new RequestParams();
							params.addBodyParameter("id", id);
							// arg1 REQUEST_LOAD_MORE marks a load-more request
							addRequestPost("http://api.market.example/app/game/game_comment_list/",
									DataController.buildLoadMoreUrl(params,
											commentBean),
									Tag.create(0, REQUEST_LOAD_MORE))
									.request();
						}
					}
				});
		// No request is sent directly here; the first load relies on the refresh view reaching
		// onPullDownToRefresh.
		refreshListView();
	}

	private void performRequest() {
		params = new RequestParams();
		params.addBodyParameter("id", id);

		addRequestPost("http://api.market.example/app/game/game_comment_list/", params,
				Tag.create(0)).request();
	}

	public void refreshListView() {
		mPullListView.doPullRefreshing(true, 500);
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both completions are called for every batch, since this callback does not say whether a
		// pull-up or a pull-down ran.
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			CommentBean tmpBean = New.parse(data.getContent(),
					CommentBean.class);
			if (tmpBean != null && tmpBean.isSuccess()) {
				// Only the pull-up listener tags arg1 with REQUEST_LOAD_MORE. The plain
				// Tag.create(0) from performRequest takes the else branch.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(commentBean, tmpBean);
				} else {
					// A matching first comment id on a non-empty list means nothing is new. For
					// example, a stored first id 42 and a new first id 42 show the toast and leave
					// commentBean unchanged. The break skips handleData and the empty-state check
					// below.
					if (tmpBean != null
							&& firstcommentBean != null
							&& !firstcommentBean.getInfo().isEmpty()
							&& !tmpBean.getInfo().isEmpty()
							&& firstcommentBean.getInfo().get(0).getId()
									.equals(tmpBean.getInfo().get(0).getId())
							&& mAdapter.getCount() > 0) {
						T.toast("暂时没有新内容哦!");
						mPullListView.setScrollLoadEnabled(T.isLoadMore(
								tmpBean.getInfo().size(), tmpBean));
						break;
					}else {
						mPullListView.setScrollLoadEnabled(true);
						// Both fields take the new page, so the next refresh compares against it.
						commentBean = tmpBean;
						firstcommentBean = tmpBean;
					}
				}
				handleData();
			}

			// The empty view shows whenever commentBean is missing or has no comments, and
			// scroll-loading is then turned off.
			if (null != commentBean
					&& !commentBean.getInfo().isEmpty()) {
				null_layout.setVisibility(View.GONE);
				if (tmpBean != null && tmpBean.isSuccess())// a failed answer has no page to judge by
					mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo()
							.size(), tmpBean));
			} else {
				null_layout.setVisibility(View.VISIBLE);
				mPullListView.setScrollLoadEnabled(false);
			}
			break;
		}

	}

	private void handleData() {
		// Rebuilds every row from commentBean, so after loadMore merges pages the whole list is
		// redrawn rather than only the added rows.
		if (commentBean.isSuccess()) {
			mData.clear();
			for (CommentBean.CommendInfo info : commentBean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getNickname());
				map.put("content", info.getContent());
				map.put("date", info.getPubdate());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}
}
