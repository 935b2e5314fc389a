/*
 * Lists events for one join state inside the logged-in pager; the type argument is sent as
 * is_join, so each page asks for either joined or not-joined events. onViewCreated reads the
 * arguments, wires the adapter and pull callbacks, and starts a refresh. Pull-down posts a request
 * built by initRequestParams, and pull-up posts a load-more request from the stored params.
 * onResponse replaces or extends mActivityBean, rebuilds groupData and toggles the empty-state
 * layout.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.ActivityBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

/**
 * 活动分页Fragment.
 */
public class EventsListFragment extends PullListFragment implements
		AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {
	private String null_string;
	private LinearLayout null_layout;
	private TextView null_text;
	private List<Map<String, Object>> groupData;
	private QuickAdapter adapter;
	private ActivityBean mActivityBean;
	private ActivityBean firstBean;
	/**
	 * Read once, when the fragment is constructed; EventsFragment creates these pages only in its
	 * logged-in branch.
	 */
	private String uid = User.getUserInfo().getUid();
	/**
	 * Kept from the last full refresh, so load more repeats the same uid, token, platform and
	 * is_join values.
	 */
	private RequestParams params;
	private String type;

	public EventsListFragment() {
		super();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		type = (String) getValue("type");
		null_string = (String) getValue("null_string");
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		// The page label from the arguments is placed inside a fixed no-data message.
		null_text.setText("暂时没有" + null_string + "数据！");

		setMode(2);
		groupData = New.list();
		adapter = new QuickAdapter(getActivity(), groupData,
				R.layout.item_list_newevents, new String[] { "icon", "aname",
						"shortname", "total", "state" }, new int[] {
						R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
						R.id.tv_text03, R.id.tv_text04 });
		adapter.setViewBinder(this);
		setAdapter(adapter);
		setOnItemClickListener(this);
		getPullToRefreshList().setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						performRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The stored params and current bean are passed with a false flag, and tag
						// arg1 REQUEST_LOAD_MORE routes the reply to the append path.
						addRequestPost(
								"https://api.example/app/activity/activity_list/",
								DataController.buildLoadMoreUrl(params,
										mActivityBean, false),
								Tag.create(0, REQUEST_LOAD_MORE), true).request();
					}
				});
		getPullToRefreshList().doPullRefreshing(true, 500L);
	}

	/**
	 * 请求活动列表
	 */
	private void performRequest() {
		addRequestPost("https://api.example/app/activity/activity_list/", initRequestParams(type),
				Tag.create(0)).request();
	}

	/**
	 * Rebuilds and stores params on every refresh; the token is fetched each time, while uid is
	 * the value captured at construction.
	 */
	private RequestParams initRequestParams(String type) {
		params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("token", T.getToken());
		params.addBodyParameter("platform", "2");
		params.addBodyParameter("is_join", type);
		return params;
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		if (position == mActivityBean.getInfo().size()) {
			L.e("数组越界");
		}
		ActivityBean.ActivityInfo info = mActivityBean.getInfo().get(position);

		if (view.getId() == R.id.tv_text04) {
			String state = String.valueOf(data);
			TextView tv_text04 = view
					.findViewById(R.id.tv_text04);
			// Type 1 is the joined page: every row shows a fixed joined label on blue, whatever
			// its status. Other types show and color the status text.
			if (type.equals("1")) {
				tv_text04.setText("已参加");
				tv_text04.setBackgroundResource(R.drawable.shape_btn_blue);
			} else {
				tv_text04.setText(state);
				if (state.equals("进行中")) {
					tv_text04
							.setBackgroundResource(R.drawable.shape_btn_greenbg);
				} else if (state.equals("即将开始")) {
					tv_text04.setBackgroundResource(R.drawable.shape_btn_red);
				} else if (state.equals("已结束")) {
					tv_text04
							.setBackgroundResource(R.drawable.shape_btn_grey);
				} else if (state.equals("已开奖")) {
					tv_text04
							.setBackgroundResource(R.drawable.shape_btn_yellowbg);
				}

			}
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen with the id and state from the tapped row's map.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		String mId = (String) map.get("id");
		String state = (String) map.get("state");
		Intent intent = new Intent(getActivity(), EventsDetailActivity.class);
		intent.putExtra("id", mId);
		intent.putExtra("state", state);
		startActivity(intent);
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		ActivityBean tmpBean;
		switch (tag.what) {
		case 0:
			tmpBean = New.parse(data.getContent(), ActivityBean.class);
			if (tmpBean.isSuccess()) {
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mActivityBean, tmpBean);
				} else {
					// When the refreshed first item matches the held first item and rows exist, a
					// toast is shown. There is no break here, so the data is still replaced and
					// rebuilt, and scroll loading is set to true.
					if (mActivityBean != null
							&& firstBean != null
							&& mActivityBean.getInfo().get(0).getId()
									.equals(tmpBean.getInfo().get(0).getId())) {
						if (!groupData.isEmpty()) {
							T.toast("暂时没有新内容哦!");
							getPullToRefreshList().setScrollLoadEnabled(
									T.isLoadMore(tmpBean.getInfo().size(),
											tmpBean));
						}
					}
					getPullToRefreshList().setScrollLoadEnabled(true);
					mActivityBean = tmpBean;
					firstBean = tmpBean;
				}
				groupData.clear();
				for (ActivityBean.ActivityInfo info : mActivityBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getHotpic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal_join_user() + "人参加");
					map.put("id", info.getId());
					map.put("state", info.getStatus());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
			}

			// Empty or absent data shows null_layout and turns off scroll loading; otherwise
			// T.isLoadMore decides from the latest page.
			if (mActivityBean == null || mActivityBean.getInfo().isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
				getPullToRefreshList().setScrollLoadEnabled(false);
			} else {
				null_layout.setVisibility(View.GONE);
				getPullToRefreshList().setScrollLoadEnabled(
						T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			break;
		}
	}

}
