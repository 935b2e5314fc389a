/*
 * Lists events the user has not joined yet. Pull-down reloads from the first page, and pull-up
 * appends the next page. Both requests use tag what 0, and pull-up also sets arg1 to
 * REQUEST_LOAD_MORE. onResponse uses that flag to merge the new page into imActivityBean or
 * replace it, then rebuilds every row from the whole bean. A login change reloads the list because
 * the request URL carries the uid, and tapping a row opens EventsDetailsActivity with the id and
 * actorder extras it reads.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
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
import com.zenvora.market2.model.EventsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

/**
 * 还没参加的活动
 */
@SuppressLint("ValidFragment")
public class EventsNotAttendFragment extends PullListFragment implements
		QuickAdapter.ViewBinder, AdapterView.OnItemClickListener {

	private QuickAdapter adapter;
	private List<Map<String, Object>> groupData;
	/**
	 * Holds every page loaded so far; load-more replies are merged into it through
	 * DataController.loadMore.
	 */
	private EventsBean imActivityBean;
	private LinearLayout null_layout;
	private TextView null_text;

	public EventsNotAttendFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		null_layout=find(R.id.null_layout);
		null_text=find(R.id.null_text);
		null_text.setText("暂时没有新任务数据！");
		setMode(2);
		groupData = New.list();
		adapter = new QuickAdapter(getActivity(),
				groupData, R.layout.item_newactivity, new String[] { "icon",
						"aname", "shortname", "total", "state" }, new int[] {
						R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
						R.id.tv_text03, R.id.tv_text04 });
		adapter.setViewBinder(this);
		getListView().setDividerHeight(T.dip2px(10));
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
					  // A further page is requested only after a successful earlier load, because
					  // the load-more URL is built from the current bean; otherwise the pull
					  // indicator is simply closed.
					  if (imActivityBean != null && imActivityBean.isSuccess()){
					  // arg1 为 REQUEST_LOAD_MORE 表示加载更多
					  addRequest(DataController.buildLoadMoreUrl(buildUrl(User.getInstance().getUid()), imActivityBean, User
						  .getInstance().isLogin()), Tag.create(0,
						  REQUEST_LOAD_MORE));
					    request();
					  }else{
					    onRefreshComplete();
					  }
					}
				});
		// Starts in the refreshing state so the first page is requested when the view opens.
		getPullToRefreshList().doPullRefreshing(true, 500);
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		performRequest();
	}

	private void performRequest() {
		addRequest(buildUrl(User.getInstance().getUid()),
				Tag.create(0), User.getInstance().isLogin())
				.request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			EventsBean tmpBean = New.parse(data.getContent(),
					EventsBean.class);
			if (tmpBean.isSuccess()) {
			  // Pull-up replies are merged into the kept bean; any other reply replaces it.
			  if(tag.arg1==REQUEST_LOAD_MORE){
			    DataController.loadMore(imActivityBean, tmpBean);
			  }else{
			    imActivityBean = tmpBean;
			  }
				groupData.clear();
				for (EventsBean.EventsInfo info : imActivityBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("aname", info.getAname());
					map.put("icon", info.getApic());
					map.put("shortname", info.getShortname());
					map.put("total", info.getTotal());
					map.put("id", info.getId());
					map.put("actorder", info.getActorder());
					map.put("state", info.getState());
					groupData.add(map);
				}
				adapter.notifyDataSetChanged();
				// Whether scrolling can load more is judged from the size of the page just
				// received, not from the merged list.
				getPullToRefreshList().setScrollLoadEnabled(
				    T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
			}
			// Runs even when the reply fails, so a failed first load leaves the empty-state layout
			// visible.
			if(groupData.isEmpty()){
				null_layout.setVisibility(View.VISIBLE);
			}else{
				null_layout.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, final Object data,
			int position) {
		boolean bound = true;
		// Appends the participant suffix to the total and colours the state label by its text; a
		// state not listed here keeps whatever background the view already had.
		if (view.getId() == R.id.tv_text03) {
			String total = String.valueOf(data);
			TextView tv_text03 = view.findViewById(R.id.tv_text03);

			tv_text03.setText(total + "人已参加");

		} else if (view.getId() == R.id.tv_text04) {
			String state = String.valueOf(data);
			TextView tv_text04 = view.findViewById(R.id.tv_text04);
			tv_text04.setText(state);
			if (state.equals("未参加")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_greenbg);
			} else if (state.equals("未开始")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_red);
			} else if (state.equals("已结束")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_grey);
			}
		} else {
			bound = false;
		}
		return bound;
	}

	/**
	 * Reads the uid from the current User on each call, so the same builder serves the refresh URL
	 * and the base of the load-more URL.
	 */
	private String buildUrl(String uid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/actinfo");
		params.addQueryStringParameter("op", "uactlist");
		params.addQueryStringParameter("info", "newact");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("pt", "android");
		return Request.getUrlWithQueryString("http://mobileapi.gameshop.example/index.php", params);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		// These row-map entries were copied from each EventsInfo in onResponse, and the keys match
		// the extras EventsDetailsActivity reads.
		String actorder = (String) map.get("actorder");
		String actid = (String) map.get("id");
		Intent intent = new Intent();
		intent.putExtra("id", actid);
		intent.putExtra("actorder", actorder);
		intent.setClass(getActivity(), EventsDetailsActivity.class);
		startActivity(intent);
	}

}
