/*
 * Shows one circle (圈子): a header with its icon, name, owner name, member count and join button,
 * above a pull-to-refresh list of posts. When the caller passes no GodInfo extra, only qid is
 * known, so a tag-5 request loads the header first and builds the list after it arrives. Every
 * network reply arrives in onResponse and is routed on Tag.what: 0 membership check, 1 join, 2
 * post page, 3 like, 4 collect call, 5 circle info. The godOnly flag adds "&omega=1" to both
 * first-page and load-more URLs. Pages accumulate in mGodDetailBean, refreshdata flattens them
 * into mData rows, and setViewValue binds each row view.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.GodBean;
import com.zenvora.market2.model.GodDetailBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.OnClickListenerWithTag;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class FindDetailActivity extends AsyncActivity implements
		QuickAdapter.ViewBinder, View.OnClickListener {
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private QuickAdapter mAdapter;
	private List<Map<String, Object>> mData;
	private ImageView icon;
	private TextView name, username, sum, join, bottom_tv;
	private GodBean.GodInfo info;
	private GodDetailBean mGodDetailBean;
	/**
	 * Set true only by a tag-0 reply whose msg is "1" or by a successful tag-1 join; posting from
	 * bottom_tv is refused while false.
	 */
	private boolean isJoin = false;
	/**
	 * Shared by the reply screen and the post screen; onActivityResult compares the incoming code
	 * against this field, so either one returning RESULT_OK reloads the list.
	 */
	private int requestCode = 291;
	/**
	 * Positions already liked in the all-posts list; a non-null entry disables that row's like
	 * view.
	 */
	public Map<Integer, Boolean> isSelected = New.map();
	/**
	 * Same as isSelected but for the god-only list, kept apart because the same position holds a
	 * different post in each list.
	 */
	public Map<Integer, Boolean> gisSelected = New.map();
	private String qid;

	private boolean godOnly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_detail);
		setTitle("大神圈");
		setLeft(R.drawable.slt_ic_back);
		setRight("只看大神");
		setRight(R.drawable.shape_finddetail_btn);
		setRightTextColor(getResources().getColor(R.color.orange));
		// If GodInfo is absent, header and list setup wait for the tag-5 reply; otherwise both run
		// right away.
		qid=getIntent().getStringExtra("qid");
		info = (GodBean.GodInfo) getIntent().getExtras().get("GodInfo");
		if (info == null) {
			addRequest(
					"http://mobileapi.market.example/index.php?tp=andv4/quan&op=oneinfo&qid="
							+ qid, Tag.create(5)).request();
		} else {
			this.initHeadView(info);
			initViews();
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
		// The right label names the action the next tap performs, so it reads the opposite of the
		// current mode.
		godOnly = !godOnly;
		if (!godOnly) {
			setRight("只看大神");
		} else {
			setRight("查看全部");
		}
		// Null while the header is still loading, because initViews has not run yet.
		if (mPullListView != null)
			mPullListView.doPullRefreshing(true, 0);

	}

	@Override
	public void onUserChanged(User user) {
		super.onUserChanged(user);
		// Rebuilding the header re-runs the membership check for the new user.
		if (info != null)
			this.initHeadView(info);
	}

	private void initHeadView(GodBean.GodInfo godInfo) {
		// The stored flag defaults to false, so the guide shows only when it was saved as true;
		// removing it makes later reads return false and the guide appears once.
		boolean isFirst = SharedPreferencesHelper.getBoolean(
				"isFirst_FindDetail", false);
		if (isFirst) {
			new DialogHelper(this, R.layout.dlg_explore_guide, true);
			SharedPreferencesHelper.remove("isFirst_FindDetail");
		}

		icon = find(R.id.iv_icon);
		name = find(R.id.tv_name);
		username = find(R.id.tv_username);
		sum = find(R.id.tv_count);
		join = find(R.id.tv_join);
		// Reads the field this.info rather than the parameter; every caller passes that same
		// object.
		ViewHelper.display(icon, this.info.getIcon(), R.drawable.img_default_06);
		User user = User.getInstance();
		// For a logged-in user, the tag-0 reply decides the join button's visibility; otherwise it
		// is shown outright.
		if (user.isLogin())
			addRequest(
					"http://mobileapi.market.example/index.php?tp=andv4/quan&op=checkquan&qid="
							+ info.getId() + "&uid=" + user.getUid(),
					Tag.create(0)).request();
		else
			join.setVisibility(View.VISIBLE);
		name.setText(info.getQname());
		username.setText(info.getGodname());
		sum.setText(info.getMcount() + "名成员");
		icon.setOnClickListener(this);
		join.setOnClickListener(this);
	}

	private void initViews() {
		mPullListView = find(R.id.ptr_list);
		mPullListView.setScrollLoadEnabled(true);
		mPullListView.setPullRefreshEnabled(true);
		bottom_tv = find(R.id.bottom_tv);
		mListView = mPullListView.getRefreshableView();
		// Removing the divider drawable and then setting a 5dp height leaves a blank 5dp gap
		// between posts.
		mListView.setDivider(null);
		mListView.setDividerHeight(T.dip2px(5));
		mListView.setPadding(0, T.dip2px(10),0,0);
		mListView.setFadingEdgeLength(0);
		mListView.setFastScrollEnabled(true);
		mListView.setSelector(R.drawable.transparent);
		mData = New.list();
		// Keys and view ids pair by index; the last four ids have empty keys, so their content
		// comes only from setViewValue.
		mAdapter = new QuickAdapter(this, mData,
				// 依次绑定每一个控件
				R.layout.item_findetail, new String[] { "icon", "username",
						"content", "time", "like_sum", "comment_sum", "", "",
						"", "" },
				new int[] { R.id.iv_img, R.id.tv_name, R.id.tv_content,
						R.id.tv_date, R.id.tv_like, R.id.tv_reply,
						R.id.v_reply, R.id.v_like, R.id.iv_72g,
						R.id.bottom_layout });
		mListView.setAdapter(mAdapter);
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down reloads the first page, and the tag-2 reply then replaces the
						// stored bean.
						performRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Load-more builds its URL from the pages held in mGodDetailBean; the
						// REQUEST_LOAD_MORE arg makes the tag-2 reply append instead of replace.
						if (godOnly)
							addRequest(
									DataController
											.buildLoadMoreUrl(
													"http://mobileapi.market.example/index.php?tp=andv4/quan&op=con&id="
															+ info.getId()
															+ "&omega=1",
													mGodDetailBean),
									Tag.create(2, REQUEST_LOAD_MORE),
									User.getInstance().isLogin()).request();
						else
							addRequest(
									DataController
											.buildLoadMoreUrl(
													"http://mobileapi.market.example/index.php?tp=andv4/quan&op=con&id="
															+ info.getId(),
													mGodDetailBean),
									Tag.create(2, REQUEST_LOAD_MORE),
									User.getInstance().isLogin()).request();
					}
				});
		bottom_tv.setOnClickListener(this);
		mAdapter.setViewBinder(this);
		// Starts the first load by code after a 500 ms delay, which runs onPullDownToRefresh.
		mPullListView.doPullRefreshing(true, 500);
	}

	/**
	 * Same URLs as load-more but without paging, and tags without arg1, so the reply replaces the
	 * current bean.
	 */
	private void performRequest() {
		if (godOnly)
			addRequest(
					"http://mobileapi.market.example/index.php?tp=andv4/quan&op=con&id="
							+ info.getId() + "&omega=1", Tag.create(2))
					.request();
		else
			addRequest(
					"http://mobileapi.market.example/index.php?tp=andv4/quan&op=con&id="
							+ info.getId(), Tag.create(2)).request();
	}

	/**
	 * Rebuilds every row from mGodDetailBean, so it needs a prior successful tag-2 reply. Each map
	 * also keeps the source object under "info", which setViewValue reads.
	 */
	private void refreshdata() {
		mData.clear();
		for (GodDetailBean.GodDetailInfo info : mGodDetailBean.getInfo()) {
			Map<String, Object> map = New.map();
			map.put("icon", info.getImg());
			map.put("username", info.getUsername());
			map.put("content", info.getContent());
			map.put("time", info.getPubdate());
			map.put("like_sum", info.getZan());
			map.put("comment_sum", info.getPls());
			map.put("omega", info.getOmega());
			map.put("href", info.getHref());
			map.put("flag", info.getFlag());
			map.put("info", info);
			mData.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both directions are completed because either kind of refresh may be pending; the view is
		// null until initViews runs.
		if (mPullListView != null) {
			mPullListView.onPullUpRefreshComplete();
			mPullListView.onPullDownRefreshComplete();
		}
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0: // 判断是否加入圈子
			BaseBean isJoinBean = New
					.parse(data.getContent(), BaseBean.class);
			if (isJoinBean.isSuccess()) {
				// A msg of "1" means the user is already a member.
				if (isJoinBean.getMsg().equals("1")) {
					isJoin = true;
					join.setVisibility(View.INVISIBLE);
				} else
					join.setVisibility(View.VISIBLE);
			} else {
				T.toast(isJoinBean.getMsg());
			}
			break;
		case 1: // 加入圈子
			BaseBean joinBean = New.parse(data.getContent(), BaseBean.class);
			if (joinBean.isSuccess()) {
				isJoin = true;
				join.setVisibility(View.INVISIBLE);
				// After a successful join, a tag-4 collect request is sent with ctype "1"; its
				// success sets the push tag to the circle name.
				addRequest(
						buildUrl(User.getInstance().getUid(), info.getQname(),
								"1"), Tag.create(4)).request();
			}
			// Shown for both success and failure.
			T.toast(joinBean.getMsg());
			break;
		case 2: // 查询大神消息列表
			GodDetailBean tmpBean = New.parse(data.getContent(),
					GodDetailBean.class);
			if (tmpBean.isSuccess()) {
				// arg1 is set only on load-more tags, which selects append over replace.
				if (tag.arg1 == REQUEST_LOAD_MORE)
					DataController.loadMore(mGodDetailBean, tmpBean);
				else
					mGodDetailBean = tmpBean;
				refreshdata();
				// T.isLoadMore decides from the size of this reply's page whether scroll loading
				// stays on.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
						.getInfo().size(), tmpBean));
			}
			break;
		case 3: // 点赞
			BaseBean zanBean = New.parse(data.getContent(), BaseBean.class);
			// The row position captured when the like was tapped. On success the local count rises
			// by 1 (12 becomes 13) with no refetch.
			int position = tag.arg1;
			if (zanBean.isSuccess()) {
				GodDetailBean.GodDetailInfo info = mGodDetailBean.getInfo().get(position);
				info.setZan(info.getZan() + 1);
				refreshdata();
			} else
				T.toast(zanBean.getMsg());
			break;
		case 4:// 组名
			BaseBean jgBean = New.parse(data.getContent(), BaseBean.class);
			if (jgBean.isSuccess())
				T.Set_JpushTag(FindDetailActivity.this, this.info.getQname());
			break;
		case 5: // 查询大神列表
			GodBean mGodBean = New.parse(data.getContent(), GodBean.class);
			if (mGodBean.isSuccess()) {
				// The first entry of the reply becomes the header info, and the list is built only
				// now.
				this.info = mGodBean.getInfo().get(0);
				initHeadView(this.info);
				initViews();
			} else {
				T.toast(mGodBean.getMsg());
			}
		}

	}

	@Override
	public boolean setViewValue(View parent, final View view, Object data,
			final int position) {
		// The data argument is not used; every value comes from the row map's "info" object.
		final Map<String, Object> map = mData.get(position);
		final GodDetailBean.GodDetailInfo mGodDetailInfo = (GodDetailBean.GodDetailInfo) map.get("info");
		final boolean byGod;
		// An omega of "1" marks a post by the circle's owner, and the branches below style it
		// differently.
		if (mGodDetailInfo.getOmega().equals("1"))
			byGod = true;
		else
			byGod = false;
		switch (view.getId()) {
		case R.id.iv_img:
			ImageView iv_icon = (ImageView) view;
			final String uri = mGodDetailInfo.getImg();
			if (!TextUtils.isEmpty(uri)) {
				ViewHelper.display(iv_icon, uri, R.drawable.img_default_07);
				iv_icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FindDetailActivity.this,
								ImageViewActivity.class);
						String[] str = { uri };
						intent.putExtra("images", str);
						startActivity(intent);
					}
				});
				iv_icon.setVisibility(View.VISIBLE);
			} else
				iv_icon.setVisibility(View.GONE);
			return true;
		case R.id.tv_name:
			TextView name = (TextView) view;
			if (byGod) {
				name.setTextColor(getResources().getColor(R.color.orange));
				// Owner posts show the header's godname instead of the poster's username.
				name.setText(info.getGodname());
			} else {
				name.setTextColor(getResources().getColor(
						R.color.subject_text_color));
				name.setText(mGodDetailInfo.getUsername());
			}
			return true;
		case R.id.tv_content:
			TextView tv_content = (TextView) view;
			if (byGod) {
				tv_content.setBackgroundColor(getResources().getColor(
						R.color.background));
				// The href is converted with Integer.valueOf and passed with the flag to
				// DataController.getClassByHref to build the Intent to open.
				if (!TextUtils.isEmpty(mGodDetailInfo.getHref()))
					tv_content
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startActivity(DataController
											.getClassByHref(
													FindDetailActivity.this,
													Integer.valueOf(mGodDetailInfo
															.getHref()),
													mGodDetailInfo.getFlag()));
								}
							});
			} else {
				// Other posts open their full text in a dialog. Tapping the text closes it, and it
				// uses the window attributes set below.
				tv_content.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DialogHelper dh = new DialogHelper(
								FindDetailActivity.this, R.style.Mydialog);
						dh.setView(App.getView(R.layout.act_textview));
						dh.setOnClickClose(R.id.tv_content);
						dh.setCancel(true);
						dh.setViewValue(R.id.tv_content,
								mGodDetailInfo.getContent());
						dh.show();
						getWindowManager().getDefaultDisplay();
						// Sets full width, wrapped height and 0.7 dim on the activity window's
						// attributes, then passes them to T.setDialogParameter.
						WindowManager.LayoutParams p = getWindow().getAttributes();
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						p.width = ViewGroup.LayoutParams.MATCH_PARENT;
						p.dimAmount = 0.7f;
						T.setDialogParameter(dh, FindDetailActivity.this, p);
					}
				});
				// Views are recycled, so each branch sets the background explicitly.
				tv_content.setBackgroundColor(Color.TRANSPARENT);
			}
			tv_content.setText(mGodDetailInfo.getContent());
			return true;
		case R.id.iv_72g:
			if (byGod)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.INVISIBLE);
			return true;
		case R.id.v_reply:
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FindDetailActivity.this,
							ReplyFindCommentsActivity.class);
					// The circle id is stamped on the post before it is handed to the reply
					// screen.
					mGodDetailInfo.setQid(FindDetailActivity.this.info.getId());
					intent.putExtra("info", mGodDetailInfo);
					startActivityForResult(intent, requestCode);
				}
			});
			if (byGod)
				view.setVisibility(View.INVISIBLE);
			else
				view.setVisibility(View.VISIBLE);
			return true;
		case R.id.v_like:
			// Enabled only if this position has no like recorded in the current mode's map.
			if (godOnly)
				view.setEnabled(gisSelected.get(position) == null);
			else
				view.setEnabled(isSelected.get(position) == null);

			// The tag (3, position) is reused as the request tag through getTag(), so response
			// case 3 knows which row to update.
			view.setOnClickListener(new OnClickListenerWithTag(Tag.create(3,
					position)) {
				@Override
				public void onClick(View v) {
					User user = User.getInstance();
					if (user.isLogin()) {
						addRequest(
								"http://mobileapi.market.example/index.php?tp=andv4/quan&op=zan&uid="
										+ user.getUid() + "&tid="
										+ mGodDetailInfo.getId(), getTag())
								.request();
						// The position is recorded and the view disabled before any reply; a
						// failed like only toasts and the view stays disabled.
						if (godOnly)
							gisSelected.put(position, true);
						else
							isSelected.put(position, true);
						view.setEnabled(false);
					} else
						startActivity(new Intent(FindDetailActivity.this,
								LoginActivity.class));
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_tv:
			if (User.getInstance().isLogin()) {
				// Posting needs both a login and membership.
				if (isJoin) {
					Intent i = new Intent(FindDetailActivity.this,
							CommentImageActivity.class);
					i.putExtra("id", info.getId());
					startActivityForResult(i, requestCode);
				} else {
					T.toast("您还没加入该圈子！");
				}
			} else
				startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.iv_icon:
			Intent intent = new Intent(FindDetailActivity.this,
					GameDetailActivity.class);
			intent.putExtra("id", info.getGid());
			startActivity(intent);
			break;
		case R.id.tv_join:
			if (User.getInstance().isLogin())
				addRequest(
						"http://mobileapi.market.example/index.php?tp=andv4/quan&op=addquan&qid="
								+ info.getId() + "&uid="
								+ User.getInstance().getUid() + "&gid="
								+ info.getGid(), Tag.create(1)).request();
			else
				startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK return from either the reply or the post screen switches back to all posts
		// and reloads.
		if (this.requestCode == requestCode) {
			if (resultCode == RESULT_OK) {
				godOnly = false;
				mPullListView.doPullRefreshing(true, 0);
			}
		}
	}

	/**
	 * Builds the collect URL from xUtils query parameters; it is called only after a successful
	 * join.
	 */
	private static String buildUrl(String uid, String name, String ctype) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("tp", "andv4/jgts");
		params.addQueryStringParameter("op", "collect");
		params.addQueryStringParameter("uid", uid);
		params.addQueryStringParameter("cname", name);
		params.addQueryStringParameter("ctype", ctype);
		return Request.getUrlWithQueryString("http://mobileapi.market.example/index.php", params);
	}
	

}
