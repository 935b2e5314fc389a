/*
 * Shows the signed-in user's gift bags in three tabs: claimed, reserved and exchanged. Each tab is
 * a pull-to-refresh list fragment with its own endpoint, and all three follow the same cycle.
 * onViewCreated builds an empty groupData list and adapter, registers the refresh listener and
 * starts a refresh. Pull-down or a user change sends a first-page request tagged what 0, while
 * pull-up sends a load-more request that also carries REQUEST_LOAD_MORE. onResponse then replaces
 * or extends giftBagBean, rebuilds groupData from it and toggles the empty-state layout.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class MyGiftBagActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("我的礼包");
		setLeft(R.drawable.slt_ic_back);
		// Tabs are added in this order, so claimed comes first, then reserved, then exchanged.
		addTab("已领取", new ClaimedGiftBagFragment());
		addTab("已预约", new ReservedGiftBagFragment());
		addTab("已兑换", new ExchangedGiftBagFragment());
		// 移除相关数据
		SharedPreferencesHelper.remove("giftbag_sum");
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		// The left toolbar button behaves like the system back key.
		onBackPressed();
	}

	/**
	 * Lists exchanged gift bags with remaining count, expiry and cost, and binds its own rows to
	 * hide the claim button and label the expiry.
	 */
	public static class ExchangedGiftBagFragment extends PullListFragment implements QuickAdapter.ViewBinder {

		private List<Map<String, Object>> groupData;
		private QuickAdapter adapter;
		/**
		 * Merged result of every page loaded since the last first-page response; it is null until
		 * the first successful response and is passed to buildLoadMoreUrl to form the next page
		 * request.
		 */
		private GiftBagBean giftBagBean;
		private LinearLayout null_layout;
		private TextView null_text;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有已兑换礼包数据！");
			setMode(5);
			groupData = New.list();
			// Keys and view ids pair up by index: icon to the image, name, remain to the residue
			// count, etime to the time text, the empty key to the claim button and consume to the
			// score text.
			adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_list_giftbag, 
					new String[] { "icon", "name", "remain", "etime", "","consume" }, 
					new int[] { R.id.ic_img, R.id.tv_name, R.id.tv_residue2, R.id.tv_time, R.id.v_get, R.id.tv_score2 });
			setAdapter(adapter);
			adapter.setViewBinder(this);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Arg1 REQUEST_LOAD_MORE marks the response as a load-more page, so onResponse appends to
					// giftBagBean instead of replacing it.
					addRequest(DataController.buildLoadMoreUrl("http://api.gamemarket.example/index.php?tp=andv4/exchange&op=exchanged&uid=" + User.getInstance().getUid(), giftBagBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE));
					request();
				}
			});
			// Starts a refresh after a 500 ms delay, so the first page loads as the tab's view
			// appears.
			getPullToRefreshList().doPullRefreshing(true, 500L);
		}

		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			// A login or account switch changes the uid in the URL, so the first page is fetched
			// again and replaces giftBagBean.
			performRequest();
		}

		private void performRequest() {
			// Unlike the pull-up request, this one carries no REQUEST_LOAD_MORE argument, so
			// onResponse treats it as a first page and replaces giftBagBean.
			addRequest("http://api.gamemarket.example/index.php?tp=andv4/exchange&op=exchanged&uid=" + User.getInstance().getUid(), Tag.create(0)).request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				final GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				// On a failed response nothing changes: giftBagBean, groupData and the scroll-load
				// setting keep their values, and only the empty-state check below runs.
				if (tmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(giftBagBean, tmpBean);
					} else {
						giftBagBean = tmpBean;
					}
					// groupData is rebuilt from the whole merged giftBagBean rather than by
					// appending tmpBean's items, so it mirrors giftBagBean in order; after two
					// pages of 10 it holds 20 maps, and index i matches getInfo().get(i).
					groupData.clear();
					for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("name", info.getName());
						map.put("icon", info.getIcon());
						map.put("remain", info.getRemain());
						map.put("etime", info.getEtime());
						map.put("consume", info.getConsume());
						groupData.add(map);
					}
					adapter.notifyDataSetChanged();
					// Whether more pages can be scrolled in is decided from the latest page alone,
					// its size and bean, not from the merged total.
					getPullToRefreshList().setScrollLoadEnabled(
							T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				// Runs after both success and failure, so a failed first load leaves the
				// empty-state message showing, while a failed later page keeps the rows already
				// shown.
				if(groupData.isEmpty()){
	            	null_layout.setVisibility(View.VISIBLE);
	            }else{
	            	null_layout.setVisibility(View.GONE);
	            }
				break;
			}
		}

		@Override
		public boolean setViewValue(View parent, View view, Object data, int position) {
			// The claim button, bound to the empty key, is hidden in every row of this tab.
			if (view.getId() == R.id.v_get){
				// findViewById on a view that has this id returns the view itself, so v_get is the
				// same view.
				TextView v_get=view.findViewById(R.id.v_get);
				v_get.setVisibility(View.GONE);
				return true;
			}else if (view.getId() == R.id.tv_time) {
				String etime = data.toString() ;
		    	TextView tv_time=view.findViewById(R.id.tv_time);
		    	// Prefixes the raw etime text with the validity-date label; returning true marks
		    	// the view as handled here.
		    	tv_time.setText("有效日期："+etime);
		    	return true;
			}
			// Every other view in the row is left to the adapter.
			return false;
		}
	}
	
	/**
	 * Same load cycle as the exchanged tab, but for reserved gift bags; it shows reservation count
	 * and gift id and sets no view binder.
	 */
	public static class ReservedGiftBagFragment extends PullListFragment {

		private List<Map<String, Object>> groupData;
		private QuickAdapter adapter;
		private GiftBagBean giftBagBean;
		private LinearLayout null_layout;
		private TextView null_text;
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有已预约礼包数据！");
			setMode(5);
			groupData = New.list();
			adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_list_already_giftbag, new String[] { "name", "icon", "attenCount", "giftid", "","consume" }, new int[] { R.id.tv_name, R.id.ic_img, R.id.tv_residue2, R.id.v_get, R.id.tv_score2 });
			setAdapter(adapter);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					addRequest(DataController.buildLoadMoreUrl("http://api.gamemarket.example/index.php?tp=andv4/gift3&op=attened&uid=" + User.getInstance().getUid(), giftBagBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE));
					request();
				}
			});
			getPullToRefreshList().doPullRefreshing(true, 500L);
		}
 
		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			performRequest();
		}

		private void performRequest() {
			// Sends the login state with the first-page request, tagged what 0 so onResponse
			// treats it as a replacement page.
			addRequest("http://api.gamemarket.example/index.php?tp=andv4/gift3&op=attened&uid=" + User.getInstance().getUid(), Tag.create(0), User.getInstance().isLogin()).request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				final GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				if (tmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(giftBagBean, tmpBean);
					} else {
						giftBagBean = tmpBean;
					}
					// Rebuilt in giftBagBean order, with attenCount and giftid in place of the
					// expiry and cost used by the other tabs.
					groupData.clear();
					for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("name", info.getName());
						map.put("icon", info.getIcon());
						map.put("attenCount", info.getAttenCount());
						map.put("giftid", info.getGiftid());
						groupData.add(map);
					}
					adapter.notifyDataSetChanged();
					getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				if(groupData.isEmpty()){
	            	null_layout.setVisibility(View.VISIBLE);
	            }else{
	            	null_layout.setVisibility(View.GONE);
	            }
				break;
			}
		}
	}
    
	/**
	 * Lists claimed gift bags with their code and expiry, and makes each row's copy view put that
	 * row's code on the clipboard.
	 */
	public static class ClaimedGiftBagFragment extends PullListFragment implements QuickAdapter.ViewBinder {

		private List<Map<String, Object>> groupData;
		private QuickAdapter adapter;
		private GiftBagBean giftBagBean;
		private LinearLayout null_layout;
		private TextView null_text;

		private MyGiftBagActivity mActivity;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast requires this fragment to be hosted by MyGiftBagActivity; any other host
			// throws ClassCastException here.
			this.mActivity = (MyGiftBagActivity) activity;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有已领取礼包数据！");
			setMode(5);
			groupData = New.list();
			// The number key fills the code text; tv_text04 is paired with the copy key and is
			// handled in setViewValue.
			adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_mygiftbag_already, 
					                       new String[] { "icon", "name", "etime", "number", "copy" }, 
					                       new int[]    { R.id.ic_img, R.id.tv_name, R.id.tv_time, R.id.tv_cdkey,R.id.tv_text04 });
			adapter.setViewBinder(this);
			setAdapter(adapter);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					addRequest(DataController.buildLoadMoreUrl("http://api.gamemarket.example/index.php?tp=andv4/gift3&op=myvir_gift&uid=" + User.getInstance().getUid(), giftBagBean, User.getInstance().isLogin()), Tag.create(0, REQUEST_LOAD_MORE));
					request();
				}
			});
			getPullToRefreshList().doPullRefreshing(true, 500L);	
		}
		
		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			performRequest();
		}

		private void performRequest() {
			addRequest("http://api.gamemarket.example/index.php?tp=andv4/gift3&op=myvir_gift&uid=" + User.getInstance().getUid(), Tag.create(0), User.getInstance().isLogin());
			request();
		}
		
		
		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				final GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				if (tmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(giftBagBean, tmpBean);
					} else {
						giftBagBean = tmpBean;
					}
					// Row order must match giftBagBean.getInfo(), because the copy click reads the
					// code back from giftBagBean by row position.
					groupData.clear();
					for (GiftBagBean.GiftBagInfo info : giftBagBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("name", info.getName());
						map.put("icon", info.getIcon());
						map.put("etime", info.getEtime());
						map.put("number", info.getNumber());
						map.put("consume", info.getConsume());
						groupData.add(map);
					}
					adapter.notifyDataSetChanged();
					getPullToRefreshList().setScrollLoadEnabled(
							T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				if(groupData.isEmpty()){
	            	null_layout.setVisibility(View.VISIBLE);
	            }else{
	            	null_layout.setVisibility(View.GONE);
	            }
				break;
			}
		}
		
		
		@Override
		public boolean setViewValue(View parent, View view, Object data, final int position) {
			if (view.getId() == R.id.tv_time) {
		    	String etime = data.toString();
		    	TextView tv_time=view.findViewById(R.id.tv_time);
		    	tv_time.setText("有效日期："+etime);
		    	return true;
		    }else if (view.getId() == R.id.tv_text04){
		    	// A new listener is set on every bind, so a recycled row view always copies the
		    	// code of the position it currently shows.
		    	view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads from giftBagBean at click time; because groupData is rebuilt from
						// the same list in the same order, position picks the gift shown in this
						// row.
						GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
						String number = info.getNumber();
						// A gift with no code copies nothing.
						if (number != null) {
							T.copyToClipboard(number);
						}
					}
				});
		    	return true;
		    }
			return false;
		}
	}
	
}
