/*
 * Shows the details of one gift pack chosen by the "id" extra, and lets the user claim it, request
 * a used code, copy a code, open the related game, or share the pack. Every server call is tagged,
 * and onResponse dispatches on the tag number: 0 fills the screen, 1 handles a claim, and 2
 * handles a used-code request. mBean from the tag-0 reply feeds the click handlers and share
 * texts. The text on tv_get picks the button's action. dh holds whichever dialog was built most
 * recently. Share results reach handleMessage through UIHandler as Messages whose arg1 encodes the
 * outcome.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.mob.tools.utils.UIHandler;
import com.zenvora.market2.R;
import com.zenvora.market2.model.AmoyBean;
import com.zenvora.market2.model.GetGiftBean;
import com.zenvora.market2.model.GiftDetailBean;
import com.zenvora.market2.model.GiftDetailBean.GiftDetailInfo;
import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.IAsync.ResponseData;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for the screen and the share dialog, as the ShareSDK result
 * listener, and as the Handler callback that receives share outcomes.
 */
public class GiftDetailActivity extends AsyncActivity implements OnClickListener,
		PlatformActionListener,Callback {

	/**
	 * id goes into every gift request; type becomes the result code when a claim succeeded.
	 */
	private String id,type;
	/**
	 * Replaced each time a dialog is built, so the anonymous listeners and the tag-2 branch act on
	 * whichever dialog it holds when they run.
	 */
	private DialogHelper dh;
	private RoundedImageView iv_icon;
	private TextView tv_name, tv_remain, tv_price, tv_time, tv_lbnr,
			tv_lqfs, tv_get, tv_down, tv_size, tv_state;
	private ProgressBar pb_remain;
	private ImageView iv_android, iv_ios, iv_web;
	/**
	 * Set by the tag-0 reply; the click and share handlers read it, so they rely on that reply
	 * having arrived.
	 */
	private GiftDetailBean mBean;
	private boolean claimed = false;
	/**
	 * Rebuilt for each share target, so settings from one target never carry into another.
	 */
	private ShareParams sp;
	private RelativeLayout rl_gameinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read before initViews, because that method sends id in the detail
		// request.
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.act_giftdetail);
		setTitle("礼包详情");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_share);
		initViews();
		// 启动分享SDK
		ShareSDK.initSDK(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// claimed turns true only after a successful claim in onResponse, so the caller gets a result
		// only then. The result code is the "type" extra parsed as an int, so that extra must be
		// numeric whenever a claim can succeed.
		if(claimed){
			setResult(Integer.valueOf(type));
		}
		super.onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		showShare();
	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		initViews();
	}

	private void showShare() {
		// Replaces any earlier dialog in dh, which is why the share branches in onClick can
		// dismiss it through dh.
		dh = new DialogHelper(this);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_share);
		dh.setOnClickClose(R.id.tv_cancel);
		// Each share entry routes its click back to this activity's onClick.
		dh.setViewValue(R.id.tv_weibo, this);
		dh.setViewValue(R.id.tv_weixin,this);
		dh.setViewValue(R.id.tv_wechatmoments,this);
		dh.setViewValue(R.id.tv_qq,this);
		dh.show();
	}

	/**
	 * Called again after a user change and after a successful claim, so it looks up views, sets
	 * listeners and posts a fresh tag-0 detail request every time.
	 */
	private void initViews() {
		rl_gameinfo = find(R.id.rl_gameinfo);
		tv_name = find(R.id.tv_name);
		tv_remain = find(R.id.tv_remain);
		tv_price = find(R.id.tv_price);
		tv_time = find(R.id.tv_time);
		tv_lbnr = find(R.id.tv_lbnr);
		tv_lqfs = find(R.id.tv_lqfs);
		tv_get = find(R.id.tv_get);
		iv_android = find(R.id.iv_android);
		iv_ios = find(R.id.iv_ios);
		iv_web = find(R.id.iv_web);
		tv_state = find(R.id.tv_state);
		tv_size = find(R.id.tv_size);
		iv_icon = find(R.id.iv_icon);
		pb_remain = find(R.id.pb_remain);
		tv_down = find(R.id.tv_down);
		
		tv_down.setOnClickListener(this);
		tv_get.setOnClickListener(this);
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", id);
		// Anonymous users get the public details; logged-in users also send token and uid.
		if (User.isLogin()) {
			String uid = User.getUserInfo().getUid();
			params.addBodyParameter("token", T.getToken());
			params.addBodyParameter("uid", uid);
		}
		addRequestPost("https://api.example/app/gift/gift_info/", params, Tag.create(0)).request();
		dh.showPbarDialog(this);
	}

	@Override
	public void onResponse(ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		// tag.what is the number given to Tag.create when the request was posted.
		switch (tag.what) {
		case 0:
			mBean = New.parseInfo(data.getContent(), GiftDetailBean.class);
			dh.hidePbarDialog();
			if (mBean.isSuccess()) {
				GiftDetailInfo mInfo = mBean.getInfo();
				ViewHelper.setViewValue(iv_icon, mInfo.getIcon());
				tv_remain.setText(mInfo.getRemain() + "/"
						+ mInfo.getTotal());
				// Amounts of 100000 or more are shown in units of ten thousand with integer
				// division, e.g. "250000" gives 25万U币 and "105000" gives 10万U币. Smaller amounts
				// use locale grouping, e.g. "99999" gives "99,999U币" in an English locale.
				if (Long.parseLong(mInfo.getConsume()) / 100000 >= 1) {
					tv_price.setText(Long.parseLong(mInfo.getConsume()) / 10000
							+ "万U币");
				} else {
					tv_price.setText(NumberFormat.getIntegerInstance().format(Long.parseLong(mInfo.getConsume())) + "U币");
				}
				tv_time.setText(mInfo.getStime() + " — " + mInfo.getEtime());
				tv_lbnr.setText(mInfo.getContent());
				tv_lqfs.setText(mInfo.getHowget());
				tv_name.setText(mInfo.getName());
				// Progress is the remaining share as a percentage. Double.valueOf avoids integer
				// division, e.g. 30 of 120 gives 0.25 × 100 = 25, where int division would give 0.
				// An empty stock switches the button to used-code mode, and a total of 0 is caught
				// before dividing.
				int progress = 0;
				if (mInfo.getRemain() == 0) {
					progress = 0;
					tv_get.setText("淘号");
				} else {
					if (mInfo.getTotal() == 0) {
						progress = 0;
					} else {
						progress = T.roundToInt(Double
								.valueOf(mInfo.getRemain()) / mInfo.getTotal() * 100);
					}
				}
				pb_remain.setProgress(progress);
				// The game row appears only when type, size and game id are all present; otherwise
				// its layout visibility is left alone.
				if (!TextUtils.isEmpty(mInfo.getGame_type())
						&& !TextUtils.isEmpty(mInfo.getSize()) && !TextUtils.isEmpty(mInfo.getGame_id())) {
					rl_gameinfo.setVisibility(View.VISIBLE);
					tv_state.setText("类型：" + mInfo.getGame_type());
					tv_size.setText("大小：" + mInfo.getSize());
				}
				setGiftPlatform(mInfo.getPlatform());

				// A number in the details means this user already holds a code, so the copy label
				// overrides the used-code label set above.
				if (!TextUtils.isEmpty(mBean.getInfo().getNumber())) {
					
					tv_get.setText("复制礼包码");
				}
				tv_get.setEnabled(true);
			} else {
				T.toast("礼包信息或服务器错误，请稍后再试！");
				onBackPressed();
			}
			break;
		case 1:
			// Reply to a claim; the dialog shows the new code, and the copy action puts it on the
			// clipboard.
			GetGiftBean mGetGiftBean = New.parseInfo(data.getContent(), GetGiftBean.class);
			if (mGetGiftBean.isSuccess()) {
				final String cdKey = mGetGiftBean.getInfo().getNumber();
				dh = new DialogHelper(this);
				dh.setView(R.layout.item_dialog_copykey);
				dh.setCancel(true);
				dh.setViewValue(R.id.tv_cdkey, cdKey);
				dh.setViewValue(R.id.ll_copy, new OnClickListener() {

					@Override
					public void onClick(View v) {
						T.copyToClipboard(cdKey);
						dh.dismiss();
					}
				});
				dh.show();
				T.updateUserInfo(User.getUserInfo().getUid());
				claimed = true;
				T.toast("领取成功！");
				tv_get.setText("复制礼包码");
				initViews(); // reload the details: the copy button copies their number
				// On the first claim, when the stored count is 0, T.increaseCount records the key.
				// Later claims set the "myMarket_dot" flag instead.
				if (SharedPreferencesHelper.getInt("myGift_invar", 0, true) == 0) {
					T.increaseCount("myGift_invar");
				}else {
					SharedPreferencesHelper.putBoolean("myMarket_dot", true);
				}
			} else {
				T.toast(mGetGiftBean.getMsg());
			}
			break;
		case 2:
			// If a dialog is showing, as it is after the change button below, that dialog swaps
			// its spinner for the new code. Otherwise a fresh dialog is built.
			AmoyBean mAmoyGetGiftBean = New.parseInfo(data.getContent(), AmoyBean.class);
			if (mAmoyGetGiftBean.isSuccess()) {
				final String cdKey = mAmoyGetGiftBean.getInfo().getNumber();
				if (dh!= null&& dh.isShowing()) {
					dh.findViewById(R.id.pro).setVisibility(View.GONE);
					dh.findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
					dh.findViewById(R.id.tv_cdkey).setVisibility(View.VISIBLE);
					dh.setViewValue(R.id.tv_cdkey,"礼包码："+ cdKey);
				}else {
					dh = new DialogHelper(this);
					dh.setView(R.layout.item_dialog_amoy_copykey);
					dh.setCancel(true);
					dh.setViewValue(R.id.tv_cdkey,"礼包码："+ cdKey);
				}
				dh.setViewValue(R.id.copy, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						T.copyToClipboard(cdKey);
						dh.dismiss();
					}
				});
				// Sends the same tag-2 request again, so its reply returns to this branch and
				// updates the same dialog in place.
				dh.setViewValue(R.id.change, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (T.isNetworkAvailable()) {
							//如果有网
							dh.findViewById(R.id.pro).setVisibility(View.VISIBLE);
							dh.findViewById(R.id.tv_msg).setVisibility(View.GONE);
							dh.findViewById(R.id.tv_cdkey).setVisibility(View.GONE);
								String uid = User.getUserInfo().getUid();
								RequestParams params = new RequestParams();
								params.addBodyParameter("id", id);
								params.addBodyParameter("uid", uid);
								params.addBodyParameter("token", T.getToken());
								addRequestPost("https://api.example/app/gift/get_used_gift/", params, Tag.create(2),true).request();
						}else {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS); 
							startActivity(intent); 
						}
						
					}
				});
				dh.show();
				
			}else {
				T.toast("该礼包未参加淘号功能！");
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.tv_get:
			// Logged-out users go to the login screen, and nothing else happens for this click.
			if (User.isLogin() == false) {
				i = new Intent(this, LoginActivity.class);
				startActivity(i);
				break;
			}
			// These labels must match the strings onResponse sets exactly, or the click falls
			// through to the claim dialog.
			if (tv_get.getText().toString().equals("复制礼包码")) {
				T.copyToClipboard(mBean.getInfo().getNumber());
			}else if( tv_get.getText().toString().equals("淘号")){
				String uid = User.getUserInfo().getUid();
				RequestParams params = new RequestParams();
				params.addBodyParameter("id", id);
				params.addBodyParameter("uid", uid);
				params.addBodyParameter("token", T.getToken());
				addRequestPost("https://api.example/app/gift/get_used_gift/", params, Tag.create(2),true).request();
			} else {
				dh = new DialogHelper(this);
				dh.setView(R.layout.item_dialog_getgift);
				dh.setCancel(true);
				dh.setViewValue(R.id.tv_gamename, mBean.getInfo().getName());
				dh.setViewValue(R.id.tv_gold,
						"需要Q币：" + mBean.getInfo().getConsume());
				dh.setViewValue(R.id.linear1, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The score must be strictly greater than the cost, e.g. score 500 and
						// cost 500 is refused with the shortage toast.
						if (User.getUserInfo().getScore() > Long.parseLong(mBean
								.getInfo().getConsume())) {
							String uid = User.getUserInfo().getUid();
							RequestParams params = new RequestParams();
							params.addBodyParameter("id", id);
							params.addBodyParameter("uid", uid);
							params.addBodyParameter("token", T.getToken());
							addRequestPost("https://api.example/app/gift/get_gift/", params,
									Tag.create(1)).request();
							// The dialog closes only when a request was sent; on a shortage it
							// stays open.
							dh.dismiss();
						} else {
							T.toast("Q币不足");
						}
					}
				});
				dh.setViewValue(R.id.linear, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dh.dismiss();
					}
				});

				dh.show();
			}
			break;
		case R.id.tv_down:
			i = new Intent(this, GameDetailActivity.class);
			// The game screen is opened by the game id from the loaded details.
			i.putExtra("id", mBean.getInfo().getGame_id());
			startActivity(i);
			break;
		case R.id.tv_weibo:
			// Each share branch builds its own parameters, registers this activity for the result,
			// and then closes the share dialog held in dh.
			sp = new ShareParams();
			sp.setText(getString(R.string.share_gift01)+mBean.getInfo().getName()+getString(R.string.share_gift02)+getString(R.string.share_weibo_url));
			sp.setSiteUrl(getString(R.string.share_weibo_url));
			sp.setImageUrl(mBean.getInfo().getIcon());
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(this);
			weibo.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_weixin:
			sp = new ShareParams();
			sp.setText(getString(R.string.share_gift01)+mBean.getInfo().getName()+getString(R.string.share_gift02)+getString(R.string.share_weixin_url));
			sp.setUrl(getString(R.string.share_weixin_url));
			sp.setImageUrl(mBean.getInfo().getIcon());
			sp.setTitle(getString(R.string.app_name));
			sp.setShareType(4);
			Platform weixin = ShareSDK.getPlatform(this,Wechat.NAME);
			weixin.setPlatformActionListener(this);
			weixin.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_wechatmoments:
			sp = new ShareParams();
			sp.setText(getString(R.string.share_gift01)+mBean.getInfo().getName()+getString(R.string.share_gift02)+getString(R.string.share_weixin_url));
			sp.setUrl(getString(R.string.share_weixin_url));
			sp.setImageUrl(mBean.getInfo().getIcon());
			sp.setShareType(1);
			Platform wechatmoments = ShareSDK.getPlatform(this,WechatMoments.NAME);
			wechatmoments.setPlatformActionListener(this);
			wechatmoments.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_qq:
			sp = new ShareParams();
			sp.setTitle(getString(R.string.app_name));
			sp.setTitleUrl(getString(R.string.share_weixin_url));
			sp.setText(getString(R.string.share_gift01)+mBean.getInfo().getName()+getString(R.string.share_gift02)+getString(R.string.share_weixin_url));
			sp.setImageUrl(mBean.getInfo().getIcon());
			Platform qq = ShareSDK.getPlatform(this,QQ.NAME);
			qq.setPlatformActionListener(this);
			qq.share(sp);
			dh.dismiss();
			break;
		}
	}

	/**
	 * Codes: 1 shows iOS, 2 Android, 3 both, 4 web. Other values change nothing, and icons are
	 * only ever made visible, never hidden, so a reload keeps those already shown.
	 */
	private void setGiftPlatform(int platform) {
		switch (platform) {
		case 1:
			iv_ios.setVisibility(View.VISIBLE);
			break;
		case 2:
			iv_android.setVisibility(View.VISIBLE);
			break;
		case 3:
			iv_ios.setVisibility(View.VISIBLE);
			iv_android.setVisibility(View.VISIBLE);
			break;
		case 4:
			iv_web.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void allRequestFinished(Map<Object, ResponseData> requestData) {
		super.allRequestFinished(requestData);
		if (!T.isNetworkAvailable()) {
			T.toast("当前网络不稳定!");
			onBackPressed();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 is set by the listener callbacks below: 1 for complete, 2 for error, 3 for cancel.
		switch (msg.arg1) {
		case 1:// 成功
		{
			T.toast("分享成功");
			if (User.isLogin()) {
				// Only logged-in users get the share logged (tag 3) and the share task checked
				// (tag 4). onResponse has no case for these tags, so their replies change nothing
				// on screen.
				RequestParams params = new RequestParams();
				params.addBodyParameter("uid", User.getUserInfo().getUid());
				params.addBodyParameter("token", T.getToken());
				params.addBodyParameter("platform", "2");
				addRequestPost("https://api.example/app/common/share_log/", params, Tag.create(3));
				
				RequestParams taskParams = new RequestParams();
				taskParams.addBodyParameter("uid", User.getUserInfo().getUid());
				taskParams.addBodyParameter("token", T.getToken());
				taskParams.addBodyParameter("task_object", "礼包");
				taskParams.addBodyParameter("platform", "2");
				taskParams.addBodyParameter("task_type", "分享");
				taskParams.addBodyParameter("id", id);
				addRequestPost("https://api.example/app/task/check_task/", taskParams, Tag.create(4),false).request();
				T.updateUserInfo(User.getUserInfo().getUid());
			}
		}
			break;
		case 2:// 失败
			T.toast("分享失败");
			break;
		case 3:// 取消
			T.toast("取消分享");
			break;
		}
		return false;
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		// Wraps the outcome in a Message and posts it through UIHandler with this activity as the
		// callback, so handleMessage handles all three outcomes the same way.
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		// Unlike the other two callbacks, obj carries the Throwable here rather than the platform.
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}
}
