/*
 * Shows the paged comment list for the item whose id comes in the "actid" extra, and lets a
 * logged-in user add a comment. onCreate wires the adapter and refresh listener, then starts a
 * refresh. The refresh listener sends either a first-page request or a load-more request, each
 * tagged so onResponse can tell them apart. onResponse replaces or extends mCommentBean, and
 * handleData rebuilds the row maps in mData from it. A comment posted from the compose screen is
 * passed back to this screen's caller, and then this screen closes.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.CommentBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class CommentMoreActivity extends AsyncActivity implements QuickAdapter.ViewBinder,
		View.OnClickListener {

	/**
	 * Tag ids: GET_COMMENTLIST marks list responses; LOAD_MORE_FLAG, carried as arg1, marks a
	 * next-page request; CODE_COMMENT and CODE_COMMENTSUCCESS are the request and result codes
	 * exchanged with the compose screen.
	 */
	private static final int GET_COMMENTLIST = 0;
	private static final int LOAD_MORE_FLAG = 4096;
	private static final int CODE_COMMENT = 4097;
	private static final int CODE_COMMENTSUCCESS = 4098;

	private LinearLayout null_layout;

	private TextView null_text;

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private TextView comment_btn;

	private String actid;
	private CommentBean mCommentBean;

	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place, and
	 * the adapter is then notified.
	 */
	private List<Map<String, Object>> mData;

	private QuickAdapter mAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment_more);
		setLeft(R.drawable.slt_ic_back);
		setTitle("更多评论");
		actid = getIntent().getExtras().getString("actid");
		mData = New.list();
		mAdapter = new QuickAdapter(this, mData, R.layout.item_comment_more,
				new String[] { "name", "content", "time", "model" },
				new int[] { R.id.cm_name, R.id.cm_content, R.id.cm_time,
						R.id.cm_model });

		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂时没有评论信息！");
		mPullListView = find(R.id.ptr_list);
		mListView = mPullListView.getRefreshableView();
		// Pull gestures start disabled; the refresh started at the end of onCreate is the only
		// path to performRequest, and scroll loading is switched on later only if a response
		// allows another page.
		mPullListView.setPullRefreshEnabled(false);
		mPullListView.setScrollLoadEnabled(false);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				addRequest(
						DataController
								.buildLoadMoreUrl(
										"http://api.gamemarket.example/index.php?tp=andv4/actinfo&op=comment&actid="
												+ actid, mCommentBean),
						Tag.create(GET_COMMENTLIST, LOAD_MORE_FLAG)).request();
			}
		});
		comment_btn = find(R.id.comment_btn);
		comment_btn.setOnClickListener(this);
		mAdapter.setViewBinder(this);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mPullListView.doPullRefreshing(true, 500);
	}

	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private void performRequest() {
		addRequest(
				DataController
						.buildUrl(
								"http://api.gamemarket.example/index.php?tp=andv4/actinfo&op=comment&actid="
										+ actid, false),
				Tag.create(GET_COMMENTLIST)).request();
	}

	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both completions are called because either a refresh or a load-more may have been
		// running.
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
	}

	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case GET_COMMENTLIST:
			CommentBean tmpBean = New.parse(data.getContent(), CommentBean.class);
			if (tmpBean != null && tmpBean.isSuccess()) {
				// A load-more page is merged into the existing bean, while a first-page response
				// replaces the bean outright.
				if (tag.arg1 == LOAD_MORE_FLAG) {
					DataController.loadMore(mCommentBean, tmpBean);
				} else {
					mCommentBean = tmpBean;
				}
				handleData();
				// This page's entry count decides whether scroll loading stays available for a
				// further page.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
						.getInfo().size(), tmpBean));
			}
			// This runs even when parsing fails, so a failed first load still shows the empty
			// message.
			if (mData.isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void handleData() {
		if (mCommentBean.isSuccess()) {
			// The rows are rebuilt from the whole bean, which after merging holds every page
			// loaded so far.
			mData.clear();
			for (CommentBean.CommendInfo info : mCommentBean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getUsername());
				map.put("content", info.getContent());
				map.put("time", info.getPubdate());
				map.put("model", info.getModel());
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public boolean setViewValue(View parent, View view, Object data, int position) {

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful comment is forwarded to this screen's caller under the same result code,
		// and then this screen closes.
		if (requestCode == CODE_COMMENT
				&& resultCode == CODE_COMMENTSUCCESS) {
			CommentBean.CommendInfo info = (CommentBean.CommendInfo) data.getExtras().get("CommendInfo");
			setResult(CODE_COMMENTSUCCESS, new Intent().putExtra(
					"CommendInfo", info));
			onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_btn:
			if (User.getInstance().isLogin()) {
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("url",
						"http://api.gamemarket.example/index.php?tp=andv4/actinfo&op=wcomment&actid="
								+ actid);
				intent.putExtra("title", "活动评论");
				startActivityForResult(intent, CODE_COMMENT);
			} else {
				startActivity(new Intent(CommentMoreActivity.this,
						LoginActivity.class));
			}
			break;
		}
	}
}
