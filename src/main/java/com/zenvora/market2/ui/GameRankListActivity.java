/*
 * Shows a paged list of games whose sort order is picked with three radio buttons, and opens a
 * game's detail screen when a row is tapped. initList builds a fresh row list and adapter and
 * wires pull-down to reload the first page and pull-up to fetch the next one. Results come back
 * through onResponse, keyed by Tag. A first-page result replaces mGameBean and the rows, while a
 * load-more result is merged into mGameBean and appended. createMapByModel turns each game into a
 * row map, and setViewValue overrides how the tips text and icon are bound.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class GameRankListActivity extends AsyncActivity implements
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		QuickAdapter.ViewBinder {

	private RadioGroup game_rGroup;
	private RadioButton hot_RadioButton, down_RadioButton, king_RadioButton;
	private PullToRefreshListView mPullListView;
	private ListView listview;
	/**
	 * Read from the intent extra "type" with default 0, and put into every request URL, both
	 * first-page and load-more.
	 */
	private int type = 0;
	private QuickAdapter mAdapter;
	/**
	 * Rows held by the current adapter; each initList call swaps in a new list, so rows must
	 * always be added to the current one.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * mGameBean gathers the loaded pages and feeds buildLoadMoreUrl; firstPageBean keeps the last
	 * accepted first page for the repeat check in onResponse.
	 */
	private GameBean mGameBean, firstPageBean;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_gamerank_list);
		setLeft(R.drawable.slt_ic_back);

		type = getIntent().getIntExtra("type", 0);

		title = getIntent().getStringExtra("title");

		setTitle(title);

		game_rGroup = findViewById(R.id.main_radio);

		hot_RadioButton = findViewById(R.id.ra_btn01);
		down_RadioButton = findViewById(R.id.ra_btn02);
		king_RadioButton = findViewById(R.id.ra_btn03);

		game_rGroup.setOnCheckedChangeListener(this);

		mPullListView = findViewById(R.id.ptr_list);
		mPullListView.setPullRefreshEnabled(true);
		mPullListView.setScrollLoadEnabled(true);

		listview = mPullListView.getRefreshableView();

		listview.setDivider(null);

		// Starts with the same order string that onCheckedChanged uses for hot_RadioButton.
		initList("rmtj");

	}

	/**
	 * Both refresh callbacks capture order, so the listener is set again on each call to follow
	 * the newly chosen sort.
	 */
	public void initList(final String order) {

		mData = New.list();

		mAdapter = new QuickAdapter(this, mData,
				R.layout.item_list_subject_detail, new String[] { "name",
						"icon", "score", "size", "count", "iv_download",
						"tv_tips", "v_download" }, new int[] {
						R.id.tv_name, R.id.iv_icon, R.id.ratingbar,
						R.id.tv_size, R.id.tv_count, R.id.iv_download,
						R.id.tv_tips, R.id.v_download });
		mAdapter.setViewBinder(this);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(this);

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

				performRequest(order);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Load-more runs only after a successful page is stored, because buildLoadMoreUrl
				// is given mGameBean.
				if (mGameBean != null && mGameBean.isSuccess()) {

					String url = "http://mobileapi.gamestore.example/index.php?tp=andv3/game3&op=newlist&type="
							+ type + "&order=" + order;

					// arg1 REQUEST_LOAD_MORE marks a load-more request
					addRequest(DataController.buildLoadMoreUrl(url, mGameBean),
							Tag.create(0, REQUEST_LOAD_MORE),
							User.getInstance().isLogin()).request();
				}

			}
		});
		mPullListView.doPullRefreshing(true, 500);
	}

	@Override
	public void allRequestFinished(
			Map<Object, IAsync.ResponseData> requestData) {

		super.allRequestFinished(requestData);
		if (mPullListView != null) {

			// Both completions are signalled because this one callback ends either kind of
			// refresh.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
		}

		hidePbar();
	}

	private void performRequest(String order) {

		// Always asks for page=1, and Tag.create(0) leaves arg1 unset, so onResponse handles the
		// result as a first page.
		addRequest(
				DataController
						.buildUrl(
								"http://mobileapi.gamestore.example/index.php?tp=andv3/game3&op=newlist&page=1&type="
										+ type + "&order=" + order,
								User.getInstance().isLogin()),
				Tag.create(0)).request();

	}

	@Override
	public void onResponse(IAsync.ResponseData data) {

		super.onResponse(data);

		Tag tag = (Tag) data.getTag();

		// Only tag 0 is handled; other tags fall through without effect.
		switch (tag.what) {
		case 0:

			GameBean gameBean = New.parse(data.getContent(), GameBean.class);

			if (gameBean != null && gameBean.isSuccess()) {

				// Tag arg1 REQUEST_LOAD_MORE is set only by the pull-up handler, so this branch appends the
				// page to mGameBean instead of replacing it, and the duplicate check below is
				// skipped.
				if (tag.arg1 == REQUEST_LOAD_MORE) {

					DataController.loadMore(mGameBean, gameBean);

				} else {

					// If the new first page starts with the same id as the stored one, for example
					// both start with id "42", a toast is shown and the break leaves mData and
					// both beans unchanged. An empty list on either side skips the check.
					if (gameBean != null && firstPageBean != null && !firstPageBean.getInfo().isEmpty() && !gameBean.getInfo().isEmpty()) {

						if (firstPageBean.getInfo().get(0).getId()
								.equals(gameBean.getInfo().get(0)
										.getId())) {
							T.toast("暂时没有新内容哦!");
							break;
						}

					}

					mGameBean = gameBean;
					firstPageBean = gameBean;
					// Cleared here and refilled by the loop below, so a reload replaces the rows
					// instead of doubling them.
					mData.clear();
				}

				for (GameBean.GameInfo info : gameBean.getInfo()) {

					DownloadModel model = info.createDownloadModel();

					this.mData.add(createMapByModel(model, null));
				}
				mAdapter.notifyDataSetChanged();
				// Scroll loading is turned on or off from this page's size, as T.isLoadMore
				// decides.
				mPullListView.setScrollLoadEnabled(T.isLoadMore(gameBean
						.getInfo().size(), gameBean));
			}
			break;

		}
	}

	/**
	 * 从实体对象创建Map
	 */
	public Map<String, Object> createMapByModel(DownloadModel model,
			Map<String, Object> map) {

		// Keys "name", "icon", "score", "size", "count", "iv_download" and "tv_tips" match the
		// adapter's key array. "id" is read by onItemClick and "model" by setViewValue. Passing an
		// existing map refills it in place.
		if (map == null) {
			map = New.map();
		}

		map.put("name", model.getName());
		map.put("icon", model.getIcon());
		map.put("score", model.getScore());
		map.put("size", model.getSize());
		map.put("count", model.getDownloads() + "人下载");
		map.put("tv_tips", DownloadModel.stateToString(model.getState()));
		map.put("iv_download", getBackgroundByState(model.getState()));
		map.put("progress", (int) model.getProgress());
		map.put("id", model.getId());
		map.put("tv_progress",
				T.roundFloat(model.getProgress()) + "%");
		map.put("model", model);
		return map;
	}

	/**
	 * 取得不同状态下的背景icon
	 */
	private static int getBackgroundByState(int state) {

		// Maps a download state to a button drawable. States 1 and 2 share one icon, as do 3 and
		// 5, and any unlisted value such as 6 returns 0.
		int id = 0;
		switch (state) {

		case 0:
			id = R.drawable.slt_ic_normal;
			break;
		case 1:
			id = R.drawable.slt_ic_stop;
			break;
		case 2:
			id = R.drawable.slt_ic_stop;
			break;
		case 3:
			id = R.drawable.slt_ic_continue;
			break;
		case 4:
			id = R.drawable.slt_ic_install;
			break;
		case 5:
			id = R.drawable.slt_ic_continue;
			break;
		case 7:
			id = R.drawable.slt_ic_update;
		}
		return id;
	}

	@Override
	public boolean setViewValue(View parent, View view, Object data,
			int position) {

		// Any view other than the two below returns false.
		boolean isHandled = false;
		if (view.getId() == R.id.tv_tips) {
			TextView tv_tips = (TextView) view;
			DownloadModel model = (DownloadModel) mData.get(position).get(
					"model");
			// Replaces the state text stored under "tv_tips" with the model's integral value.
			tv_tips.setText("+" + model.getIntegral() + "金币");
			isHandled = true;
		} else if (view.getId() == R.id.iv_icon) {
			ImageView iv_icon = (ImageView) view;
			// The icon is turned into a string by concatenation, so a null icon becomes the text
			// "null".
			ViewHelper.display(iv_icon, "" + mData.get(position).get("icon"),
					R.drawable.img_default_06);
			isHandled = true;
		}

		return isHandled;
	}

	public void onLeftClick(View v) {

		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (checkedId == hot_RadioButton.getId()) {
			// Clears the visible rows before initList swaps in the new adapter and starts a pull
			// refresh for the chosen order.
			listview.removeAllViewsInLayout();

			initList("rmtj");
		} else if (checkedId == down_RadioButton.getId()) {
			listview.removeAllViewsInLayout();

			initList("mdown");
		} else if (checkedId == king_RadioButton.getId()) {
			listview.removeAllViewsInLayout();

			initList("integral");
		}

		// This runs after initList has already swapped in a new empty list, so it clears that new
		// list; firstPageBean is reset so the first page of the new order is never taken for a
		// repeat.
		mData.clear();
		mAdapter.notifyDataSetChanged();
		firstPageBean = null;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The item is the row map built by createMapByModel, whose "id" came from model.getId()
		// and is cast to String here.
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);

		Intent intent = new Intent(this, GameDetailActivity.class);
		String gameId = (String) map.get("id");
		intent.putExtra("id", gameId);
		startActivity(intent);
	}

}
