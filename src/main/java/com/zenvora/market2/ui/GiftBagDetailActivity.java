/*
 * Shows one gift pack and lets a logged-in user claim it, reserve it, go to a shake screen, or
 * share it. onCreate labels the button from the intent's type and sends the detail request with
 * tag 0. The tag-0 response overwrites type, gift name and code with the server's values and fills
 * the views. onClick picks an action from type and sends a claim request with tag 1 or a
 * reservation with tag 2, and onResponse dispatches on those same integer tags. The handler
 * applies the title and the claimed-code view from fields that are set just before each message is
 * sent.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.onekeyshare.OnekeyShare;

import java.util.Map;

public class GiftBagDetailActivity extends AsyncActivity implements View.OnClickListener {

	/**
	 * Base URL shared by all three query builders below.
	 */
	private static final String API_URL = "https://api.gamestore.example/index.php";

	/**
	 * Button status, first set from the intent (default 1) and then replaced by the detail's
	 * btn_status; setButton and onClick act on 1–4, 6 and 7 and ignore any other value.
	 */
	private int type;
	private RoundedImageView iv_icon;
	private TextView tv_name;
	private TextView tv_remain;
	private TextView tv_consume;
	private TextView tv_time;
	private TextView tv_content;
	private TextView tv_howget;
	private TextView tv_get;
	private String idString;
	private LinearLayout lv_get;
	/**
	 * Non-null means the code row is shown instead of the price row; the detail response
	 * overwrites it with the server's number.
	 */
	private String cdkeyString = "";
	private RelativeLayout rl_002;
	private RelativeLayout rl_cdkey;
	private String nameString;
	private String etime;
	private GiftBagBean.GiftBagInfo giftBaginfo;
	private Handler handler;
	/**
	 * Code from a successful claim, set together with etime before message 2 is sent, and read
	 * again by the copy listener when it is tapped.
	 */
	private String CdKey;
	private String giftnameString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		setContentView(R.layout.act_giftbag_detail);
		idString = getIntent().getStringExtra("id");
		cdkeyString = getIntent().getStringExtra("cdkey");
		type = getIntent().getIntExtra("type", 1);
		giftnameString = getIntent().getStringExtra("giftname");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_white_share);
		lv_get = findViewById(R.id.lv_get);
		rl_cdkey = findViewById(R.id.rl_cdkey);
		rl_002 = findViewById(R.id.Rl_002);
		tv_get = findViewById(R.id.tv_get);
		lv_get.setOnClickListener(this);
		// 根据状态改变按钮
		setButton(type);
		initHandler();
		// The button stays disabled until all requests finish, because onClick reads giftBaginfo,
		// which is only set by the detail response; a detail that can't be read turns it off again.
		lv_get.setEnabled(false);

		// Tag 0 routes the result to the detail branch of onResponse.
		addRequest(buildUrl(User.getInstance().getUid(), idString), 0).request();
		showPbar();

	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		lv_get.setEnabled(true);
	}

	private void initHandler() {
		// Created in onCreate, so this no-argument Handler runs its messages on the main thread's
		// looper: message 1 sets the title from nameString, and message 2 switches to the
		// claimed-code view.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 改变Activity的名字
				case 1:
					setTitle(nameString);
					break;
				case 2:
					T.toast("领取成功，激活码在上方哦");
					tv_get.setText("已领取");
					lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
					// Hides the price row and shows the code row, the same swap the detail
					// response makes when a code already exists.
					rl_002.setVisibility(View.GONE);
					rl_cdkey.setVisibility(View.VISIBLE);
					TextView tv_cdkey = findViewById(R.id.tv_cdkey);
					tv_cdkey.setText(CdKey);
					TextView tv_copy = findViewById(R.id.tv_copy);
					tv_copy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 点击复制
							T.copyToClipboard(CdKey);
						}

					});
					TextView tv_time = findViewById(R.id.tv_time02);
					tv_time.setText("有效日期：" + etime);
					break;
				}
			}
		};

	}

	/**
	 * Only sets the text, plus a gray background for the done states 6 and 7; any other value
	 * leaves the button unchanged.
	 */
	private void setButton(int type) {
		switch (type) {
		case 1:
			tv_get.setText("立即领取");
			break;
		case 2:
			tv_get.setText("预约");
			break;
		case 3:
			tv_get.setText("预约");
			break;
		case 4:
			tv_get.setText("摇一摇");
			break;
		case 6:
			tv_get.setText("已领取");
			lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
			break;
		case 7:
			tv_get.setText("已预约");
			lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
			break;
		}

	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			// Null when the content can't be parsed, which leaves the button disabled and the
			// views unfilled.
			giftBaginfo = New.parseInfo(data.getContent(), GiftBagBean.GiftBagInfo.class);
			hidePbar();
			lv_get.setEnabled(giftBaginfo != null);
			if (giftBaginfo != null) {
				nameString = giftBaginfo.getGamename();
				giftnameString = giftBaginfo.getGiftname();
				// From here on, onClick acts on the server's status rather than the intent's.
				type = giftBaginfo.getBtn_status();
				cdkeyString = giftBaginfo.getNumber();
				setButton(type);
				if (nameString != null) {
					Message message = handler.obtainMessage();
					message.what = 1;
					handler.sendMessage(message);
				}

				iv_icon = findViewById(R.id.iv_icon);
				ViewHelper.setViewValue(iv_icon, giftBaginfo.getIcon());
				tv_name = findViewById(R.id.tv_name);
				tv_name.setText(giftBaginfo.getGiftname());
				// Only null counts as having no code; any non-null number shows the code row with
				// its copy action.
				if (cdkeyString != null) {
					rl_002.setVisibility(View.GONE);
					rl_cdkey.setVisibility(View.VISIBLE);
					TextView tv_cdkey = findViewById(R.id.tv_cdkey);
					tv_cdkey.setText(cdkeyString);
					tv_time = findViewById(R.id.tv_time02);
					tv_time.setText("有效日期：" + giftBaginfo.getEtime());
					TextView tv_copy = findViewById(R.id.tv_copy);
					// The listener reads cdkeyString when tapped, so it copies whatever the field
					// holds at that moment.
					tv_copy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 点击复制
							T.copyToClipboard(cdkeyString);
						}

					});
				} else {
					rl_002.setVisibility(View.VISIBLE);
					rl_cdkey.setVisibility(View.GONE);
					tv_remain = findViewById(R.id.tv_remain);
					tv_remain.setText("剩余：" + giftBaginfo.getRemain());
					tv_consume = findViewById(R.id.tv_consume);
					tv_consume.setText("需要金币：" + giftBaginfo.getConsume());
					tv_time = findViewById(R.id.tv_time);
					tv_time.setText("有效日期：" + giftBaginfo.getEtime());
				}

				tv_content = findViewById(R.id.tv_content);
				tv_content.setText(giftBaginfo.getContent());
				tv_howget = findViewById(R.id.tv_howget);
				tv_howget.setText(giftBaginfo.getHowget());

			}

			break;
		case 1:
			GetGiftBean giftBagBean = New.parse(data.getContent(), GetGiftBean.class);
			if (giftBagBean != null && giftBagBean.isSuccess()) {
				// 激活礼包数量累加
				T.increaseCount("giftbag_sum");
				CdKey = giftBagBean.getInfo().getNumber();
				etime = giftBagBean.getInfo().getEtime();
				// 等于“” 激活码是失败
				if (!CdKey.equals("")) {
					Message message = handler.obtainMessage();
					message.what = 2;
					handler.sendMessage(message);
				} else {
					T.toast(giftBagBean.getMsg());
				}
			} else if (giftBagBean != null) {
				// A failed claim shows the message inside info, while a success with an empty code
				// shows the top-level message.
				T.toast(giftBagBean.getInfo().getMsg());
			}
			break;
		case 2:
			GetGiftBean getGiftBean = New.parse(data.getContent(), GetGiftBean.class);
			// Any failed or unreadable reservation response shows the already-reserved toast.
			if (getGiftBean != null && getGiftBean.isSuccess()) {
				// 预约礼包数量累加
				T.increaseCount("giftbag_sum");
				T.toast("预约成功");
				tv_get.setText("已预约");
				lv_get.setBackgroundColor(getResources().getColor(R.color.btn_gray));
			} else {
				T.toast("您已经预约该礼包");
			}
			break;
		}

	}

	private static String buildUrl(String uid, String giftid) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "detail");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("giftid", giftid);
		return Request.getUrlWithQueryString(API_URL, params);
	}

	/**
	 * code is derived from the uid by T.addKey at the call site, and gtype is always "1" there.
	 */
	private static String buildGetGiftUrl(String giftid, String uid, String code, String gifttype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/gift3");
		params.addQueryStringParameter("op", "getgift");
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("gtype", gifttype);
		return Request.getUrlWithQueryString(API_URL, params);
	}

	/**
	 * Statuses 2 and 3 both call this with type "2".
	 */
	private static String buildAttentionUrl(String uid, String giftid, String type) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/attention");
		params.addQueryStringParameter("op", "attention");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("giftid", giftid);
		params.addQueryStringParameter("type", type);
		return Request.getUrlWithQueryString(API_URL, params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_get:
			Intent intent = new Intent();
			if (User.getInstance().isLogin()) {

				switch (type) {
				case 1:
					// 免费领取（积分够领到，不够领）
					if (User.getInstance().getScore() - Integer.parseInt(giftBaginfo.getConsume()) >= 0) {
						String uid = User.getInstance().getUid();
						String code = T.addKey(uid);
						addRequest(buildGetGiftUrl(idString, uid, code, "1"), 1).request();
					} else {
						T.toast("金币不足");
					}
					break;
				case 2:
					// 预约
					T.Set_JpushTag(this, giftBaginfo.getGiftname());
					addRequest(buildAttentionUrl(User.getInstance().getUid(), idString, "2"), 2).request();
					break;
				case 3:
					// 预约
					T.Set_JpushTag(this, giftBaginfo.getGiftname());
					addRequest(buildAttentionUrl(User.getInstance().getUid(), idString, "2"), 2).request();
					break;
				case 4:
					// 摇一摇
					intent.putExtra("giftid", idString);
					intent.putExtra("giftname", giftnameString);
					intent.setClass(this, ShakeActivity.class);
					startActivity(intent);
					break;
				case 6:
					T.toast("你已经领取了该礼包哦！");
					break;
				case 7:
					T.toast("你已经预约了该礼包，礼包更新了会第一时间悄悄的通知你的哦！");
					break;
				}
			} else {
				T.toast("你还没有登录哦！");
				startActivity(new Intent(this, LoginActivity.class));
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
		// 分享
		showShare(false, null);
	}

	// 分享礼包
	private void showShare(boolean silent, String platform) {
		// The share text wraps giftnameString, which holds the intent's gift name until the detail
		// response replaces it.
		final OnekeyShare oks = new OnekeyShare();

		oks.setTitle(getResources().getString(R.string.share_title));
		// titleUrl是标题的网络链接，QQ和QQ空间等使用
		oks.setTitleUrl(getResources().getString(R.string.from_url));

		// text是分享文本，所有平台都需要这个字段
		oks.setText(getResources().getString(R.string.share_gift01) + giftnameString + getResources().getString(R.string.share_gift02));

		// 详情尚未加载时不设置图片
		if (giftBaginfo != null) {
			oks.setImageUrl(giftBaginfo.getIcon());
		}
		oks.setSite(getResources().getString(R.string.app_name));
		oks.setSiteUrl(getResources().getString(R.string.from_url));

		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setCallback(new OneKeyShareCallback());

		oks.show(this);
	}

}
