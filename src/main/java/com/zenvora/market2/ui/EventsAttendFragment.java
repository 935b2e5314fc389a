/*
 * Shows a pull-to-refresh list of the current user's events, fetched with info set to "coming",
 * and marks every row as already joined. A pull down or a user change reloads the first page with
 * tag what 0. A pull up asks DataController for the next page URL built from the current bean and
 * merges that page into it. Each response rebuilds groupData from the whole bean, setViewValue
 * formats the count and status columns, and tapping a row opens EventsDetailsActivity with that
 * row's id and actorder.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.adapter.QuickAdapter.ViewBinder;
import com.zenvora.market2.model.EventsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase.OnRefreshListener;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class EventsAttendFragment extends PullListFragment implements ViewBinder, OnItemClickListener {
	private LinearLayout null_layout;
	private TextView null_text;
	/** 列表填充适配器 */
	private QuickAdapter adapter;
	/** 列表填充的数据 */
	private List<Map<String, Object>> groupData;
	/** 活动列表实体类 */
	private EventsBean imActivityBean;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂时没有进行中的任务数据！");
		setMode(2);
		groupData = New.list();
		// The fifth key is empty, so tv_text04 carries no data and is filled only by setViewValue.
		adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_newactivity, new String[] { "icon", "aname",
				"shortname", "total", "" }, new int[] { R.id.iv_img, R.id.tv_text01, R.id.tv_text02, R.id.tv_text03,
				R.id.tv_text04 });
		adapter.setViewBinder(this);
		getListView().setDividerHeight(T.dip2px(10));
		setAdapter(adapter);
		setOnItemClickListener(this);
		getPullToRefreshList().setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// More pages are requested only after an earlier successful load; otherwise the
				// pull just ends.
				if (imActivityBean != null && imActivityBean.isSuccess()) {
					addRequest(DataController.buildLoadMoreUrl(buildUrl(User.getInstance().getUid()), imActivityBean,
							User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE));
					request();
				} else {
					onRefreshComplete();
				}
			}
		});
		// The first load runs through a programmatic pull after a 500 delay, which calls
		// onPullDownToRefresh.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		performRequest();
	}

	private void performRequest() {
		addRequest(buildUrl(User.getInstance().getUid()), Tag.create(0), User.getInstance().isLogin()).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			EventsBean tmpBean = New.parse(data.getContent(), EventsBean.class);
			if (tmpBean.isSuccess()) {
				// Load-more pages are merged into the existing bean, and fewer than 10 new items
				// means there are no more pages; any other response replaces the bean.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(imActivityBean, tmpBean);
					if (tmpBean.getInfo().size() < 10) {
						getPullToRefreshList().setHasMoreData(false);
					}
				} else {
					imActivityBean = tmpBean;
				}
				// Rebuilt from the whole bean each time; actorder and id are kept in each map for
				// onItemClick even though no view shows them.
				groupData.clear();
				for (EventsBean.EventsInfo info : imActivityBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getApic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal());
					map.put("actorder", info.getActorder());
					map.put("id", info.getId());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				getPullToRefreshList().setScrollLoadEnabled(
						T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// The empty layout also shows after a failed first load, since groupData then stays
			// empty.
			if (groupData.isEmpty()) {
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		boolean bound = true;
		// Only the count and status views are handled here; false is returned for every other
		// view.
		if (view.getId() == R.id.tv_text03) {
			String total = String.valueOf(data);
			TextView tv_text03 = view.findViewById(R.id.tv_text03);
			tv_text03.setText(total + "人已参加");
		} else if (view.getId() == R.id.tv_text04) {
			TextView tv_text04 = view.findViewById(R.id.tv_text04);
			tv_text04.setText("已参加");
			tv_text04.setBackgroundResource(R.drawable.shape_btn_yellowbg);
		} else {
			bound = false;
		}
		return bound;
	}

	private String buildUrl(String uid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/actinfo");
		params.addQueryStringParameter("op", "uactlist");
		params.addQueryStringParameter("info", "coming");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("pt", "android");

		return Request.getUrlWithQueryString("http://mobileapi.gamemarket.example/index.php", params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		// Both values were stored from the info getters when groupData was rebuilt and are passed
		// on as intent extras.
		String actorder = (String) map.get("actorder");
		String actid = (String) map.get("id");

		Intent intent = new Intent();
		intent.putExtra("id", actid);
		intent.putExtra("actorder", actorder);
		intent.setClass(getActivity(), EventsDetailsActivity.class);
		startActivity(intent);
	}

}
