/*
 * Shows a single-tab screen whose list fragment loads a list of activity entries from a remote
 * endpoint and opens EventsDetailsActivity with the entry's id and actorder when a row is tapped.
 * Pulling down reloads the first page, and pulling up requests the next page built from the
 * current mBean. Every successful response is merged into mBean, and the rows in mData are rebuilt
 * from all of mBean's entries. Both request kinds arrive in onResponse and are told apart by the
 * tag's arg1.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.EventBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class MyEventsActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("我的活动");
		// There is only one tab, so the tab strip is hidden.
		hideTabs();
		setLeft(R.drawable.slt_ic_back);
		addTab("我的活动", new MyEventsFragment());
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	
	
	public static class MyEventsFragment extends PullListFragment implements AdapterView.OnItemClickListener {
		
		private List<Map<String, Object>> mData;
		private EventBean mBean;
		private LinearLayout null_layout;
		private TextView null_text;
		private QuickAdapter mAdapter;
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有您的活动数据！");
			
			mData = New.list();
			// mData is the adapter's own backing list, so responses must clear and refill this
			// same instance and then call notifyDataSetChanged, not replace it.
			mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_my_events, new String[]{"icon","name","text01","text02"}, new int[]{R.id.iv_icon,R.id.tv_name,R.id.tv_text01,R.id.tv_text02});
			setAdapter(mAdapter);
			setOnItemClickListener(this);
			setMode(5);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// arg1 REQUEST_LOAD_MORE marks a load-more request
					addRequest(DataController.buildLoadMoreUrl("http://mobileapi.example/index.php?tp=andv4/actinfo&op=myact&pt=android", mBean, true), Tag.create(0, REQUEST_LOAD_MORE)).request();
				}
			});
			getPullToRefreshList().doPullRefreshing(true, 500);
		}
		
		private void performRequest() {
			addRequest(DataController.buildUrl("http://mobileapi.example/index.php?tp=andv4/actinfo&op=myact&pt=android", true), Tag.create(0)).request();
		}
		
		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			// Full reloads and load-more requests both use what 0, so both are handled by this one
			// case.
			switch (tag.what) {
			case 0:
				EventBean tmpBean = New.parse(data.getContent(), EventBean.class);
				// When the response is not a success, mData keeps its old rows, but the
				// empty-layout check and the scroll-load setting below still run.
				if(tmpBean.isSuccess()) {
					SharedPreferencesHelper.remove("events_sum");
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						// Page two and later are merged into mBean; the list is then rebuilt from
						// the whole merged bean, so it shows all pages loaded so far.
						DataController.loadMore(mBean, tmpBean);
					} else {
						mBean = tmpBean;
					}
					mData.clear();
					for(EventBean.ImActivityInfo info : mBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("icon", info.getApic());
						map.put("name", info.getAname());
						map.put("text01", info.getShortname());
						map.put("text02", info.getTotal() + "人已参加");
						// id and actorder are not bound to any view, but they ride along in the
						// row map for onItemClick.
						map.put("id", info.getId());
						map.put("actorder", info.getActorder());
						mData.add(map);
					}
					mAdapter.notifyDataSetChanged();
				}
				
				if(mData.isEmpty()) {
					//显示空布局
					null_layout.setVisibility(View.VISIBLE);
				} else {
					null_layout.setVisibility(View.GONE);
				}
				// Scroll loading is decided from the size of the latest page only (tmpBean), not
				// from the accumulated list.
				getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
			// String.valueOf turns a missing key into the text "null" instead of throwing.
			String mId = String.valueOf(map.get("id"));
			String actorder = String.valueOf(map.get("actorder"));
			Intent intent = new Intent(getActivity(), EventsDetailsActivity.class);
			intent.putExtra("id", mId);
			intent.putExtra("actorder", actorder);
			startActivity(intent);
		}
		
	}

}
