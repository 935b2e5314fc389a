/*
 * Shows the signed-in user's U-coin balance and a list of daily tasks fetched from the server, and
 * sends taps on each task to the screen that completes it. Every resume rebinds the views, builds
 * an empty row list with a new adapter and posts one request tagged 0. onResponse fills that list
 * with two fixed rows from the common section, then one row per special task. Each row is a string
 * map whose "state" marks its kind. onItemClick reads those maps back, expecting the fixed rows at
 * positions 0 and 1.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.MyTaskAdapter;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserTaskBean;
import com.zenvora.market2.model.UserTaskCommon;
import com.zenvora.market2.model.UserTaskSpecial;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class MyTaskActivity extends AsyncActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private RelativeLayout rl_hint;
	private TextView tv_info;
	private TextView tv_qb;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private MyTaskAdapter mAdapter;
	private List<Map<String, String>> mData;
	/**
	 * Read once when the activity object is built, so a later change of account is not seen by
	 * this instance.
	 */
	private String uid = User.getUserInfo().getUid();
	private RequestParams params;
	private UserTaskBean mBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_task);
		setTitle("今日任务");
		setLeft(R.drawable.slt_ic_back);
		setRight("收支明细");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so coming back from a task screen rebuilds the
		// list and requests the tasks again.
		initViews();
	}

	private void initViews() {
		rl_hint = find(R.id.rl_hint);
		tv_info = find(R.id.tv_info);
		tv_qb = find(R.id.tv_qb);
		// A score of -1 is shown as 0 rather than formatted; other values get locale grouping,
		// e.g. 12345 becomes "12,345U币" in an English locale.
		if (User.getUserInfo().getScore() == -1) {
			tv_qb.setText("0U币");
		} else {
			tv_qb.setText(NumberFormat.getIntegerInstance().format(
					User.getUserInfo().getScore())
					+ "U币");
		}
		// 1为完成
		if (User.getUserInfo().getIs_complete() == 0) {
			rl_hint.setVisibility(View.VISIBLE);
		} else {
			rl_hint.setVisibility(View.GONE);
		}
		tv_info.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tv_info.getPaint().setAntiAlias(true);// 抗锯齿
		tv_info.setOnClickListener(this);

		mPullListView = find(R.id.ptr_list);
		mListView = mPullListView.getRefreshableView();
		mListView.setDivider(null);
		mListView.setSelector(R.drawable.transparent);
		// A new list and adapter on each resume means rows from an earlier response are dropped
		// rather than added a second time.
		mData = New.list();
		mAdapter = new MyTaskAdapter(this, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("platform", "2");
		params.addBodyParameter("token", com.zenvora.market2.util.T.getToken());
		// Tag 0 is the only case onResponse handles.
		addRequestPost("https://api.market.example/app/user/user_task/", params, 0).request();
		mPullListView.setPullRefreshEnabled(false);
		// The progress dialog is dismissed only in the tag-0 branch of onResponse.
		DialogHelper.showPbarDialog(this);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		startActivity(new Intent(this, MyAccountActivity.class));
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			DialogHelper.hidePbarDialog();
			mBean = New.parse(data.getContent(), UserTaskBean.class);
			if (mBean != null && mBean.isSuccess()) {
				// These two rows must come first, because onItemClick picks install and check-in
				// by position 0 and 1, not by their state value.
				if (mBean.getInfo().getCommon() != null) {
					UserTaskCommon common = mBean.getInfo().getCommon();
					Map<String, String> map = New.map();
					// The icon is stored as the string form of a resource id number, which
					// res/values/public.xml keeps on this task's drawable.
					map.put("icon", "2130837606");
					map.put("name", "首次安装");
					map.put("state", "1");
					map.put("desc", "首次下载并安装游戏，可获得奖励");
					// The install task counts as done only when today's downloads equal the game
					// count exactly; with 3 of 5 it stays "0" and shows "(3/5)".
					if (common.getToday_down() == common.getGames()) {
						map.put("is_complete", "1");
					} else {
						map.put("is_complete", "0");
						map.put("sum", "(" + common.getToday_down() + "/"
								+ common.getGames() + ")");
					}
					mData.add(map);
					map = New.map();
					map.put("icon", "2130837610");
					map.put("name", "每日签到");
					map.put("state", "2");
					map.put("desc", "连续签到可获得额外奖励");
					map.put("reward", common.getSign_score() + "");
					map.put("is_complete", common.getIs_sign() + "");
					mData.add(map);
				}

				if (mBean.getInfo().getSpecial() != null) {
					List<UserTaskSpecial> list = mBean.getInfo().getSpecial();
					initDatasSpecial(list);

				}
				// The adapter is notified only after a successful parse; a failed or unsuccessful
				// response leaves the empty list on screen.
				mAdapter.notifyDataSetChanged();
			}
			break;

		}

	}

	/**
	 * Appends one row per special task after the fixed rows, turning numeric fields into strings
	 * with + "" and marking each row with state "3".
	 */
	private void initDatasSpecial(List<UserTaskSpecial> list) {
		for (UserTaskSpecial info : list) {
			Map<String, String> map = New.map();
			map.put("icon", info.getIcon());
			map.put("name", info.getTask_name());
			map.put("desc", info.getTask_desc());
			map.put("glid", info.getGlid());
			map.put("object", info.getTask_object());
			map.put("model", info.getTask_model() + "");
			map.put("type", info.getTask_type());
			map.put("day", info.getTimes_day() + "");
			map.put("number", info.getCumulative_number() + "");
			map.put("reward", info.getReward() + "");
			map.put("times", info.getComplete_times() + "");
			map.put("is_complete", info.getIs_complete() + "");
			map.put("state", "3");
			mData.add(map);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_info:
			startActivity(new Intent(this, AccountInfoActivity.class));
			break;
		}
	}

	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		// Both completion calls run, so the list leaves whichever pull state it is in once all
		// requests are done.
		mPullListView.onPullUpRefreshComplete();
		mPullListView.onPullDownRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
		switch (position) {
		case 0:
			// Switches the main screen to the category-rank tab and closes this screen so that tab is shown.
			MainActivity.mInstance.setTabSelection(MainActivity.TAB_CATEGORY_RANK);
			finish();
			break;
		case 1:
			startActivity(new Intent(this, CheckInActivity.class));
			break;
		default:
			Intent intent;
			// The task object picks the link kind passed to DataController: "游戏" (game) uses "1",
			// "礼包" (gift pack) uses "2", and anything else uses "3", each with the row's glid.
			if (map.get("object").equals("游戏")) {
				intent = DataController.getClassByLinkTo(this, "1",
						map.get("glid"));
			} else if (map.get("object").equals("礼包")) {
				intent = DataController.getClassByLinkTo(this, "2",
						map.get("glid"));
			} else {
				intent = DataController.getClassByLinkTo(this, "3",
						map.get("glid"));
			}
			// A null intent means no target screen was resolved for that link, so the tap does
			// nothing.
			if (intent != null) {
				startActivity(intent);
			}
			break;
		}
	}

}
