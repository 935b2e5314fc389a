/*
 * Shows one game collection and lets the user collect it or stop collecting it. The activity hosts
 * a single fragment with its tab bar hidden. That fragment loads the collection by the "id" extra
 * and lists its games. The right action-bar button reads the issub flag of the TagInfo extra and
 * sends a collect or a cancel request, along with a matching push-tag request. On success it flips
 * the icon and the flag, so the next click takes the other branch. Integer tags 1 and 2 carry the
 * collect and cancel replies, and tags 3 and 4 carry the push-tag replies.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.CollectsDetailBean;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.TagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class CollectsDetailActivity extends TabsActivity {

	private User user = User.getInstance();
	private TagBean.TagInfo info;

	@Override
	public void init(Bundle savedInstanceState) {
		hideTabs();
		setLeft(R.drawable.slt_ic_back);
		setTitle("合集详情");
		addTab("合集详情", new CollectsDetailFragment());
		// info stays null when the extra is absent, and then no right icon is set; issub "1" marks
		// the collection as already collected, so the remove icon is offered.
		info = (TagBean.TagInfo) getIntent().getSerializableExtra("TagInfo");
		if (info != null) {
			if (info.getIssub().equals("1")) {
				setRight(R.drawable.ic_remove_collect);
			} else {
				setRight(R.drawable.ic_add_collect);
			}
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		// When the user is not logged in, this opens the login screen and sends nothing, and the
		// button stays enabled.
		if (!user.isLogin()) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// The button stays disabled until the collect or cancel reply (tag 1 or 2) arrives,
			// which blocks double submits; the push-tag replies never re-enable it.
			getRight().setEnabled(false);
			// Each branch queues two requests and calls request() once on the second, so both go
			// out together; this line dereferences info, so the TagInfo extra is required by the
			// time of a logged-in click.
			if (info.getIssub().equals("1")) {
				// 取消收藏
				addRequest(
						"http://mobileapi.gamestore.example/index.php?tp=andv4/collect&op=cancel&subid=" + info.getId() + "&uid="
								+ User.getInstance().getUid() + "&subtype=" + info.getType(), 2);
				// 取消极光标签
				addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/jgts&op=uncollect&uid=" + User.getInstance().getUid()
						+ "&cname=" + URLEncoder.encode(info.getName()), 4).request();
			} else {
				// 收藏
				addRequest(
						"http://mobileapi.gamestore.example/index.php?tp=andv4/collect&op=collect&subtype=" + info.getType() + "&subid="
								+ info.getId() + "&uid=" + user.getUid(), 1);
				// 添加极光标签
				addRequest(
						buildJpushTagUrl(user.getUid(), info.getName(), info.getType()),
						3).request();
			}
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// Tags here are plain Integers set in onRightClick, unlike the Tag objects the fragment
		// uses.
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 1:
			getRight().setEnabled(true);
			BaseBean addbean = New.parse(data.getContent(), BaseBean.class);
			// On success the icon switches to remove, issub becomes "1" and the stored
			// collects_sum counter goes up by one; on failure only the button is re-enabled.
			if (addbean.isSuccess()) {
				T.toast("收藏成功!");
				setRight(R.drawable.ic_remove_collect);
				info.setIssub("1");
				T.increaseCount("collects_sum");
			}
			break;
		case 2:
			getRight().setEnabled(true);
			BaseBean cancelbean = New.parse(data.getContent(), BaseBean.class);
			// This mirrors case 1: the add icon returns, issub becomes "0" and collects_sum goes
			// down by one.
			if (cancelbean.isSuccess()) {
				T.toast("取消收藏成功!");
				setRight(R.drawable.ic_add_collect);
				info.setIssub("0");
				T.reduceCount("collects_sum");
			}
			break;
		case 3:
			BaseBean jg_addbean = New.parse(data.getContent(), BaseBean.class);
			// The local push tag named after the collection is set only after the server accepted
			// it; case 4 removes it the same way.
			if (jg_addbean.isSuccess()) {
				T.Set_JpushTag(this, info.getName());
			}
			break;
		case 4:
			BaseBean jg_cancelbean = New.parse(data.getContent(), BaseBean.class);
			if (jg_cancelbean.isSuccess()) {
				T.Cancel_JpushTag(this, info.getName());
			}
			break;

		}
	}

	/**
	 * 极光tag 传参
	 */
	private static String buildJpushTagUrl(String uid, String name, String ctype) {
		// Builds the collect push-tag URL from query parameters appended to the base URL by
		// Request.getUrlWithQueryString; unlike the inline cancel URL, it also sends ctype taken
		// from info.getType().
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/jgts");
		params.addQueryStringParameter("op", "collect");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("cname", URLEncoder.encode(name));
		params.addQueryStringParameter("ctype", ctype);
		return Request.getUrlWithQueryString("http://mobileapi.gamestore.example/index.php", params);
	}

	@SuppressLint("ValidFragment")
	private static class CollectsDetailFragment extends ListFragment implements QuickAdapter.ViewBinder {

		public String id;
		private CollectsDetailBean mBean;
		private QuickAdapter mAdapter;
		private List<Map<String, Object>> mData;

		private View header;
		private TextView tv_name, tv_date, tv_content;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Reads the collection id from the host activity's intent; if the extra is missing,
			// string concatenation makes the detail URL end in ztid=null.
			id = getActivity().getIntent().getStringExtra("id");
			header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_collects_detail_header, null);
			initHeaders(header);
			addHeader(header, null, false);
			mData = New.list();
			// The from keys pair positionally with the to ids, so handleData must fill exactly
			// these keys; "id" and "info" are stored in each map but not bound.
			mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_game, new String[] { "name", "icon",
					"ratingbar", "size", "count", "collect" }, new int[] { R.id.tv_name, R.id.iv_icon, R.id.ratingbar,
					R.id.tv_size, R.id.tv_count, R.id.tv_collect });
			mAdapter.setViewBinder(this);
			setAdapter(mAdapter);

			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					String mId;
					// Maps the clicked list position to an mData index by subtracting 2, so data
					// rows start two positions down the list.
					mId = (String) mData.get(position - 2).get("id");
					intent.putExtra("id", mId);
					intent.setClass(getActivity(), GameDetailActivity.class);
					startActivity(intent);
				}
			});

			// Tag.create(0) matches case 0 in onResponse, which fills both the list and the
			// header.
			addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/gamezt&op=detail&ztid=" + id, Tag.create(0))
					.request();
		}

		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
			super.setOnItemClickListener(l);
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				// The header texts and the game list all come from getFirstInfo(); a failed reply
				// changes nothing and leaves the list empty.
				mBean = New.parse(data.getContent(), CollectsDetailBean.class);
				if (mBean.isSuccess()) {
					handleData();
					tv_content.setText(mBean.getFirstInfo().getDescription());
					tv_name.setText(mBean.getFirstInfo().getZtname());
					tv_date.setText("发表时间:" + mBean.getFirstInfo().getPubdate());
				}
				break;
			}
		}

		private void handleData() {
			// Clearing first means a repeated response replaces rows instead of appending them;
			// mData is the list the adapter was built with, so notifyDataSetChanged redraws it.
			mData.clear();
			for (GameBean.GameInfo info : mBean.getFirstInfo().getList()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getName());
				map.put("icon", info.getIcon());
				map.put("id", info.getId());
				map.put("ratingbar", info.getScore());
				map.put("size", info.getSize());
				map.put("info", info);
				// For example, getMdown() of 120 gives the text "120" followed by the download
				// suffix.
				map.put("count", info.getMdown() + "人下载");
				if (info.isCollect()) {
					map.put("collect", "已收藏");
				} else {
					map.put("collect", "未收藏");
				}
				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}

		private void initHeaders(View root) {
			tv_name = root.findViewById(R.id.tv_name);
			tv_date = root.findViewById(R.id.tv_date);
			tv_content = root.findViewById(R.id.tv_content);
		}

		@Override
		public boolean setViewValue(View parent, View view, Object data, int position) {
			// Every tv_collect view is hidden, so the collected label computed in handleData never
			// shows; false is returned for every view.
			if (view.getId() == R.id.tv_collect) {
				TextView tv_collect = view.findViewById(R.id.tv_collect);
				tv_collect.setVisibility(View.GONE);
			}
			return false;
		}
	}
}
