/*
 * Builds a two-tab gift screen: each tab is a GiftListFragment that receives a display label, a
 * gift type ("1" or "2") and a request parameter map in its arguments. The two tabs are paged by a
 * ViewPager whose selected page and a RadioGroup keep each other in step. onCreateView inflates
 * the layout and onViewCreated then calls initViews, which reads mView and so must run after
 * inflation. onActivityResult refreshes one of the two lists, so it depends on initViews having
 * created them.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.NewImActivityAdapter;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GiftFragment extends AsyncFragment {

	private View mView;
	private RelativeLayout ll_search;
	private TextView v_title;
	private RadioGroup menuGroup;
	private ViewPager mPager;
	private GiftListFragment phoneGift; // 手游礼包
	private GiftListFragment webGift; // 页游礼包
	private RoundedImageView iv_avatar; // 头像
	private ArrayList<Map<String, Object>> groupData;
	private Activity mActivity;
	private Context mContext;
	private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
	/**
	 * Set only while onPageSelected is checking a radio button, so a nested onPageSelected raised
	 * during that update skips its own check.
	 */
	private boolean mBroadcasting = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fmt_gift, container, false);
		// Both context fields point at the static MainActivity instance rather than at the host
		// returned by getActivity().
		mContext = MainActivity.mInstance;
		mActivity = MainActivity.mInstance;

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitle("搜礼包");

		iv_avatar = mView.findViewById(R.id.ic_avatar);

		initViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with result 1 refreshes the phone-game list and result 2 refreshes the
		// web-game list; any other pair is ignored.
		if (requestCode == 1 && resultCode == 1) {

			phoneGift.refresh(); // 手游礼包刷新
		} else if (requestCode == 1 && resultCode == 2) {

			webGift.refresh(); // 页游礼包刷新
		}
	}

	/**
	 * 初始化页面视图
	 */
	public void initViews() {

		// 初始化头像
		if (User.isLogin()
				&& !TextUtils.isEmpty(User.getUserInfo().getHpic())) {
			// A picture is loaded only when the user is logged in and the picture path is
			// non-empty; otherwise the default avatar is set as the background.
			ViewHelper.display(iv_avatar, User.getUserInfo().getHpic());
		} else {
			iv_avatar.setBackgroundResource(R.drawable.ic_default_avatar);
		}
		// 个人中心
		iv_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the avatar does not open a screen here; it switches MainActivity to its
				// TAB_EVENTS tab.
				MainActivity.mInstance.setTabSelection(MainActivity.TAB_EVENTS);

			}
		});

		// 搜索
		ll_search = mView.findViewById(R.id.ll_search);
		ll_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
			}
		});
		
		v_title = mView.findViewById(R.id.v_title);
		v_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				// Same target as the search box, but the "from"="Gift" extra lets SearchActivity
				// tell the two launches apart.
				intent.putExtra("from", "Gift");
				startActivity(intent);
			}
		});

		menuGroup = mView.findViewById(R.id.menuGroup);
		mPager = mView.findViewById(R.id.vp_content);

		// --- 手游礼包
		phoneGift = new GiftListFragment();
		Bundle bd = new Bundle();
		bd.putString("null_string", "手游礼包");
		bd.putString("gifttype", "1");

		// platform and gifttype are always sent, while uid and token are added only when logged
		// in. The values are read once here, so a later login is not reflected until initViews
		// runs again.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("platform", "2");
		if (User.isLogin()) {
			map.put("uid", User.getInstance().getUid());
			map.put("token", T.getToken());
		}
		map.put("gifttype", "1");
		bd.putSerializable("params", map);
		phoneGift.setArguments(bd);

		// --- 页游礼包
		webGift = new GiftListFragment();
		Bundle bd1 = new Bundle();
		bd1.putString("null_string", "页游礼包");
		bd1.putString("gifttype", "2");

		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("platform", "2");
		if (User.isLogin()) {
			map1.put("uid", User.getInstance().getUid());
			map1.put("token", T.getToken());
		}
		map1.put("gifttype", "2");
		bd1.putSerializable("params", map1);
		webGift.setArguments(bd1);

		// 添加fragment
		if (fragments != null) {
			// Clearing first keeps the list at exactly two entries if initViews runs again. The
			// add order makes page 0 the phone list and page 1 the web list, matching the indexes
			// used by both listeners below.
			fragments.clear();

			fragments.add(phoneGift);
			fragments.add(webGift);

		}
		// The child fragment manager is used because the pages are fragments nested inside this
		// fragment.
		NewImActivityAdapter adapter = new NewImActivityAdapter(
				getChildFragmentManager(), fragments);
		mPager.setAdapter(adapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (!mBroadcasting) {
					mBroadcasting = true;
					// Page 0 maps to menu01 and page 1 to menu02; any other position leaves the
					// group unchanged.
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
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		menuGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// This also fires when onPageSelected checks a button, and then calls
						// setCurrentItem with the page already shown.
						switch (checkedId) {
						case R.id.menu01:
							mPager.setCurrentItem(0);
							break;
						case R.id.menu02:
							mPager.setCurrentItem(1);
							break;
						}
					}
				});
	}

}
