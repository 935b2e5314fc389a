/*
 * Shows a game's practical info, its description and a grid of recommended games, using data
 * handed in by loadData. loadData has to run before onViewCreated, because initViews reads info
 * and the grid rows come from mBean. If initViews throws, the host activity is finished. Each grid
 * row holds "icon", "name", "count" and "id", and tapping an item opens GameDetailActivity again
 * with that row's id as the "id" extra.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.GameDetailBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameInfoFragment extends AsyncFragment {
	private GameDetailActivity mActivity;
	/**
	 * Set only by loadData, and null until it runs.
	 */
	private GameDetailBean.GameDetailInfo info;

	private LinearLayout ll_demo_info;
	private TextView tv_demo_explain;
	private LinearLayout ll_game_intro;
	private TextView tv_game_intro;
	private GridView gv_gt_rcmd;

	private GameBean mBean;
	private List<Map<String, Object>> groupData;
	private QuickAdapter adapter;
	// 服务器请求
	private RequestParams params;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmt_game_info, container,
				false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (GameDetailActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any exception from initViews, such as one caused by info not yet being set, finishes the
		// host activity. The code after the catch still runs.
		try {
			initViews(getView());
		} catch (Exception e) {
			e.printStackTrace();
			mActivity.finish();
		}

		// Builds one row per index. The download count gets a text suffix, so a count of 1200
		// becomes "1200次下载".
		groupData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mBean.getList().size(); i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("icon", mBean.getInfo().get(i).getIcon());
			row.put("name", mBean.getInfo().get(i).getName());
			row.put("count", mBean.getInfo().get(i).getCount_dl() + "次下载");
			row.put("id", mBean.getInfo().get(i).getId());
			groupData.add(row);
		}

		adapter = new QuickAdapter(getActivity(), groupData,
				R.layout.item_search_gift_other, new String[] { "name", "icon",
						"count" }, new int[] { R.id.tv_name, R.id.ic_icon,
						R.id.tv_sum });

		gv_gt_rcmd.setAdapter(adapter);

		gv_gt_rcmd
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Reads the id back from the clicked row's map. String.valueOf turns a
						// non-string id into text, and a missing id into "null".
						String mId = String.valueOf(((Map<String, Object>) parent
								.getItemAtPosition(position)).get("id"));

						Intent intent = new Intent();
						intent.setClass(getActivity(), GameDetailActivity.class);
						intent.putExtra("id", mId);
						startActivity(intent);
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the grid reference once the fragment is destroyed.
		gv_gt_rcmd = null;
	}

	private void initViews(View root) throws Exception {
		ll_demo_info = root.findViewById(R.id.ll_demo_info);
		tv_demo_explain = root.findViewById(R.id.tv_demo_explain);

		ll_game_intro = root.findViewById(R.id.ll_game_intro);
		tv_game_intro = root.findViewById(R.id.tv_game_intro);

		gv_gt_rcmd = root.findViewById(R.id.gv_gt_rcmd);

		// 实用信息
		if (!TextUtils.isEmpty(info.getSwxx())) {
			tv_demo_explain.setText(info.getSwxx());
		}

		// 游戏介绍
		if (!TextUtils.isEmpty(info.getGame_desc())) {
			ll_game_intro.setVisibility(View.VISIBLE);
			tv_game_intro.setText(info.getGame_desc());
		}
	}

	/**
	 * Only stores the values. Nothing re-renders afterwards, so this must be called before the
	 * view is created.
	 */
	public void loadData(GameDetailBean.GameDetailInfo gameDetailInfo, GameBean bean) {
		this.info = gameDetailInfo;
		this.mBean = bean;
	}
}
