/*
 * Hosts two tabbed lists of gift packs: all gifts and activation codes. Each list loads from the
 * virlist endpoint, with gifttype "1" for all gifts and "2" for codes. Each GiftBagInfo is turned
 * into a row map for QuickAdapter, and each row's button is drawn from its btn_status. Every
 * request carries a Tag whose what field routes the reply in onResponse: 0 is the list, 1 is a
 * reservation and 2 is a claim. giftBagBean is what binding and clicks read; groupData only
 * mirrors it for the adapter, and btn_postion carries the claimed row from the click to the claim
 * reply.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.model.GiftBagBean.GiftBagInfo;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class GiftBagActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("礼包中心");// 设置标题
		setLeft(R.drawable.slt_ic_back);// 设置左侧按钮的图片
		setRight(R.drawable.slt_ic_giftbag);// 设置右侧按钮的图片
		addTab("全部礼包", new AllGiftBagFragment());// 创建第一个Tab
		addTab("激活码", new CdkeyFragment());// 创建第二个Tab
	}

	/**
	 * Login is checked at click time: a logged-in user opens their own gift list, anyone else gets
	 * a toast and the login screen.
	 */
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		if (User.getInstance().isLogin()) {
			startActivity(new Intent(this, MyGiftBagActivity.class));
		} else {
			T.toast("你还没有登录哦");
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	/**
	 * Builds the list query; gifttype picks the list ("1" from AllGiftBagFragment, "2" from
	 * CdkeyFragment), and uid is whatever User currently holds, logged in or not.
	 */
	private static String buildUrl(String uid, String gifttype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "virlist");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("gifttype", gifttype);
		return Request.getUrlWithQueryString("http://api.gamemarket.example/index.php", params);
	}

	/**
	 * Builds the reservation request; both fragments always pass type "2" and the row's gift id.
	 */
	private static String buildAttentionUrl(String uid, String giftid, String type) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/attention");
		params.addQueryStringParameter("op", "attention");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("type", type);
		return Request.getUrlWithQueryString("http://api.gamemarket.example/index.php", params);
	}

	/**
	 * Builds the claim request; callers pass T.addKey(uid) as code, the gifttype argument is sent
	 * under the name gtype, and unlike the other two builders it targets the https endpoint.
	 */
	private static String buildGetGiftUrl(String giftid, String uid, String code, String gifttype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "getgift");
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("gtype", gifttype);
		return Request.getUrlWithQueryString("https://api.gamemarket.example/index.php", params);
	}

	/**
	 * CDKEY
	 * 
	 */
	public static class CdkeyFragment extends PullListFragment implements android.widget.AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

		/**
		 * Reads groupData, so notifyDataSetChanged is needed after every change to that list.
		 */
		private QuickAdapter adapter;
		/**
		 * Row maps, rebuilt in full from giftBagBean after each successful list reply.
		 */
		private List<Map<String, Object>> groupData;
		/**
		 * All loaded pages; row i of groupData always comes from getInfo().get(i), and
		 * setViewValue and the click handlers index into this bean by row position.
		 */
		private GiftBagBean giftBagBean;
		/**
		 * The dialog currently open; each claim dialog and each result dialog replaces it, and the
		 * dismiss listeners close whatever it holds when clicked.
		 */
		private DialogHelper dh;
		/**
		 * Row of the most recently confirmed claim, read when the tag-2 reply arrives to mark that
		 * row as claimed.
		 */
		private int btn_postion;
		/**
		 * Code from the last claim reply, kept in a field so the copy button's listener can reach
		 * it.
		 */
		private String CdKey;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			setMode(2);
			groupData = New.list();
			// The v_get button has no data key of its own; its label and click handling come from
			// setViewValue and the row's status.
			adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_list_giftbag, new String[] { "icon", "name", "remain", "etime", "" }, new int[] { R.id.ic_img, R.id.tv_name,
					R.id.tv_residue2, R.id.tv_time, R.id.v_get });
			adapter.setViewBinder(this);
			getListView().setFastScrollEnabled(true);
			setAdapter(adapter);
			setOnItemClickListener(this);
			// Pull-down reloads from the first page; pull-up asks DataController for the next-page
			// URL based on the current giftBagBean and tags it REQUEST_LOAD_MORE so the reply is
			// merged rather than replacing the list.
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					addRequest(DataController.buildLoadMoreUrl(GiftBagActivity.buildUrl(User.getInstance().getUid(), "2"), giftBagBean, User.getInstance().isLogin()),
							Tag.create(0, REQUEST_LOAD_MORE)).request();
				}
			});
			// Starts the first load once the listener is set; this tab passes 5 where the other
			// passes 500.
			getPullToRefreshList().doPullRefreshing(true, 5);
		}

		/**
		 * The list depends on uid and login state, so a user change reloads it from the start.
		 */
		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			performRequest();
		}

		/**
		 * Tag.create(0) leaves arg1 unset, so the reply takes the replace branch in onResponse.
		 */
		private void performRequest() {
			addRequest(GiftBagActivity.buildUrl(User.getInstance().getUid(), "2"), Tag.create(0), User.getInstance().isLogin());
			request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				if (tmpBean.isSuccess()) {
					// A load-more page goes to DataController.loadMore with the kept bean; a fresh
					// load simply becomes the kept bean.
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(giftBagBean, tmpBean);
					} else {
						giftBagBean = tmpBean;
					}
					// Clearing and refilling from giftBagBean keeps groupData positions aligned
					// with the bean's info list.
					groupData.clear();
					for (GiftBagInfo info : giftBagBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("name", info.getName());
						map.put("icon", info.getIcon());
						map.put("remain", String.valueOf(info.getRemain()));
						map.put("etime", info.getEtime());
						map.put("id", info.getId());
						map.put("btn_type", info.getBtn_status());
						map.put("cdkey", info.getNumber());
						groupData.add(map);
					}
					adapter.notifyDataSetChanged();
					// Whether scroll-loading stays on is judged from the size of the page just
					// received, not from the whole list.
					getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				break;
			// tag.arg1 holds the row position set when the reserve button was clicked; status 7
			// makes that row redraw with the reserved label. Any failure, including an unparsed
			// reply, shows the already-reserved toast.
			case 1:
				GetGiftBean getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
				if (getGiftBean != null && getGiftBean.isSuccess()) {
					T.toast("预约成功");
					giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
					adapter.notifyDataSetChanged();
				} else {
					T.toast("你已经预约该礼包");
				}
				break;
			// On success the claimed row becomes status 6, which disables its button, and a dialog
			// shows the code with a copy action that puts it on the clipboard and closes.
			case 2:
				GetGiftBean giftBag = New.parse(data.getContent(), GetGiftBean.class);
				if (giftBag != null && giftBag.isSuccess()) {
					CdKey = giftBag.getInfo().getNumber();
					giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
					adapter.notifyDataSetChanged();
					dh = new DialogHelper(getActivity());
					dh.setView(R.layout.item_dialog_copykey);
					dh.setCancel(true);
					dh.setViewValue(R.id.tv_cdkey, CdKey);
					dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(CdKey);
							dh.dismiss();
						}

					});
					dh.show();
				}
				break;
			}
		}

		/**
		 * Applies label, color state list, background and enabled flag in one call so every status
		 * branch styles the button the same way.
		 */
		private void setState(TextView v, String text, int txtColor, int bg, boolean enable) {
			v.setText(text);
			v.setTextColor(getResources().getColorStateList(txtColor));
			v.setBackgroundResource(bg);
			v.setEnabled(enable);
		}

		/**
		 * Called by QuickAdapter per mapped view. Row state is read from giftBagBean by position
		 * rather than from the data map, except for the date text and the reminder text. Returning
		 * true marks the view as handled here.
		 */
		@Override
		public boolean setViewValue(View parent, View view, Object data, int position) {
			if (position == giftBagBean.getInfo().size()) {
				L.e("数组越界");
			}
			GiftBagInfo info = giftBagBean.getInfo().get(position);
			// The date view gets its value from the row's etime entry with a validity prefix.
			if (view.getId() == R.id.tv_time) {
				String etime = data.toString();
				TextView tv_time = view.findViewById(R.id.tv_time);
				tv_time.setText("有效日期：" + etime);
				return true;
			}
			if (view.getId() == R.id.ic_img) {
				ImageView img = (ImageView) view;
				ViewHelper.display(img, info.getIcon(), R.drawable.img_default_06);
			}
			// Statuses 2, 3 and 7 show the reminder block with the bound text; statuses 1, 4 and 6
			// show the claim block with remaining count and date. Any other status leaves both
			// blocks as the reused row view last had them.
			if (view.getId() == R.id.ll_center) {
				int type = info.getBtn_status();
				switch (type) {

				case 3:
				case 2:
				case 7:
					String remind = data.toString();
					view.findViewById(R.id.llyt_already).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_get).setVisibility(View.GONE);
					TextView tv_already = view.findViewById(R.id.tv_already);
					tv_already.setText(remind);
					break;

				case 1:
				case 4:
				case 6:
					view.findViewById(R.id.llyt_already).setVisibility(View.GONE);
					view.findViewById(R.id.ll_get).setVisibility(View.VISIBLE);
					TextView tv_residue2 = view.findViewById(R.id.tv_residue2);
					TextView tv_time = view.findViewById(R.id.tv_time);
					tv_residue2.setText(String.valueOf(info.getRemain()));
					tv_time.setText("有效日期：" + info.getEtime());
					break;

				}
				return true;
			}
			// Button label by status: 1 claim, 2 and 3 reserve, 4 shake, 6 claimed and disabled, 7
			// reserved but still enabled. Any other status keeps the previous label.
			if (view.getId() == R.id.v_get) {
				TextView tv_get = (TextView) view;
				int btn_status = info.getBtn_status();
				switch (btn_status) {
				case 1:
					setState(tv_get, "立即领取", R.color.slt_yellow_white, R.drawable.slt_rect_stroke_yellow, true);
					break;
				case 2:
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 3:
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 4:
					setState(tv_get, "摇一摇", R.color.slt_gree_white, R.drawable.slt_rect_stroke_green, true);
					break;
				case 6:
					setState(tv_get, "已领取", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, false);
					break;
				case 7:
					setState(tv_get, "已预约", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, true);
					break;
				}
				// A fresh listener is set on every bind and captures this row's position. It
				// rereads the info from giftBagBean at click time, so status changes made in
				// onResponse take effect without rebinding.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (User.getInstance().isLogin()) {
							GiftBagInfo info = giftBagBean.getInfo().get(position);
							Intent intent = new Intent();
							int type = info.getBtn_status();
							switch (type) {
							// Opens a confirm dialog with the gift name and coin cost. Confirming
							// checks score minus cost: score 120 with cost "100" leaves 20 and
							// sends the claim, while score 80 leaves -20 and only shows a toast.
							// The cost goes through Integer.parseInt, so a non-numeric value
							// throws NumberFormatException.
							case 1:// 领取
								if (User.getInstance().isLogin()) {
									dh = new DialogHelper(getActivity());
									dh.setView(R.layout.item_dialog_getcdkey);
									dh.setCancel(true);
									dh.setViewValue(R.id.tv_gamename, info.getName()); // 设置游戏名称
									dh.setViewValue(R.id.tv_gold, "需要金币：" + info.getConsume()); // 设置金币需求值
									dh.setViewValue(R.id.linear1, new View.OnClickListener() { // 开始领取激活码
												@Override
												public void onClick(View v) {
													if (User.getInstance().getScore() - Integer.parseInt(info.getConsume()) >= 0) {
														String uid = User.getInstance().getUid();
														addRequest(GiftBagActivity.buildGetGiftUrl(info.getId(), uid, T.addKey(uid), "1"), Tag.create(2)).request();
														// Remembered so the tag-2 reply knows which row to
														// mark as claimed.
														btn_postion = position;
														dh.dismiss();
													} else {
														T.toast("金币不足");
													}
												}

											});
									dh.setViewValue(R.id.linear, new View.OnClickListener() { // 取消领取激活码

												@Override
												public void onClick(View v) {
													dh.dismiss();
												}
											});
									dh.show();
								} else {
									T.toast("您还没有登录");
									startActivity(new Intent(getActivity(), LoginActivity.class));
								}
								break;
							// Statuses 2 and 3 both set a push tag with the gift name and send the
							// reservation. The row position goes in arg1 so the reply can update
							// that row.
							case 2:
								T.Set_JpushTag(getActivity(), info.getName());
								addRequest(GiftBagActivity.buildAttentionUrl(User.getInstance().getUid(), info.getId(), "2"), Tag.create(1, position)).request();
								break;
							case 3:
								T.Set_JpushTag(getActivity(), info.getName());
								addRequest(GiftBagActivity.buildAttentionUrl(User.getInstance().getUid(), info.getId(), "2"), Tag.create(1, position)).request();
								break;
							// Shake gifts open ShakeActivity with the gift id and name; statuses 6
							// and 7 do nothing on click.
							case 4:
								intent.putExtra("giftid", info.getId());
								intent.putExtra("giftname", info.getName());
								intent.setClass(getActivity(), ShakeActivity.class);
								startActivity(intent);
								break;
							}
						} else {
							T.toast("你还没有登录哦！");
						}
					}
				});
				return true;
			}

			return false;
		}

		/**
		 * Reads the clicked row's map from the adapter and passes id, status, name and code to the
		 * detail screen. The btn_type entry must hold an Integer for the int cast to unbox.
		 */
		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
			String mId = (String) map.get("id");
			int type = (int) map.get("btn_type");
			String cdnumber = (String) map.get("cdkey");
			String giftnameString = (String) map.get("name");
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("id", mId);
			intent.putExtra("giftname", giftnameString);
			intent.putExtra("cdkey", cdnumber);
			intent.setClass(getActivity(), GiftBagDetailActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * 全部礼包
	 * 
	 */
	public static class AllGiftBagFragment extends PullListFragment implements android.widget.AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

		private QuickAdapter adapter;
		private List<Map<String, Object>> groupData;

		/**
		 * First page of the last full refresh; the next full refresh compares its first item
		 * against this one.
		 */
		private GiftBagBean firstBagBean;

		/**
		 * All loaded pages; row i of groupData always comes from getInfo().get(i), and binding and
		 * clicks index into this bean by row position.
		 */
		private GiftBagBean giftBagBean;

		private DialogHelper dh;
		/**
		 * Row of the most recently confirmed claim, used when the tag-2 reply arrives.
		 */
		private int btn_postion;
		private String CdKey;

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			setMode(2);
			groupData = New.list();
			// Unlike the code tab, ll_center is mapped here, so the status block is drawn through
			// setViewValue.
			adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_list_giftbag, new String[] { "icon", "name", "remain", "etime", "get", "btn_type", "remind" }, new int[] {
					R.id.ic_img, R.id.tv_name, R.id.tv_residue2, R.id.tv_time, R.id.v_get, R.id.ll_center });
			adapter.setViewBinder(this);
			getListView().setFastScrollEnabled(true);
			setAdapter(adapter);
			setOnItemClickListener(this);
			getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					performRequest();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					addRequest(DataController.buildLoadMoreUrl(GiftBagActivity.buildUrl(User.getInstance().getUid(), "1"), giftBagBean, User.getInstance().isLogin()),
							Tag.create(0, REQUEST_LOAD_MORE)).request();
				}
			});
			// Starts the first load once the listener is in place.
			getPullToRefreshList().doPullRefreshing(true, 500);
		}

		@Override
		public void onUserChanged(User user) {
			super.onUserChanged(user);
			performRequest();
		}

		/**
		 * Tag.create(0) without arg1 makes the reply replace the list instead of appending to it.
		 */
		private void performRequest() {
			addRequest(GiftBagActivity.buildUrl(User.getInstance().getUid(), "1"), Tag.create(0), User.getInstance().isLogin()).request();
		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				GiftBagBean tmpBean = New.parse(data.getContent(), GiftBagBean.class);
				if (tmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(giftBagBean, tmpBean);
					} else {
						// Turned on before the rest of the reply is handled; the check after the
						// row rebuild sets the final value from the page size.
						getPullToRefreshList().setScrollLoadEnabled(true);
						// Only runs when a previous full refresh exists. If the first gift id is
						// unchanged, for example "88" before and "88" now, a no-new-content toast
						// is shown, but the list is still replaced.
						if (giftBagBean != null && firstBagBean != null) {
							if (firstBagBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId())) {
								T.toast("暂时没有新内容哦!");
							}
						}
						giftBagBean = tmpBean;
						// Both fields point to the same freshly parsed bean after a full refresh.
						firstBagBean = tmpBean;
					}
					groupData.clear();
					for (GiftBagInfo info : giftBagBean.getInfo()) {
						Map<String, Object> map = New.map();
						map.put("name", info.getName());
						map.put("icon", info.getIcon());
						map.put("remain", String.valueOf(info.getRemain()));
						map.put("etime", info.getEtime());
						map.put("id", info.getId());
						map.put("btn_type", info.getBtn_status());
						map.put("cdkey", info.getNumber());
						// This tab also keeps the reminder text, which the status block shows for
						// statuses 2, 3 and 7.
						map.put("remind", info.getRemind());
						groupData.add(map);
					}
					adapter.notifyDataSetChanged();
					getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
				}
				break;
			// On a successful reservation the row becomes status 7 and the giftbag_sum counter
			// goes up. If the myMarket_dot preference is set, the dot on the assistant tab is
			// shown and the flag is cleared, so the dot is raised once per setting of that flag.
			case 1:
				GetGiftBean getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
				if (getGiftBean != null && getGiftBean.isSuccess()) {
					T.toast("预约成功");
					giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
					adapter.notifyDataSetChanged();
					T.increaseCount("giftbag_sum");
					boolean isshow = SharedPreferencesHelper.getBoolean("myMarket_dot", false);
					if (isshow) {
						MainActivity.setShowDot(MainActivity.TAB_ASSISTANT, true);
						SharedPreferencesHelper.putBoolean("myMarket_dot", false);
					}
				} else {
					T.toast("你已经预约该礼包");
				}
				break;
			// On a successful claim the same counter and dot steps run, then the row becomes
			// status 6 and the code dialog opens with a copy action.
			case 2:
				GetGiftBean giftBag = New.parse(data.getContent(), GetGiftBean.class);
				if (giftBag != null && giftBag.isSuccess()) {
					T.increaseCount("giftbag_sum");
					boolean isshow = SharedPreferencesHelper.getBoolean("myMarket_dot", false);
					if (isshow) {
						MainActivity.setShowDot(MainActivity.TAB_ASSISTANT, true);
						SharedPreferencesHelper.putBoolean("myMarket_dot", false);
					}
					giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
					adapter.notifyDataSetChanged();
					CdKey = giftBag.getInfo().getNumber();
					dh = new DialogHelper(getActivity());
					dh.setView(R.layout.item_dialog_copykey);
					dh.setCancel(true);
					dh.setViewValue(R.id.tv_cdkey, CdKey);
					dh.setViewValue(R.id.ll_copy, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							T.copyToClipboard(CdKey);
							dh.dismiss();
						}

					});
					dh.show();
				}
				break;
			}
		}

		private void setState(TextView v, String text, int txtColor, int bg, boolean enable) {
			v.setText(text);
			v.setTextColor(getResources().getColorStateList(txtColor));
			v.setBackgroundResource(bg);
			v.setEnabled(enable);
		}

		@Override
		public boolean setViewValue(View parent, View view, Object data, int position) {
			// Row state comes from giftBagBean by position; the bound data value is used only for
			// the date text.
			if (position == giftBagBean.getInfo().size()) {
				L.e("数组越界");
			}
			GiftBagInfo info = giftBagBean.getInfo().get(position);

			if (view.getId() == R.id.tv_time) {
				String etime = data.toString();
				TextView tv_time = view.findViewById(R.id.tv_time);
				tv_time.setText("有效日期：" + etime);
				return true;
			}

			// Statuses 2, 3 and 7 show the reminder block, and 1, 4 and 6 show remaining count and
			// date. Other statuses leave the reused view unchanged.
			if (view.getId() == R.id.ll_center) {
				int type = info.getBtn_status();

				switch (type) {
				case 3:
				case 2:
				case 7:
					view.findViewById(R.id.llyt_already).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_get).setVisibility(View.GONE);
					TextView tv_already = view.findViewById(R.id.tv_already);
					// The string concatenation turns the reminder into text; a null reminder
					// appears as "null".
					tv_already.setText("" + info.getRemind());
					break;

				case 1:
				case 4:
				case 6:
					view.findViewById(R.id.llyt_already).setVisibility(View.GONE);
					view.findViewById(R.id.ll_get).setVisibility(View.VISIBLE);
					TextView tv_residue2 = view.findViewById(R.id.tv_residue2);
					TextView tv_time = view.findViewById(R.id.tv_time);
					tv_residue2.setText(String.valueOf(info.getRemain()));
					tv_time.setText("有效日期：" + info.getEtime());
					break;

				}
				return true;
			}
			// Same label mapping as the code tab: status 6 is the only disabled state, and status
			// 7 stays clickable.
			if (view.getId() == R.id.v_get) {
				TextView tv_get = (TextView) view;
				int btn_status = info.getBtn_status();
				switch (btn_status) {
				case 1:
					setState(tv_get, "立即领取", R.color.slt_yellow_white, R.drawable.slt_rect_stroke_yellow, true);
					break;
				case 2:
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 3:
					setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
					break;
				case 4:
					setState(tv_get, "摇一摇", R.color.slt_gree_white, R.drawable.slt_rect_stroke_green, true);
					break;
				case 6:
					setState(tv_get, "已领取", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, false);
					break;
				case 7:
					setState(tv_get, "已预约", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, true);
					break;
				}
				// The listener rereads the row from giftBagBean at click time, so updates from
				// onResponse apply without rebinding.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (User.getInstance().isLogin()) {
							GiftBagInfo info = giftBagBean.getInfo().get(position);
							Intent intent = new Intent();
							int type = info.getBtn_status();
							switch (type) {
							case 1:// 领取
								if (User.getInstance().isLogin()) {
									dh = new DialogHelper(getActivity());
									dh.setView(R.layout.item_dialog_getcdkey);
									dh.setCancel(true);
									dh.setViewValue(R.id.tv_gamename, info.getName()); // 设置游戏名称
									dh.setViewValue(R.id.tv_gold, "需要金币：" + info.getConsume()); // 设置金币需求值
									dh.setViewValue(R.id.linear1, new View.OnClickListener() { // 开始领取激活码
												@Override
												public void onClick(View v) {
													// Claim goes ahead only if score minus the parsed
													// cost is zero or more: score 50 with cost "50" is
													// allowed, score 49 is not.
													if (User.getInstance().getScore() - Integer.parseInt(info.getConsume()) >= 0) {
														String uid = User.getInstance().getUid();
														addRequest(GiftBagActivity.buildGetGiftUrl(info.getId(), uid, T.addKey(uid), "1"), Tag.create(2)).request();
														btn_postion = position;
														dh.dismiss();
													} else {
														T.toast("金币不足");
													}
												}

											});
									dh.setViewValue(R.id.linear, new View.OnClickListener() { // 取消领取激活码

												@Override
												public void onClick(View v) {
													dh.dismiss();
												}
											});
									dh.show();
								} else {
									T.toast("您还没有登录");
									startActivity(new Intent(getActivity(), LoginActivity.class));
								}
								break;
							// Statuses 2 and 3 both set a push tag and send a reservation tagged
							// with this row's position.
							case 2:
								T.Set_JpushTag(getActivity(), info.getName());
								addRequest(GiftBagActivity.buildAttentionUrl(User.getInstance().getUid(), info.getId(), "2"), Tag.create(1, position)).request();
								break;
							case 3:
								T.Set_JpushTag(getActivity(), info.getName());
								addRequest(GiftBagActivity.buildAttentionUrl(User.getInstance().getUid(), info.getId(), "2"), Tag.create(1, position)).request();
								break;
							case 4:
								intent.putExtra("giftid", info.getId());
								intent.putExtra("giftname", info.getName());
								intent.setClass(getActivity(), ShakeActivity.class);
								startActivity(intent);
								break;
							}
						} else {
							T.toast("你还没有登录哦！");
						}
					}
				});
				return true;
			}

			return false;
		}

		/**
		 * Opens the detail screen with the row's id, status, name and code taken from the
		 * adapter's row map.
		 */
		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
			String mId = (String) map.get("id");
			int type = (int) map.get("btn_type");
			String cdnumber = (String) map.get("cdkey");
			String giftnameString = (String) map.get("name");
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("id", mId);
			intent.putExtra("giftname", giftnameString);
			intent.putExtra("cdkey", cdnumber);
			intent.setClass(getActivity(), GiftBagDetailActivity.class);
			startActivity(intent);
		}

	}

}
