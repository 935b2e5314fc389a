/*
 * Shows the community events screen: a banner area on top, plus either a two-page pager of
 * not-joined and joined event lists for a logged-in user or a single pull-to-refresh list for a
 * guest. onViewCreated builds the layout through user_login and then posts the banner request.
 * Replies arrive in onResponse, which routes on the tag's what value: 0 for the activity list and
 * 1 for the banner. The list path keeps the merged result in mActivityBean and flattens it into
 * groupData maps that QuickAdapter binds to row views. onPageSelected and onCheckedChanged keep
 * the pager and radio menu in step, and the lifecycle callbacks start and stop banner cycling.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.NewImActivityAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.ActivityBean;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.ImageCycleView;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 社区活动.
 */
public class EventsFragment extends AsyncFragment implements
		ViewPager.OnPageChangeListener,
		RadioGroup.OnCheckedChangeListener,
		QuickAdapter.ViewBinder, AdapterView.OnItemClickListener {

	private Context mContext;
	/**
	 * Merged list result: it is replaced on a full refresh and extended by DataController.loadMore
	 * on scroll loading, and groupData is rebuilt from it after each successful list reply.
	 */
	private ActivityBean mActivityBean;
	/**
	 * Set together with mActivityBean on each full refresh; the no-new-content check runs only
	 * when both are non-null.
	 */
	private ActivityBean firstBean;
	/**
	 * Row maps keyed by icon, aname, shortname, total, id and state; the same list object is
	 * handed to the guest adapter, so it is cleared and refilled rather than replaced.
	 */
	private List<Map<String, Object>> groupData;
	private ListView listview;
	private PullToRefreshListView mPullListView;
	private QuickAdapter adapter;
	/**
	 * Holds the last body parameters posted; requestBanner and performRequest both overwrite it,
	 * and the load-more request is built from whatever it holds.
	 */
	private RequestParams params;
	private LinearLayout ll_loginLayout;
	/**
	 * Pages for the logged-in pager: index 0 is not joined and index 1 is joined. The list is
	 * cleared and refilled on each logged-in user_login.
	 */
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	private RadioGroup menuGroup;
	private ViewPager mPager;
	/**
	 * Set while onPageSelected changes the radio selection, so a nested call during that change
	 * returns at once.
	 */
	private boolean mBroadcasting = false;

	private ImageView iv_img;
	// 广告图片
	private ImageCycleView cycle_iv;

	private BannerBean bannerBean;
	/**
	 * Parallel lists rebuilt from each banner reply: entry i of every list belongs to banner i.
	 */
	private List<String> imgUrls, nameList, targetIds;
	private List<BannerBean.BannerInfo> bannerlist;

	private Activity mActivity;
	private View mView;
	private LinearLayout ll_list;

	public EventsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.act_events, container, false);
		mContext = MainActivity.mInstance;
		mActivity = MainActivity.mInstance;
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("社区活动");
		ll_loginLayout = view.findViewById(R.id.ll_menu);
		ll_list = view.findViewById(R.id.ll_list);
		imgUrls = new ArrayList<String>();
		nameList = new ArrayList<String>();
		targetIds = new ArrayList<String>();
		// user_login looks up iv_img and cycle_iv, which the banner reply writes to, so it runs
		// before requestBanner.
		user_login();
		requestBanner();
	}

	/**
	 * Posts the banner query under tag what 1, handled by case 1 of onResponse; it also overwrites
	 * params.
	 */
	public void requestBanner() {
		params = new RequestParams();
		params.addBodyParameter("platform", "2");
		params.addBodyParameter("pos", "1");
		addRequestPost("http://api.example/app/common/banner_info/", params, Tag.create(1)).request();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When this global flag is set, the layout is rebuilt for the new login state and the flag
		// is cleared, so the rebuild happens once per change.
		if (App.isUserReplace) {
			user_login();
			App.isUserReplace = false;
		}
		// The cycle view is visible only when the banner reply had zero entries or more than one.
		if (cycle_iv.getVisibility() == View.VISIBLE) {
			cycle_iv.startImageCycle();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hide and show do not pass through onPause and onResume, so the cycling is stopped and
		// restarted here as well.
		super.onHiddenChanged(hidden);
		if (cycle_iv != null) {
			if (hidden) {
				if (cycle_iv.getVisibility() == View.VISIBLE) {
					cycle_iv.stopImageCycle();
				}
			} else {
				if (cycle_iv.getVisibility() == View.VISIBLE) {
					cycle_iv.startImageCycle();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (cycle_iv.getVisibility() == View.VISIBLE) {
			cycle_iv.stopImageCycle();
		}
	}

	/**
	 * Switches the layout by login state. Logged in: the menu area is shown and two
	 * EventsListFragment pages are built. Guest: the list is shown, pull-down reloads the banner
	 * and the list, pull-up loads the next page, and a refresh starts after a 500 ms delay.
	 */
	public void user_login() {
		iv_img = find(R.id.iv_img);
		cycle_iv = find(R.id.cycle_iv);
		if (User.isLogin()) {
			ll_loginLayout.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.GONE);
			menuGroup = mView.findViewById(R.id.menuGroup);
			mPager = mView.findViewById(R.id.vp_content);

			// In EventsListFragment, type becomes the is_join body parameter, and null_string is
			// used in its empty-state text.
			EventsListFragment notAttendFragment = new EventsListFragment();
			Bundle bd1 = new Bundle();
			bd1.putString("null_string", "未参加活动");
			bd1.putString("type", "2");
			notAttendFragment.setArguments(bd1);

			EventsListFragment attendFragment = new EventsListFragment();
			Bundle bd = new Bundle();
			bd.putString("null_string", "已参加活动");
			bd.putString("type", "1");
			attendFragment.setArguments(bd);

			if (fragments != null) {
				fragments.clear();
				fragments.add(notAttendFragment);
				fragments.add(attendFragment);
			}

			NewImActivityAdapter adapter = new NewImActivityAdapter(
					getChildFragmentManager(), fragments);
			mPager.setAdapter(adapter);
			mPager.setOnPageChangeListener(this);
			menuGroup.setOnCheckedChangeListener(this);
		} else {
			ll_loginLayout.setVisibility(View.GONE);
			ll_list.setVisibility(View.VISIBLE);
			mPullListView = mView
					.findViewById(R.id.ptr_list);
			mPullListView.setPullRefreshEnabled(true);
			mPullListView.setScrollLoadEnabled(true);
			listview = mPullListView.getRefreshableView();
			listview.setVerticalScrollBarEnabled(false);
			groupData = New.list();
			// Each key in the from array feeds the view id at the same index; for example, state
			// goes to tv_text04, which setViewValue then styles.
			adapter = new QuickAdapter(getActivity(), groupData,
					R.layout.item_list_newevents, new String[] { "icon",
							"aname", "shortname", "total", "state" },
					new int[] { R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
							R.id.tv_text03, R.id.tv_text04 });
			mPullListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							requestBanner();
							// performRequest runs last, so params ends up holding the list
							// parameters that the next load-more request builds from.
							performRequest();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Tag arg1 REQUEST_LOAD_MORE makes onResponse append through
							// DataController.loadMore instead of replacing the list.
							addRequestPost("http://api.example/app/activity/activity_list/",
									DataController.buildLoadMoreUrl(params,
											mActivityBean), Tag.create(
											0, REQUEST_LOAD_MORE), true)
									.request();
						}
					});
			adapter.setViewBinder(this);
			listview.setAdapter(adapter);
			listview.setDivider(null);
			listview.setOnItemClickListener(this);
			mPullListView.doPullRefreshing(true, 500L);
		}
	}

	/**
	 * Opens the detail screen with the id and state taken from the map bound to the tapped row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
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

	/**
	 * Resets both the header and the footer, since either a pull-down or a pull-up may have
	 * started the requests. mPullListView stays null for a logged-in user.
	 */
	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		if (mPullListView != null) {
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
		}
	}

	/**
	 * 请求活动列表
	 */
	private void performRequest() {
		// Full-refresh list request: tag what 0 with no arg1 flag, so the reply replaces the held
		// data.
		params = new RequestParams();
		params.addBodyParameter("platform", "2");
		addRequestPost("http://api.example/app/activity/activity_list/", params, Tag.create(0)).request();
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
					// The next page is folded into mActivityBean, and groupData is then rebuilt
					// from the whole merged list.
					DataController.loadMore(mActivityBean, tmpBean);
				} else {
					if (mActivityBean != null
							&& firstBean != null
							&& mActivityBean.getInfo().get(0).getId()
									.equals(tmpBean.getInfo().get(0).getId())) {
						if (!groupData.isEmpty()) {
							T.toast("暂时没有新内容哦!");
							mPullListView.setScrollLoadEnabled(T.isLoadMore(
									tmpBean.getInfo().size(), tmpBean));
							break;
						}
					}
					// New data: scroll loading is turned back on, and this reply becomes both the
					// current bean and the first bean.
					mPullListView.setScrollLoadEnabled(true);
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
			// Scroll loading stays off when no data is held; otherwise T.isLoadMore decides from
			// the size of the latest page and its bean.
			if (mActivityBean == null || mActivityBean.getInfo().isEmpty()) {
				mPullListView.setScrollLoadEnabled(false);
			} else {
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
						.getInfo().size(), tmpBean));
			}
			break;
		case 1:
			bannerBean = New.parse(data.getContent(), BannerBean.class);
			if (bannerBean.isSuccess()) {
				bannerlist = bannerBean.getInfo();
				// A single banner is shown as a static image; any other count, zero included, goes
				// to the cycling view.
				if (bannerlist.size() == 1) {
					iv_img.setVisibility(View.VISIBLE);
					cycle_iv.setVisibility(View.GONE);
					ViewHelper.display(iv_img, bannerlist.get(0).getBimg());
					iv_img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = DataController
									.getClassByLinkTo(
											getActivity(),
											bannerlist.get(0).getTarget(),
											bannerlist.get(0).getTarget_id(),
											bannerlist.get(0).getBname());
							// getClassByLinkTo may return null, and then the click does nothing.
							if (intent != null) {
								startActivity(intent);
							}
						}
					});
				} else {
					iv_img.setVisibility(View.GONE);
					cycle_iv.setVisibility(View.VISIBLE);
					// Cleared first so that repeated banner replies from pull-down do not add
					// duplicate entries.
					imgUrls.clear();
					nameList.clear();
					targetIds.clear();
					for (BannerBean.BannerInfo info : bannerlist) {
						imgUrls.add(info.getBimg());
						nameList.add(info.getBname());
						targetIds.add(info.getTarget_id());
					}
					cycle_iv.setImageResources(imgUrls, nameList,
							new ImageCycleView.ImageCycleViewListener() {
								@Override
								public void onImageClick(int position,
										View imageView) {
									// The banner entry is chosen by cycle_iv.mImageIndex rather
									// than by the callback's position argument.
									int pos = cycle_iv.mImageIndex;
									Intent intent = DataController
											.getClassByLinkTo(
													getActivity(),
													bannerlist.get(pos)
															.getTarget(),
													bannerlist.get(pos)
															.getTarget_id(),
													bannerlist.get(pos)
															.getBname());
									if (intent != null) {
										startActivity(intent);
									}
								}
							});
				}
			} else {
				// On a failed reply both views are hidden, so the resume, pause and hide callbacks
				// leave cycling alone.
				iv_img.setVisibility(View.GONE);
				cycle_iv.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		// Only the status label is handled here: true is returned for it and false for every other
		// view.
		if (view.getId() == R.id.tv_text04) {
			String state = String.valueOf(data);
			TextView tv_text04 = view.findViewById(R.id.tv_text04);
			tv_text04.setText(state);
			// Status text that matches none of these four values is still shown, but no background
			// is set.
			if (state.equals("进行中")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_greenbg);
			} else if (state.equals("即将开始")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_red);
			} else if (state.equals("已结束")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_grey);
			} else if (state.equals("已开奖")) {
				tv_text04.setBackgroundResource(R.drawable.shape_btn_yellowbg);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// 页面切换时同步顶部菜单的选中状态
	@Override
	public void onPageSelected(int position) {

		if (mBroadcasting == false) {
			mBroadcasting = true;
		} else {
			return;
		}
		switch (position) {
		case 0:
			menuGroup.check(R.id.menu01);

			break;
		case 1:
			menuGroup.check(R.id.menu02);

			break;
		}
		mBroadcasting = false;

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A radio choice moves the pager, which then calls onPageSelected to check the matching
		// button.
		switch (checkedId) {
		case R.id.menu01:
			mPager.setCurrentItem(0);
			break;
		case R.id.menu02:
			mPager.setCurrentItem(1);
			break;
		}
	}
}
