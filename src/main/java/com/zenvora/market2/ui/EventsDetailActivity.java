/*
 * Shows one activity's detail page, using the id passed in the launching Intent. It posts three
 * requests for the activity's info, its highlighted comments and the first page of the comment
 * list, and onResponse routes each reply by its Tag number to fill the header view and the
 * pull-to-load list. The bottom bar switches between posting a reply and jumping to a floor
 * number, and the share dialog sends content through ShareSDK. ShareSDK's callbacks are turned
 * into Messages and handled in handleMessage, which logs a successful share when the user is
 * logged in.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lidroid.xutils.http.RequestParams;
import com.mob.tools.utils.UIHandler;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.EventsCommentAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.ActivityCommentBean;
import com.zenvora.market2.model.ActivityCommentListBean;
import com.zenvora.market2.model.ActivityDetailBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.MyGridView;
import com.zenvora.market2.view.MyListView;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsDetailActivity extends AsyncActivity implements View.OnClickListener,
		PlatformActionListener, Handler.Callback {

	/**
	 * Most of these views live in the inflated header content view, not in the activity layout;
	 * tv_sum is in the activity layout and shows the floor total.
	 */
	private TextView tv_title, tv_avatar_name, tv_avatar_time, tv_content, tv_sum;
	/**
	 * Activity id from the "id" Intent extra; every request and every launched screen sends it
	 * back as "id".
	 */
	private String actid;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private MyGridView gv_img;
	private MyListView lv_win;
	private List<Map<String, Object>> imgData;
	private QuickAdapter mImgAdapter;
	private ActivityDetailBean mActivityDetailBean;
	private ActivityCommentBean mCommentBean;
	private ActivityCommentListBean mCommentListBean;
	/**
	 * Set together with mCommentListBean on each fresh first page; the duplicate-page check in
	 * onResponse requires both to be non-null.
	 */
	private ActivityCommentListBean firstBean;
	private EventsCommentAdapter mNewAdapter;
	private EventsCommentAdapter mWinAdapter;
	/**
	 * Shared request body for the list endpoint; load-more builds its paging body from it, and
	 * onActivityResult replaces it with a fresh id-only body.
	 */
	private RequestParams params;
	private LinearLayout ll_win, ll_new, ll_msg;
	private RelativeLayout rl_edt, rl_skip;
	private TextView tv_edt, tv_msg, tv_cancel, tv_confirm;
	private EditText et_edt;
	private Platform.ShareParams sp;
	/**
	 * Created by showShare; the share click cases dismiss it, so they depend on the dialog having
	 * been shown first.
	 */
	private DialogHelper dh;
	/**
	 * Kept so the image click listener can pass the whole split array to the viewer, not just the
	 * tapped item.
	 */
	private String [] imgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_events_detail);
		setTitle("活动详情");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_share);
		actid = getIntent().getStringExtra("id");
		initViews();
		// initViews must run first because initDatas binds the image adapter to gv_img, which
		// initViews looks up.
		initDatas();
		ShareSDK.initSDK(this);
	}

	/**
	 * The image list starts empty and is filled later by initInfoImageData; the adapter maps each
	 * row's "img" key to R.id.iv_img.
	 */
	private void initDatas() {
		imgData = New.list();
		mImgAdapter = new QuickAdapter(this, imgData,
				R.layout.item_activity_detail_img, new String[] { "img" },
				new int[] { R.id.iv_img });
		gv_img.setAdapter(mImgAdapter);

		params = new RequestParams();
		params.addBodyParameter("id", actid);
		// The three posts share one body and are told apart only by their Tag numbers 0, 1 and 2;
		// the request() call on the last one sends the queued batch.
		addRequestPost("http://api.gamemarket.example/app/activity/activity_info/", params, Tag.create(0));
		addRequestPost("http://api.gamemarket.example/app/activity/activity_comment_info/", params,
				Tag.create(1));
		addRequestPost("http://api.gamemarket.example/app/activity/activity_comment_list/", params,
				Tag.create(2)).request();
		// Hidden again in allRequestFinished once the batch completes.
		DialogHelper.showPbarDialog(EventsDetailActivity.this);
	}

	private void initViews() {
		mPullListView = find(R.id.pt_list);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);
		View view = App.getView(R.layout.act_events_detail_content);
		tv_title = view.findViewById(R.id.tv_title);
		tv_avatar_name = view.findViewById(R.id.tv_avatar_name);
		tv_avatar_time = view.findViewById(R.id.tv_avatar_time);
		tv_content = view.findViewById(R.id.tv_content);
		gv_img = view.findViewById(R.id.gv_img);
		lv_win = view.findViewById(R.id.lv_win);
		ll_win = view.findViewById(R.id.ll_win);
		ll_new = view.findViewById(R.id.ll_new);
		// The detail content becomes a list header, so it scrolls with the comments; the list
		// starts with no adapter until the first comment page arrives.
		mListView.addHeaderView(view);
		mListView.setAdapter(null);
		mListView.setSelector(R.drawable.transparent);
		// Only pull-up loading is used; the pull-down callback is left empty.
		mPullListView.setPullRefreshEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Asks for the next page using paging values DataController derives from
						// the current list bean; arg1 REQUEST_LOAD_MORE makes onResponse append
						// instead of replacing.
						addRequestPost(
								"http://api.gamemarket.example/app/activity/activity_comment_list/",
								DataController.buildLoadMoreUrl(params,
										mCommentListBean),
								Tag.create(2, REQUEST_LOAD_MORE))
								.request();
					}
				});

		ll_msg = find(R.id.ll_msg);
		rl_edt = find(R.id.rl_edt);
		tv_edt = find(R.id.tv_edt);
		tv_msg = find(R.id.tv_msg);
		rl_skip = find(R.id.rl_skip);
		tv_cancel = find(R.id.tv_cancel);
		tv_confirm = find(R.id.tv_confirm);
		tv_sum = find(R.id.tv_sum);
		et_edt = find(R.id.et_edt);

		tv_cancel.setOnClickListener(this);
		tv_confirm.setOnClickListener(this);
		tv_edt.setOnClickListener(this);
		ll_msg.setOnClickListener(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		 showShare();
	}

	/**
	 * Builds a new bottom dialog on each tap; the four platform views route their clicks to
	 * onClick in this activity.
	 */
	private void showShare() {
		dh = new DialogHelper(this);
		dh.setCancel(true);
		dh.setGravity(Gravity.BOTTOM);
		dh.setAnimation(R.style.DialogExitAnim);
		dh.setView(R.layout.dialog_share);
		dh.setOnClickClose(R.id.tv_cancel);
		dh.setViewValue(R.id.tv_weibo, this);
		dh.setViewValue(R.id.tv_weixin, this);
		dh.setViewValue(R.id.tv_wechatmoments, this);
		dh.setViewValue(R.id.tv_qq, this);
		dh.show();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		// Tag 0 is activity info, 1 is highlighted comments, 2 is the comment list, whether first
		// page or load-more.
		switch (tag.what) {
		case 0:
			mActivityDetailBean = New.parse(data.getContent(),
					ActivityDetailBean.class);
			if (mActivityDetailBean.isSuccess()) {
				ActivityDetailBean.ActivityDetailInfo mInfo = mActivityDetailBean.getInfo();
				tv_title.setText(mInfo.getAname());
				tv_avatar_name.setText(mInfo.getWriter());
				tv_avatar_time.setText(mInfo.getPubdate());
				tv_content.setText(mInfo.getContent());
				// The header reads "共N楼", where N is the comment total string as received, e.g.
				// "共12楼".
				tv_sum.setText("共" + mInfo.getComment_total() + "楼");
				if(!TextUtils.isEmpty(mInfo.getExpimg())){
					initInfoImageData(mInfo);
				}

				// A matching status shows the reply bar; any other status shows the floor-jump
				// panel and hides its cancel button, so the user cannot switch back to replying.
				if(mInfo.getStatus().equals("进行中")){
					rl_skip.setVisibility(View.GONE);
					rl_edt.setVisibility(View.VISIBLE);
				}else{
					rl_skip.setVisibility(View.VISIBLE);
					rl_edt.setVisibility(View.GONE);
					tv_cancel.setVisibility(View.GONE);
				}
				// With zero comments there is no floor to jump to, so confirm is disabled.
				if(mInfo.getComment_total().equals("0")){
					tv_confirm.setEnabled(false);
				}
			} else {
				// Failed info leaves the page, since the reply and share actions all read
				// mActivityDetailBean.
				T.toast("活动信息或服务器错误，请稍后再试！");
				onBackPressed();
			}
			break;
		case 1:
			mCommentBean = New.parse(data.getContent(),
					ActivityCommentBean.class);
			if (mCommentBean.isSuccess()) {
				ActivityCommentBean.ActivityComment mInfo = mCommentBean.getInfo();
				// The winners block stays hidden unless the win list has entries.
				if (!(mInfo.getWin().isEmpty())) {
					List<ActivityCommentBean.ActivityCommentInfo> info = mInfo
							.getWin();
					initCommentData(info, mWinAdapter, lv_win);
					ll_win.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 2:
			ActivityCommentListBean tmpBean = New.parseInfo(
					data.getContent(), ActivityCommentListBean.class);
			if (tmpBean.isSuccess()) {
				// Load-more hands the new page and the held bean to DataController.loadMore, then
				// refreshes the existing adapter.
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mCommentListBean, tmpBean);
				} else {
					mPullListView.setScrollLoadEnabled(true);
					// On a first-page reload, if the first comment id matches the one already
					// shown, nothing is new; break leaves the switch, keeping the old adapter and
					// skipping the visibility updates below.
					if (mCommentListBean != null && (firstBean != null)
							&& !mCommentListBean.getInfo().isEmpty()
							&& !tmpBean.getInfo().isEmpty()) {
						if (mCommentListBean
								.getInfo()
								.get(0)
								.getId()
								.equals(tmpBean
										.getInfo()
										.get(0)
										.getId())) {
							T.toast("暂时没有新内容哦!");
							break;
						}
					}
					// A fresh page replaces the whole list with a new adapter on the main
					// ListView.
					mCommentListBean = tmpBean;
					firstBean = tmpBean;
					mNewAdapter = new EventsCommentAdapter(this,
							mCommentListBean.getInfo());
					mListView.setAdapter(mNewAdapter);
				}
				mNewAdapter.notifyDataSetChanged();
			}

			// An empty or missing list turns off scroll loading and hides the newest-comments
			// block; otherwise T.isLoadMore decides from the size of the page just received
			// whether another page may exist.
			if (mCommentListBean == null
					|| mCommentListBean.getInfo().isEmpty()) {
				mPullListView.setScrollLoadEnabled(false);
				ll_new.setVisibility(View.GONE);
			} else {
				mPullListView.setScrollLoadEnabled(T.isLoadMore(
						tmpBean.getInfo().size(), tmpBean));
				ll_new.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	private void initCommentData(List<ActivityCommentBean.ActivityCommentInfo> infos,
			EventsCommentAdapter adapter, MyListView listview) {

		listview.setAdapter(new EventsCommentAdapter(this, infos));
	}

	/**
	 * Expimg is a comma-separated list of images; e.g. "a.jpg,b.jpg" gives two rows and two grid
	 * cells.
	 */
	private void initInfoImageData(ActivityDetailBean.ActivityDetailInfo mInfo) {
		// Clearing first keeps a repeated info reply from duplicating cells.
		imgData.clear();
		imgs = mInfo.getExpimg().split(",");
		for (String img : imgs) {
			Map<String, Object> map = New.map();
			map.put("img", img);
			imgData.add(map);
		}
		mImgAdapter.notifyDataSetChanged();
		gv_img.setVisibility(View.VISIBLE);
		gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(EventsDetailActivity.this,
						ImageViewActivity.class);
				intent.putExtra("images", imgs);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edt:
			// A reply needs a login; a guest is sent to LoginActivity and has to tap again
			// afterwards.
			if(!User.isLogin()){
				startActivity(new Intent(this, LoginActivity.class));
			}else{
				gotoEdtAct();
			}
			break;
		case R.id.ll_msg:
			rl_skip.setVisibility(View.VISIBLE);
			rl_edt.setVisibility(View.GONE);
			break;
		case R.id.tv_cancel:
			rl_skip.setVisibility(View.GONE);
			rl_edt.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_confirm:
			String floor = et_edt.getText().toString();
			if (TextUtils.isEmpty(floor)) {
				T.toast("您还没输入楼层呢！");
			} else if (floor.length() > 9 || Integer.valueOf(floor) > Integer
					.valueOf(mActivityDetailBean.getInfo().getComment_total())
					|| Integer.valueOf(floor) < 1) {
				T.toast("您是不是填错了？该楼层在火星呢！");
			} else {
				// The floor is passed on as the entered string, together with the total for the
				// target screen.
				Intent intent = new Intent(this,
						EventsCommentFloorActivity.class);
				intent.putExtra("id", actid);
				intent.putExtra("floor", floor);
				intent.putExtra("sum", mActivityDetailBean.getInfo()
						.getComment_total());
				startActivity(intent);
			}
			break;
			
			
		//分享 微博 新浪 QQ 微信
		case R.id.tv_qq:
			sp = new Platform.ShareParams();
			sp.setTitle(getString(R.string.app_name));
			sp.setTitleUrl(getString(R.string.share_weixin_url));
			sp.setText(getString(R.string.share_gift01) + mActivityDetailBean.getInfo().getShortname()
					+ getString(R.string.share_gift02)
					+ getString(R.string.share_weixin_url));
			sp.setImageUrl(mActivityDetailBean.getInfo().getHotpic());
			// Each share case builds new params from the loaded detail bean, registers this
			// activity for the result callbacks and dismisses the dialog; the share type values
			// are passed as they stand.
			Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
			sp.setShareType(1);
			qq.setPlatformActionListener(this);
			qq.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_weibo:
			sp = new Platform.ShareParams();
			sp.setText(getString(R.string.share_activity1)
					+ mActivityDetailBean.getInfo().getShortname() + getString(R.string.share_activity2)
					+ getString(R.string.share_weibo_url));
			sp.setSiteUrl(getString(R.string.share_weibo_url));
			sp.setImageUrl(mActivityDetailBean.getInfo().getHotpic());
			Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			weibo.setPlatformActionListener(this);
			weibo.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_weixin:
			sp = new Platform.ShareParams();
			sp.setText(getString(R.string.share_gift01) + mActivityDetailBean.getInfo().getShortname()
					+ getString(R.string.share_gift02)
					+ getString(R.string.share_weixin_url));
			sp.setUrl(getString(R.string.share_weixin_url));
			sp.setImageUrl(mActivityDetailBean.getInfo().getHotpic());
			sp.setTitle(getString(R.string.app_name));
			sp.setShareType(4);
			Platform weixin = ShareSDK.getPlatform(this, Wechat.NAME);
			weixin.setPlatformActionListener(this);
			weixin.share(sp);
			dh.dismiss();
			break;
		case R.id.tv_wechatmoments:
			sp = new Platform.ShareParams();
			sp.setText(getString(R.string.share_gift01) + mActivityDetailBean.getInfo().getShortname()
					+ getString(R.string.share_gift02)
					+ getString(R.string.share_weixin_url));
			sp.setUrl(getString(R.string.share_weixin_url));
			sp.setImageUrl(mActivityDetailBean.getInfo().getHotpic());
			sp.setShareType(1);
			Platform wechatmoments = ShareSDK.getPlatform(this,
					WechatMoments.NAME);
			wechatmoments.setPlatformActionListener(this);
			wechatmoments.share(sp);
			dh.dismiss();
			break;
		}
	}

	/**
	 * Opens the floor list with status, total and image flag from the loaded detail; it requires
	 * the info reply to have succeeded.
	 */
	public void gotoListAct() {
		Intent intent = new Intent(this, EventsCommentFloorActivity.class);
		intent.putExtra("id", actid);
		intent.putExtra("state",mActivityDetailBean.getInfo().getStatus());
		intent.putExtra("sum", mActivityDetailBean.getInfo().getComment_total());
		intent.putExtra("isimg", mActivityDetailBean.getInfo().getIsimg());
		startActivity(intent);
	}

	/**
	 * Request code 0 is the one onActivityResult checks for a finished reply.
	 */
	public void gotoEdtAct() {
		Intent intent = new Intent(this, EventsEditActivity.class);
		intent.putExtra("id", actid);
		intent.putExtra("isimg", mActivityDetailBean.getInfo().getIsimg());
		startActivityForResult(intent, 0);
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		DialogHelper.hidePbarDialog();
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 回复跟帖成功跳转加载一次数据
		 */
		if(requestCode == 0&&resultCode == 1){
			// The fresh body replaces the shared params, so later load-more pages start from this
			// reload.
			params = new RequestParams();
			params.addBodyParameter("id", actid);
			addRequestPost("http://api.gamemarket.example/app/activity/activity_comment_list/", params,
					Tag.create(2)).request();
			int total = Integer.valueOf(mActivityDetailBean.getInfo().getComment_total())+1;
			mActivityDetailBean.getInfo().setComment_total(total+"");
			tv_sum.setText("共"+total+"楼");
		}
	}

	/**
	 * Callback
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the outcome set by the callbacks below: 1 complete, 2 error, 3 cancel.
		switch (msg.arg1) {
		case 1: {
			// 成功
			T.toast("分享成功");
			// Only a logged-in user's share is recorded; the share log and task check both send
			// the uid and token, and the user info is then refreshed.
			if(User.isLogin()){
				RequestParams params = new RequestParams();
				params.addBodyParameter("uid", User.getUserInfo().getUid());
				params.addBodyParameter("token", T.getToken());
				params.addBodyParameter("platform", "2");
				addRequestPost("https://api.gamemarket.example/app/common/share_log/", params, Tag.create(3)); // sent by the request() below
				
				RequestParams taskParams = new RequestParams();
				taskParams.addBodyParameter("uid", User.getUserInfo().getUid());
				taskParams.addBodyParameter("token", T.getToken());
				taskParams.addBodyParameter("platform", "2");
				taskParams.addBodyParameter("task_object", "活动");
				taskParams.addBodyParameter("task_type", "分享");
				taskParams.addBodyParameter("id", actid);
				addRequestPost("https://api.gamemarket.example/app/task/check_task/", taskParams, Tag.create(4),false).request();
				T.updateUserInfo(User.getUserInfo().getUid());
			}
		}
			break;
		case 2: {
			// 失败
			T.toast("分享失败");
		}
			break;
		case 3: {
			// 取消
			T.toast("取消分享");
		}
			break;
		}
		// Returning false reports the message as not consumed.
		return false;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> arg2) {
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
		// On error the Throwable, not the platform, travels in obj.
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}

}
