/*
 * Shows a pull-to-refresh list of gift bags fetched from a URL passed in the fragment arguments,
 * and lets a logged-in user claim, reserve or shake for a gift from each row. Requests are tagged
 * by kind: what 0 for list pages (arg1 marks load-more), 1 for reservations (arg1 holds the row
 * position) and 2 for claims, and onResponse dispatches on that tag. Each parsed page is kept
 * twice: as giftBagBean, which setViewValue and the click handlers index by row position, and
 * flattened into the mData maps the adapter displays, so the two must stay in the same order and
 * length.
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
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class GiftListFragment extends PullListFragment implements
		AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {
	/**
	 * Argument keys read in onViewCreated: the request URL, whether to use the margin row layout,
	 * and whether the per-row action button is shown.
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_MARGIN = "margin";
	public static final String KEY_SHOW_STATE = "state";

	/**
	 * Row maps shown by mAdapter; cleared and rebuilt on a refresh, appended to on load more.
	 */
	private List<Map<String, Object>> mData;

	private String url;// 请求数据的url

	private boolean mShowState = true;// 是否显示礼包状态按钮
	private boolean marginLayout = false;

	private LinearLayout null_layout;
	private TextView null_text;

	/**
	 * giftBagBean is the accumulated result that rows index into; firstBagBean is the latest first
	 * page, used only to tell whether a refresh brought a new first item.
	 */
	private GiftBagBean giftBagBean;
	private GiftBagBean firstBagBean;
	private QuickAdapter mAdapter;
	private DialogHelper dh;
	/**
	 * CdKey holds the code from the last successful claim for the copy button; btn_postion is the
	 * row of the claim last sent, which the claim response updates.
	 */
	private String CdKey;
	private int btn_postion;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		url = (String) getValue(KEY_URL);
		marginLayout = getValue(KEY_MARGIN, false);
		mShowState = getValue(KEY_SHOW_STATE, true);

		mData = New.list();
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		null_text.setText("暂无礼包数据");

		int layoutId = R.layout.item_list_giftbag;
		if (marginLayout)
			layoutId = R.layout.item_list_giftbag_margin;
		// The from and to arrays pair up by index, so "btn_type" binds to v_get and "remind" to
		// the ll_center container; those two and tv_time are drawn by setViewValue.
		mAdapter = new QuickAdapter(getActivity(), mData, layoutId, new String[] {
				"icon", "name", "remain", "etime",
				"btn_type","remind" }, new int[] { R.id.ic_img, R.id.tv_name,
				R.id.tv_residue2, R.id.tv_time, R.id.v_get,R.id.ll_center });

		setMode(2);
		// Pull-down reloads the first page; pull-up requests the next page built from the current
		// giftBagBean, and its response is merged rather than replacing the list.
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
						// REQUEST_LOAD_MORE 标记为加载更多
						addRequest(
								DataController.buildLoadMoreUrl(url,giftBagBean),
								Tag.create(0, REQUEST_LOAD_MORE),
								User.getInstance().isLogin()).request();

					}
				});

		mAdapter.setViewBinder(GiftListFragment.this);

		setAdapter(mAdapter);
		setOnItemClickListener(this);

		// Initial load; the same request is repeated from refresh() and when the user changes.
		performRequest();
	}

	public void refresh() {
		performRequest();
	}

	private void performRequest() {
		// The URL depends on whether a user is logged in, which is why onUserChanged reloads the
		// list.
		addRequest(DataController.buildUrl(url, User.getInstance().isLogin()),
				Tag.create(0)).request();

	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);

		// Skips the reload when the fragment has no activity or its activity is finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			performRequest();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData datas) {
		super.onResponse(datas);
		Tag tag = ((Tag) datas.getTag());
		switch (tag.what) {
			case 0: {
				GiftBagBean tmpBean = New.parse(datas.getContent(),
						GiftBagBean.class);
				if (tmpBean != null && tmpBean.isSuccess()) {
					if(tag.arg1==REQUEST_LOAD_MORE){
						// Load more: DataController.loadMore merges tmpBean into giftBagBean, then
						// handleData appends only tmpBean's rows to mData.
						DataController.loadMore(giftBagBean,tmpBean);
					}else{
						// On a refresh after an earlier load, a new first item id equal to the
						// previous page's first id shows a no-new-content toast, but the list is
						// still replaced; both beans are reset and mData is cleared before
						// handleData refills it.
						if(giftBagBean!= null && firstBagBean!=null && firstBagBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId()))
						{
							T.toast("暂时没有新内容哦!");
						}
						giftBagBean = tmpBean;
						firstBagBean = tmpBean;
						mData.clear();
					}

					// 数据增量到mData中
					handleData(tmpBean);

					// Pull-up loading is switched on or off from the size of this response's list.
					getPullToRefreshList().setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(),tmpBean));

				}
				// Runs even when parsing failed, so an empty list after a failed first load shows
				// the empty view.
				if (mData.isEmpty()) {
					this.null_layout.setVisibility(View.VISIBLE);
				} else {
					this.null_layout.setVisibility(View.GONE);
				}
				break;
			}
			case 1: {
				GetGiftBean getGiftBean = New.parse(datas.getContent(),
						GetGiftBean.class);
				if (getGiftBean != null && getGiftBean.isSuccess()) {
					T.toast("预约成功");
					// arg1 carries the row the reservation was sent for; status 7 makes that row
					// show the reserved label. Any unsuccessful or unparsable reply shows the
					// already-reserved toast.
					giftBagBean.getInfo().get(tag.arg1).setBtn_status(7);
					mAdapter.notifyDataSetChanged();
				}else{
					T.toast("你已经预约该礼包");
				}

				break;
			}
			case 2: {
				GetGiftBean giftBag = New.parse(datas.getContent(),
						GetGiftBean.class);
				if (giftBag != null && giftBag.isSuccess()) {
					// Marks the claimed row with status 6, a grey disabled button, and shows a
					// dialog with the returned code; its copy button puts CdKey on the clipboard
					// and closes the dialog.
					giftBagBean.getInfo().get(btn_postion).setBtn_status(6);
					mAdapter.notifyDataSetChanged();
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
			}
				break;
		}

	}

	/**
	 * Flattens each gift into a map keyed by the adapter's from-keys plus id and cdkey, which
	 * onItemClick reads back; an unsuccessful bean adds nothing.
	 */
	private void handleData(GiftBagBean bean) {
		if (bean.isSuccess()) {
			for (GiftBagBean.GiftBagInfo info : bean.getInfo()) {
				Map<String, Object> map = New.map();
				map.put("name", info.getName());
				map.put("icon", info.getIcon());
				map.put("remain", info.getRemain());
				map.put("etime", info.getEtime());
				map.put("id", info.getId());
				map.put("btn_type", info.getBtn_status());
				map.put("cdkey", info.getNumber());
				map.put("remind",info.getRemind());
				map.put("cdkey",info.getNumber());

				mData.add(map);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the row's id, button status, name and code to GiftBagDetailActivity.
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		String mId = (String) map.get("id");
		int type = (Integer) map.get("btn_type");
		String mname=(String) map.get("name");
		String cdnumber = (String) map.get("cdkey");
		Intent intent = new Intent();
		intent.putExtra("id", mId);
		intent.putExtra("type", type);
		intent.putExtra("giftname", mname);
		intent.putExtra("cdkey", cdnumber);
		intent.setClass(getActivity(), GiftBagDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Styles the action button: label, colour state list, background drawable and whether it
	 * accepts clicks.
	 */
	private void setState(TextView v, String text, int txtColor,
						  int bg, boolean enable) {
		v.setText(text);
		v.setTextColor(getResources().getColorStateList(txtColor));
		v.setBackgroundResource(bg);
		v.setEnabled(enable);
	}

	@Override
	public boolean setViewValue(View parent, View view, final Object data, final int position) {
		boolean bound = false;
		if(position == giftBagBean.getInfo().size()){
			L.e("数组越界");
		}
		// The row's gift comes from giftBagBean by adapter position, not from data, so that list
		// must match mData row for row.
		GiftBagBean.GiftBagInfo info=giftBagBean.getInfo().get(position);


		if (view.getId() == R.id.tv_time) {
			bound = true;
			String etime = data.toString();
			TextView tv_time = view.findViewById(R.id.tv_time);
			tv_time.setText("有效日期："+etime);

		}
		else if(view.getId() == R.id.ll_center){
			bound = true;
			int type = info.getBtn_status();

			// Statuses 2, 3 and 7 show the already block with the remind text; 1, 4 and 6 show the
			// remaining count and validity date; any other status leaves both blocks' visibility
			// as the recycled view had it.
			switch (type){
				case 3:
				case 2:
				case 7:
				{
					String remind = data.toString();
					view.findViewById(R.id.llyt_already).setVisibility(View.VISIBLE);
					view.findViewById(R.id.ll_get).setVisibility(View.GONE);
					TextView tv_already = view.findViewById(R.id.tv_already);
					tv_already.setText(remind);
				}
					break;
				case 1:
				case 4:
				case 6:
				{
					view.findViewById(R.id.llyt_already).setVisibility(View.GONE);
					view.findViewById(R.id.ll_get).setVisibility(View.VISIBLE);
					TextView tv_residue2 = view.findViewById(R.id.tv_residue2);
					TextView tv_time = view.findViewById(R.id.tv_time);
					tv_residue2.setText(String.valueOf(info.getRemain()));
					tv_time.setText("有效日期："+info.getEtime());

				}
					break;
			}
		}
		else if (view.getId() == R.id.v_get) {
			bound = true;
			// With the state flag off, the button is hidden and gets no listener.
			if(!mShowState){
				view.setVisibility(View.GONE);
			}else{
				view.setVisibility(View.VISIBLE);
				if (view.getId() == R.id.v_get) {
					TextView tv_get = (TextView) view;
					int btn_status = info.getBtn_status();
					// Example: status 6 gives a grey disabled button, while 7 stays grey but
					// enabled; a status outside 1, 2, 3, 4, 6 and 7 keeps whatever label the view
					// last had.
					switch (btn_status) {
						case 1:
							setState(tv_get, "立即领取", R.color.slt_yellow_white, R.drawable.slt_rect_stroke_yellow, true);
							break;
						case 2:

							setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
							break;
						case 6:

							setState(tv_get, "已领取", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, false);
							break;
						case 7:

							setState(tv_get, "已预约", R.color.slt_gray_white, R.drawable.slt_rect_stroke_gray, true);
							break;
						case 4:
							setState(tv_get, "摇一摇", R.color.slt_gree_white, R.drawable.slt_rect_stroke_green, true);
							break;
						case 3:

							setState(tv_get, "预约", R.color.slt_red2_white, R.drawable.slt_rect_stroke_blue, true);
							break;
					}
				}
				// The listener captures position and rereads the gift when clicked, so it switches
				// on the status at click time, not at bind time.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(User.getInstance().isLogin()){// 检测是否登陆
							final GiftBagBean.GiftBagInfo info = giftBagBean.getInfo().get(position);
							Intent intent = new Intent();
							int type = info.getBtn_status();
							switch (type) {
								case 1:
									if(User.getInstance().isLogin()){
										dh = new DialogHelper(getActivity());
										dh.setView(R.layout.item_dialog_getcdkey);
										dh.setCancel(true);
										dh.setViewValue(R.id.tv_gamename, info.getName());
										dh.setViewValue(R.id.tv_gold,"需要金币：" +info.getConsume());
										dh.setViewValue(R.id.linear1,new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// Sends the claim only if the score covers the cost:
												// score 50 and consume "30" gives 20 and sends it,
												// consume "80" gives -30 and shows the
												// not-enough-gold toast. consume must parse as an
												// int, or parseInt throws NumberFormatException.
												if(User.getInstance().getScore()-Integer.parseInt(info.getConsume())>=0){

													String uid = User.getInstance().getUid();

													addRequest(buildGetGiftUrl(info.getId(), uid, T.addKey(uid), "1"),
															Tag.create(2)).request();
													// Stored so the tag-2 response knows which row to
													// mark as claimed.
													btn_postion=position;
													dh.dismiss();
												}else{
													T.toast("金币不足");
												}
											}
										});
										dh.setViewValue(R.id.linear,
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														dh.dismiss();

													}
												});

										dh.show();
										break;
									}else{
										T.toast("您还没有登录");
										startActivity(new Intent(getActivity(),LoginActivity.class));
									}
									break;
								case 2:
									// Statuses 2 and 3 both set a push tag named after the gift
									// and send an attention request of type "2", tagged with this
									// row's position for the response.
									T.Set_JpushTag(getActivity(), info.getName());
									addRequest(
											buildAttentionUrl(User.getInstance().getUid(),
													info.getId(), "2"),Tag.create(1, position)).request();
									break;
								case 3:
									T.Set_JpushTag(getActivity(), info.getName());
									addRequest(
											buildAttentionUrl(User.getInstance().getUid(),
													info.getId(), "2"),Tag.create(1, position)).request();
									break;
								case 4:
									// Status 4 opens ShakeActivity with the gift id and name;
									// status 6, 7 and any other do nothing on click.
									intent.putExtra("giftid", info.getId());
									intent.putExtra("giftname", info.getName());
									intent.setClass(getActivity(),ShakeActivity.class);
									startActivity(intent);
									break;
								default:
									break;
							}
						}else{
							T.toast("你还没有登录哦！");
						}
					}
				});
			}


		}

		return bound;
	}

	/**
	 * Builds the reservation URL from route and op parameters plus user, gift and type as query
	 * parameters.
	 */
	private static String buildAttentionUrl(String uid, String giftid, String type) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/attention");
		params.addQueryStringParameter("op", "attention");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("type", type);
		return Request.getUrlWithQueryString("http://api.market.example/index.php", params);
	}

	/**
	 * Builds the claim URL; the only caller passes T.addKey(uid) as code and "1" as gtype.
	 */
	private static String buildGetGiftUrl(String giftid, String uid, String code,
								   String gifttype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "getgift");
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("gtype", gifttype);
		return Request.getUrlWithQueryString("https://api.market.example/index.php", params);
	}
}
