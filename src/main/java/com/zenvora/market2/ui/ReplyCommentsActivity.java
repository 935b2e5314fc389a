/*
 * Shows one comment (the "question") and its replies in a pull-to-refresh list, and lets a
 * logged-in user reply to it and like it. The comment id, list position and title come from the
 * intent. Tag.what selects the response branch: 0 for a page of detail (arg1 REQUEST_LOAD_MORE for
 * later pages), 1 for a reply and 2 for a like. mBean holds the accumulated data that the adapter
 * renders, and successful replies and likes are applied to it locally. The like count is returned
 * to the caller through setResult when the user goes back.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.ReplyCommentsAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.ReplyCommentsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class ReplyCommentsActivity extends AsyncActivity implements OnClickListener {

	/**
	 * When the "id" extra is missing, performRequest sends nothing.
	 */
	private String id;

	private EditText edt_comment;
	private TextView tv_submit;

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	
	private ReplyCommentsAdapter mAdapter;
	private ReplyCommentsBean mBean;
	private ReplyCommentsBean firstBean;
	
	private int position = -1;
	/**
	 * Like count of the question after the latest successful like. It stays 0 until a like
	 * succeeds, and onBackPressed uses that to decide whether to set a result.
	 */
	private int good;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		position = getIntent().getIntExtra("position", -1);
		String title = getIntent().getStringExtra("title");
		if (title != null && !title.equals("")) {
			setTitle(title);
		} else {
			setTitle("回复评论");
		}
		setContentView(R.layout.act_reply_comments);
		setLeft(R.drawable.slt_ic_back);
		edt_comment = findViewById(R.id.edt_comment);
		tv_submit = findViewById(R.id.tv_submit);

		mPullListView = findViewById(R.id.ptr_list);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);
		mPullListView.setPullRefreshEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Load-more needs a successful mBean because buildLoadMoreUrl is given it for the
				// paging state.
				if (mBean != null && mBean.isSuccess()) {
					// arg1 REQUEST_LOAD_MORE marks a load-more request
					addRequest(DataController.buildLoadMoreUrl("http://mobileapi.gamestore.example/index.php?tp=andv4/comment&op=detail&id=" + id, mBean),
							Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
				}
			}
		});
		// performRequest is reached only through onPullDownToRefresh, so the initial load relies
		// on this call.
		mPullListView.doPullRefreshing(true, 500);
		tv_submit.setOnClickListener(this);
	}
	
	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}
	
	private void performRequest() {
		if (id != null) {
			addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/comment&op=detail&id=" + id, Tag.create(0)).request();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			ReplyCommentsBean tmpBean = New.parse(data.getContent(), ReplyCommentsBean.class);
			if (tmpBean.isSuccess()) {
				// A later page is appended only when its page number is greater than the current
				// one. If mBean is on page 2, a repeated page-2 response is dropped, while page 3
				// is appended and its page state replaces mBean's.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					if (mBean != null && mBean.isSuccess() && tmpBean != null && tmpBean.isSuccess()
							&& tmpBean.getCurrentPage() > mBean.getCurrentPage()) {
						mBean.getInfo().getAnswer().addAll(tmpBean.getInfo().getAnswer());
						mBean.setPage(tmpBean.getPage());
					}
				} else {
					// A normal refresh replaces mBean entirely and re-enables scroll loading.
					mBean = tmpBean;
					mPullListView.setScrollLoadEnabled(true);
				}
				handleData();
				// T.isLoadMore decides whether another page may exist from this response's answer
				// count. When the response has no answers, the flag keeps its earlier value.
				if (tmpBean.getInfo().getAnswer() != null && !tmpBean.getInfo().getAnswer().isEmpty()) {
					mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().getAnswer().size(), tmpBean));
				}
			}
			break;
		case 1:
			BaseBean replyBean = New.parse(data.getContent(), BaseBean.class);
			tv_submit.setEnabled(true);
			tv_submit.setText("评论");
			if (replyBean.isSuccess()) {
				T.toast("回复成功！");
				// A successful reply is shown immediately as a local answer at the top instead of
				// reloading the list.
				ReplyCommentsBean.ReplyCommentsInfo.Answer answer = new ReplyCommentsBean.ReplyCommentsInfo.Answer();
				answer.setCommentTime("刚刚");
				answer.setContent(edt_comment.getText().toString());
				answer.setType("1");
				answer.setUsername(User.getInstance().getName());
				answer.setHpic(User.getInstance().getAvatar());
				// The field is cleared only after its text has been copied into the answer.
				edt_comment.setText("");
				// The answer list is created if it is null, so the first reply to a comment that
				// has no replies can still be inserted.
				if (mAdapter != null && mBean != null && mBean.isSuccess()) {
					if (mBean.getInfo().getAnswer() == null) {
						mBean.getInfo().setAnswer(new ArrayList<ReplyCommentsBean.ReplyCommentsInfo.Answer>());
					}
					mBean.getInfo().getAnswer().add(0, answer);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				T.toast(replyBean.getMsg());
			}
			break;
		case 2:
			BaseBean likeBean = New.parse(data.getContent(), BaseBean.class);
			// The like is counted locally by bumping the question's good value.
			if (likeBean.isSuccess() && mBean.isSuccess()) {
				ReplyCommentsBean.ReplyCommentsInfo.Question question = mBean.getInfo().getQuestion();
				question.setGood(question.getGood() + 1);
				mAdapter.notifyDataSetChanged();
				good = question.getGood();
			} else {
				T.toast(likeBean.getMsg());
			}
			break;
		}
	}

	/**
	 * The adapter is created once, on the first successful load, and later calls only hand it the
	 * current mBean. Its like handler sends a tag-2 request and disables the tapped view so the
	 * same view cannot send the like again.
	 */
	private void handleData() {
		if (mAdapter == null) {
			mAdapter = new ReplyCommentsAdapter(this, mBean) {
				@Override
				public void onClickLike(View v, ReplyCommentsBean.ReplyCommentsInfo.Question que) {
					super.onClickLike(v, que);
					addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/comment&op=good&id=" + que.getId(), Tag.create(2), false, false).request();
					v.setEnabled(false);
				}
			};
			mListView.setAdapter(mAdapter);
		}
		mAdapter.refreshData(mBean);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// A result is set only after at least one like. The like count, id and position let the
		// caller update the matching row.
		if (good > 0) {
			Intent data = new Intent();
			data.putExtra("like", good);
			data.putExtra("id", id);
			data.putExtra("position", position);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			if (User.getInstance().isLogin()) {
				// A reply needs loaded data because its pid is taken from mBean's question. The
				// content is URL-encoded into the query string.
				if (mBean != null && mBean.isSuccess()) {
					String content = edt_comment.getText().toString();
					if (TextUtils.isEmpty(content)) {
						T.toast("内容不能为空");
						break;
					}
					tv_submit.setEnabled(false);
					tv_submit.setText("评论...");
					addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/comment&op=replay&pid=" + mBean.getInfo().getQuestion().getId()
							+ "&uid=" + User.getInstance().getUid() + "&content=" + URLEncoder.encode(content), Tag.create(1)).request();
				} else {
					T.toast("抱歉,评论加载失败");
				}
			} else {
				// A user who is not logged in is sent to LoginActivity and no request is made.
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}
}
