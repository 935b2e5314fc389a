/*
 * Shows one event's detail screen. onCreate queues three requests (the event details, one related
 * event and the newest comment) and sends them together. onResponse fills each section as its
 * tagged reply arrives, and the progress bar is hidden once all replies are in. The details reply
 * sets eventsinfo, imActivityBean, isJoin and voteList, which the click handlers, gotoActivity and
 * the vote-row binder read later, so most actions only work fully after that reply. Signing up
 * either goes through a server check (the campaign request) or opens EventsApplyActivity directly,
 * and child screens report back through onActivityResult.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.CommentBean;
import com.zenvora.market2.model.EventApplyBean;
import com.zenvora.market2.model.EventsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.MyListView;

import java.util.List;
import java.util.Map;

/**
 * 所有活动详情页
 * 
 */

public class EventsDetailsActivity extends AsyncActivity implements
		View.OnClickListener, QuickAdapter.ViewBinder {
	/**
	 * Shared request code for every child screen started for a result here (writing a comment, the
	 * comment list, sign-up); onActivityResult tells their outcomes apart only by result code.
	 */
	public static final int COMMENT_REQUST_CODE = 0x1001;
	/**
	 * Result code meaning the child returned a new comment in the "CommendInfo" extra, which
	 * replaces the single comment shown.
	 */
	public static final int COMMENT_RESULT_CODE = 0x1002;
	/**
	 * Result code that makes this screen request the event details again, so the joined state and
	 * vote percentages are refreshed.
	 */
	public static final int EVENTS_RESULT_CODE = 0x1004;
	private TextView winning;
	private TextView tv_apply_btn;
	private TextView tv_topname;
	private TextView tv_topperson;
	private LinearLayout ll_vote;
	// 内容介绍
	private TextView tv_content;

	// 参与方式
	private TextView tv_cyfs;

	// 其他活动
	private TextView tv_elsename;
	private TextView tv_elsprize;
	private TextView tv_elsget;
	private TextView tv_more;
	private TextView cm_name;
	private TextView cm_content;
	private TextView cm_time;
	private LinearLayout comment_layout;
	private ImageView iv_topimg;
	private ImageView iv_elseimg;
	private ImageView iv_eximg;
	// 投票列表
	private MyListView mListView;
	private QuickAdapter mAdapter;
	/**
	 * Stays null until the user is logged in; onUserChanged fills it after a login.
	 */
	private String uid;
	private String actid;
	private String actorder;
	private EventsBean.EventsInfo eventsinfo;// 第一个活动数据实体
	private EventApplyBean applyBean;
	private EventsBean eventsBean;
	/**
	 * Copied from the event's isact flag; while it is false, the vote rows show 0% and an empty
	 * bar instead of the real share.
	 */
	private boolean isJoin;
	private EventsBean imActivityBean;
	private List<Map<String, Object>> mData;
	/**
	 * Starts as an empty list so gotoActivity can test it before the details reply arrives; that
	 * reply replaces it with the server's vote list.
	 */
	private List<EventsBean.EventsVoteInfo> voteList = New.list();
	private boolean applyAfterLogin;// 未登录时点了报名，登录后继续报名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activitydetails);

		setTitle("活动详情");
		setLeft(R.drawable.slt_ic_back);
		setRight(R.drawable.slt_ic_comment);

		// Both extras come from the screen that opened this one (the event list or the
		// related-event link); they key the detail, comment and related-event requests.
		actid = getIntent().getStringExtra("id");
		actorder = getIntent().getStringExtra("actorder");
		// 报名或前往
		tv_apply_btn = findViewById(R.id.tv_apply_btn);
		tv_apply_btn.setOnClickListener(this);
		winning = findViewById(R.id.linear_win);
		winning.setOnClickListener(this);
		// 更多评论
		tv_more = findViewById(R.id.cm_more);
		tv_more.setOnClickListener(this);
		cm_name = findViewById(R.id.cm_name);
		cm_content = findViewById(R.id.cm_content);
		cm_time = findViewById(R.id.cm_time);
		comment_layout = findViewById(R.id.comment_layout);
		comment_layout.setOnClickListener(this);
		iv_eximg = findViewById(R.id.iv_eximg);

		ll_vote = findViewById(R.id.ll_vote);
		mListView = findViewById(R.id.lv_vote);

		// Each row map's "tppic", "tpmc", "pb" and "count" entries are bound to the image, name,
		// progress bar and percent views of the row layout; refreshdata fills these maps.
		mData = New.list();
		mAdapter = new QuickAdapter(this, mData, R.layout.item_list_events_vote,
				new String[] { "tppic", "tpmc", "pb", "count" }, new int[] {
						R.id.iv_tppic, R.id.tv_tpmc, R.id.pb_count,
						R.id.tv_count });

		mListView.setAdapter(mAdapter);

		if (User.getInstance().isLogin()) {
			uid = User.getInstance().getUid();
		}

		// The three requests are only queued here; request() sends them, and each reply comes back
		// to onResponse under its tag.
		addRequest(
				"http://mobileapi.gameshop.example/index.php?tp=andv4/actinfo&op=actcon&actid=" + actid + "&uid="
						+ uid, TAG_ACTCON);// 活动
		addRequest(
				"http://mobileapi.gameshop.example/index.php?tp=andv4/actinfo&op=relact&actorder=" + actorder,
				TAG_RELACT);// 其他活动
		addRequest(
				"http://mobileapi.gameshop.example/index.php?tp=andv4/actinfo&op=comment&actid=" + actid
						+ "&attr=one", TAG_COMMENT);// 活动评论(一条)
		request();
		showPbar();
	}

	@Override
	public void allRequestFinished(
			Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		hidePbar();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();

		switch (tag) {
		case TAG_ACTCON:
			// 活动详情
			imActivityBean = New.parse(data.getContent(), EventsBean.class);
			// Only the first info entry is used as the event shown on this screen.
			eventsinfo = imActivityBean.getInfo().get(0);

			iv_topimg = findViewById(R.id.iv_img);
			ViewHelper.display(iv_topimg, eventsinfo.getHotpic(),
					R.drawable.img_default_02);

			tv_topname = findViewById(R.id.tv_text01);
			tv_topname.setText(eventsinfo.getBname());

			tv_content = findViewById(R.id.tv_text2);
			tv_content.setText(eventsinfo.getContent());

		
			tv_cyfs = findViewById(R.id.tv_text4);
			tv_cyfs.setText(eventsinfo.getCyfs());

			// expimg
			if (!TextUtils.isEmpty(eventsinfo.getExpimg())) {
				ViewHelper.display(iv_eximg, eventsinfo.getExpimg(),
						R.drawable.img_default_07);
				iv_eximg.setVisibility(View.VISIBLE);
				iv_eximg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							Intent intent = new Intent(EventsDetailsActivity.this,
								ImageViewActivity.class);
						String[] imageUrls = new String[]{eventsinfo.getExpimg()};
						intent.putExtra("images", imageUrls );
						startActivity(intent);
					}
				});
			}

			tv_topperson = findViewById(R.id.tv_text02);
			// When usinginp is set, inp is placed in front of the sign-up count; otherwise only
			// the total is shown.
			if (eventsinfo.getUsinginp()) {
				tv_topperson.setText(eventsinfo.getInp()
						+ eventsinfo.getTotal() + "人报名");
			} else
				tv_topperson.setText(eventsinfo.getTotal() + "人报名");
			isJoin = eventsinfo.getIsact();
			// The vote section is shown only when the event has vote options, and their
			// percentages are computed against the event's total sign-ups.
			voteList = imActivityBean.getTpinfo();
			if (!voteList.isEmpty()) {
				ll_vote.setVisibility(View.VISIBLE);
				refreshdata(voteList, eventsinfo.getTotal());
				// The binder is attached here, after isJoin has been set, so the rows it binds use
				// the joined state from this reply.
				mAdapter.setViewBinder(this);
				mAdapter.notifyDataSetChanged();
			} else
				ll_vote.setVisibility(View.GONE);

			// The apply button is relabelled with bname and made clickable once details exist;
			// onClick also checks eventsinfo for null before acting.
			tv_apply_btn.setText(imActivityBean.getInfo().get(0).getBname());
			tv_apply_btn.setClickable(true);
			// The prize-record entry is made visible only when isopen is true.
			if (imActivityBean.getInfo().get(0).getIsopen())
				winning.setVisibility(View.VISIBLE);

			break;

		case TAG_RELACT:
			// 显示其他活动
			eventsBean = New.parse(data.getContent(), EventsBean.class);
			// Only the first related event is shown; its id and actorder are reused when the block
			// is tapped.
			EventsBean.EventsInfo info = eventsBean.getInfo().get(0);

			LinearLayout layout = findViewById(R.id.other_events_layout);
			layout.setOnClickListener(this);

			iv_elseimg = findViewById(R.id.iv_img2);
			ViewHelper.setViewValue(iv_elseimg, info.getApic());

			tv_elsename = findViewById(R.id.tv_text08);
			tv_elsename.setText(info.getAname());

			tv_elsprize = findViewById(R.id.tv_text09);
			tv_elsprize.setText(info.getShortname());

			tv_elsget = findViewById(R.id.tv_text11);
			tv_elsget.setText(info.getTotal() + "人已参加");

			break;

		case TAG_CAMPAIGN: {
			// Reply to the sign-up check sent by gotoActivity. On success, the apply screen
			// receives this reply together with the event details; otherwise the server's message
			// is shown as a toast.
			applyBean = New.parse(data.getContent(), EventApplyBean.class);
			if (applyBean.isSuccess()) {
				Intent intent = new Intent(this,
						EventsApplyActivity.class);
				intent.putExtra("EventApplyBean", applyBean);
				intent.putExtra("actid", actid);
				intent.putExtra("EventsBean", imActivityBean);
				startActivityForResult(intent, COMMENT_REQUST_CODE);
			} else {
				T.toast(applyBean.getMsg());
			}
			break;
		}

		case TAG_COMMENT: {
			// 评论
			CommentBean commentBean = New
					.parse(data.getContent(), CommentBean.class);
			// The comment block is hidden when the reply fails or the list is empty; otherwise it
			// shows the first comment.
			if (commentBean.isSuccess()) {
				if (!commentBean.getInfo().isEmpty()) {
					CommentBean.CommendInfo commendInfo = commentBean.getInfo()
							.get(0);
					cm_name.setText(commendInfo.getUsername());
					cm_content.setText(commendInfo.getContent());
					cm_time.setText(commendInfo.getCommentTime());
					comment_layout.setVisibility(View.VISIBLE);
				} else {
					comment_layout.setVisibility(View.GONE);
				}
			} else {
				comment_layout.setVisibility(View.GONE);
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case COMMENT_REQUST_CODE:

			if (resultCode == COMMENT_RESULT_CODE) {
				// Assumes the child always puts a CommendInfo extra when it returns
				// COMMENT_RESULT_CODE.
				CommentBean.CommendInfo info = (CommentBean.CommendInfo) data.getExtras()
						.get("CommendInfo");
				cm_name.setText(info.getUsername());
				cm_content.setText(info.getContent());
				cm_time.setText(info.getCommentTime());
			} else if (resultCode == EVENTS_RESULT_CODE) {
				// Only the details request is sent again; the related event and the comment stay
				// as they were.
				addRequest(
						"http://mobileapi.gameshop.example/index.php?tp=andv4/actinfo&op=actcon&actid=" + actid
								+ "&uid=" + uid, TAG_ACTCON).request();
			}
			break;

		default:
			break;
		}

	}

	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		// 跳转至活动评论
		if (User.getInstance().isLogin()) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("url", "http://mobileapi.gameshop.example/index.php"
					+ "?tp=andv4/actinfo&op=wcomment&actid=" + actid);
			intent.putExtra("title", "活动评论");
			startActivityForResult(intent, COMMENT_REQUST_CODE);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}

	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		uid = user.getUid();
		// Resumes a sign-up the user started while logged out; the flag is cleared first so the
		// sign-up runs once per tap.
		if (applyAfterLogin) {
			applyAfterLogin = false;
			gotoActivity("EventsApplyActivity");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_apply_btn:
			// Checks run in this order: login, already joined, then isopen (treated here as
			// ended). After that, an href of 0 opens the in-app apply flow, and any other href
			// opens the screen DataController picks from href and flag.
			if (!User.getInstance().isLogin()) {
				applyAfterLogin = true;
				startActivity(new Intent(this, LoginActivity.class));
			} else if (eventsinfo != null) {
				if (eventsinfo.getIsact()) {
					T.toast("您已经参加过该活动了");
				} else if (eventsinfo.getIsopen()) {
					T.toast("活动已过期，看看其他活动吧！");
				} else {
					if (eventsinfo.getHref() == 0) {
						gotoActivity("EventsApplyActivity");
					} else {
						startActivity(DataController.getClassByEvents(this,
								eventsinfo.getHref(), eventsinfo.getFlag()));
					}
				}
			}
			break;
		case R.id.linear_win:// 领奖记录
			// Relies on the details reply having set imActivityBean; the prize records open only
			// once isopen is true.
			EventsBean.EventsInfo info = imActivityBean.getInfo().get(0);
			if(!info.getIsopen()){
				T.toast("还未到开奖时间！");
				return;
			}
			Intent intent=new Intent();
			intent.putExtra("actid", info.getId());
			intent.putExtra("img", info.getHotpic());
			intent.putExtra("bname", info.getBname());
			intent.putExtra("total", info.getTotal());
			intent.setClass(this,WinningActivity.class);
			startActivity(intent);
			break;
		case R.id.other_events_layout:
			// Opens a fresh copy of this screen for the related event and finishes this one, so
			// Back does not return to the previous event.
			Intent i = new Intent(this, EventsDetailsActivity.class);
			i.putExtra("id", eventsBean.getInfo().get(0).getId());
			i.putExtra("actorder", eventsBean.getInfo().get(0).getActorder());
			startActivity(i);
			finish();
			break;
		case R.id.comment_layout:
			gotoActivity("CommentMoreActivity");
			break;
		case R.id.cm_more:
			gotoActivity("CommentMoreActivity");
			break;

		default:
			break;
		}

	}

	private void gotoActivity(String activityName) {
		if (activityName.equals("CommentMoreActivity")) {
			Intent intent = new Intent(this, CommentMoreActivity.class);
			intent.putExtra("actid", actid);
			startActivityForResult(intent, COMMENT_REQUST_CODE);
		} else if (activityName.equals("EventsApplyActivity")) {
			// Events without vote options need a server-side sign-up check first, and its reply
			// lands in the TAG_CAMPAIGN case. Events with votes open the apply screen directly
			// with the loaded details.
			if (voteList.isEmpty()) {
				addRequest(
						"http://mobileapi.gameshop.example/index.php?tp=andv4/actinfo&op=campaign&actid=" + actid
								+ "&uid=" + uid + "&code="
								+ T.addKey(uid), TAG_CAMPAIGN).request();
			} else {
				Intent intent = new Intent(this,
						EventsApplyActivity.class);
				intent.putExtra("EventsBean", imActivityBean);
				intent.putExtra("actid", actid);
				startActivityForResult(intent, COMMENT_REQUST_CODE);
			}
		}
	}

	/**
	 * Rebuilds the row maps with each option's share of total, rounded to a whole percent. For
	 * example, count "3" with total 8 gives 3/8*100 = 37.5, which rounds to 38 and is stored as
	 * "38" for the bar and "38%" for the label. A count of "0" or a total of 0 gives "0" and "0%"
	 * without dividing.
	 */
	private void refreshdata(List<EventsBean.EventsVoteInfo> list, int total) {
		mData.clear();

		for (EventsBean.EventsVoteInfo info : list) {
			Map<String, Object> map = New.map();
			map.put("id", info.getId());
			map.put("tpmc", info.getTpmc());
			map.put("tppic", info.getTppic());
			if (!info.getCount().equals("0") && total != 0) {
				long count = Math.round((Double.valueOf(info.getCount())
						/ total * 100));
				map.put("pb", count + "");
				map.put("count", count + "%");
			} else {
				map.put("pb", "0");
				map.put("count", "0%");
			}
			mData.add(map);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds only the percent label, the option image and the progress bar; returning false for
	 * other views leaves them to the adapter's default binding.
	 */
	@Override
	public boolean setViewValue(View parent, View view, final Object data,
			int position) {
		boolean bound = true;
		switch (view.getId()) {

		case R.id.tv_count:
			String sum = (String) data;
			TextView tv = (TextView) view;
			if (isJoin) {
				tv.setText(sum);
			} else
				tv.setText("0%");
			break;

		case R.id.iv_tppic:
			final String url = (String) data;
			ImageView iv = (ImageView) view;
			ViewHelper.display(iv, url, R.drawable.img_default_06);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						Intent intent = new Intent(EventsDetailsActivity.this,
								ImageViewActivity.class);
						String[] imageUrls = new String[]{url};
						intent.putExtra("images", imageUrls );
						startActivity(intent);
				}
			});
			break;
		case R.id.pb_count:
			ProgressBar pb = (ProgressBar) view;
			// The "pb" entry is the rounded percent stored as text by refreshdata, so it parses as
			// an int.
			int count = Integer.valueOf((String) data);
			pb = setDrawable(pb, position);
			if (isJoin) {
				pb.setProgress(count);
			} else
				pb.setProgress(0);
			break;
		default:
			bound = false;
		}
		return bound;
	}

	/**
	 * Picks one of five bar colours by row position, repeating every five rows: position 7 gives 7
	 * % 5 = 2, which is blue. A negative position would fall to the default case and keep the
	 * current drawable.
	 */
	public ProgressBar setDrawable(ProgressBar pb, int pos) {
		switch (pos % 5) {
		case 0:
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.layer_progressbar_red));
			break;
		case 1:
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.layer_progressbar_green));
			break;
		case 2:
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.layer_progressbar_blue));
			break;
		case 3:
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.layer_progressbar_violet));
			break;
		case 4:
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.layer_progressbar_orange));
			break;
		default:
			break;
		}
		return pb;
	}
	/**
	 * Request tags that onResponse matches on; they must stay distinct (0, 1, 2 and 4).
	 */
	private static final int TAG_ACTCON = 0;
	private static final int TAG_RELACT = 1;
	private static final int TAG_COMMENT = 4;
	private static final int TAG_CAMPAIGN = 2;

}
