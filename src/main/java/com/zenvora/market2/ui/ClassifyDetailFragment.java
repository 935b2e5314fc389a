/*
 * Lists the games of one category, sorted by an "order" value, with pull-down refresh, pull-up
 * paging and a download control on each row. The category type comes from the host activity, and
 * both kinds of request use tag what 0. onResponse either replaces the rows or appends a page to
 * them, building each row with createMapByModel from a game's DownloadModel. setViewValue binds
 * the download button, icon and tip text from the row's model. A download click sends the row
 * position in Tag arg1, and onDownload uses it to update that row on the UI thread. The download
 * listener is added in onResume and removed in onPause.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.GameBean.GameInfo;
import com.zenvora.market2.model.User;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DownloadServiceConnection;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

/**
 * 分类Fragment
 * 
 */
public class ClassifyDetailFragment extends PullListFragment implements
		AdapterView.OnItemClickListener, QuickAdapter.ViewBinder, DownloadService.DownloadListener {
	private GameClassifyDetailActivity mActivity;
	/**
	 * One map per row, holding the adapter's bound keys plus "progress", "id" and "model".
	 */
	private List<Map<String, Object>> mData;
	private QuickAdapter mAdapter;
	/**
	 * Bean of the first page, used as the paging base by buildLoadMoreUrl and loadMore.
	 */
	private GameBean mGameBean;
	private String order;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GameClassifyDetailActivity or this cast throws; its type field is put
		// into every list URL.
		mActivity=(GameClassifyDetailActivity)activity;
	}
	@Override
	public void onResume() {
		super.onResume();
		DownloadServiceConnection.getInstance().addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onDestroyView();
		DownloadServiceConnection.getInstance().removeListener(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		order=(String) getValue("order");
		
		mData = New.list();
		setMode(2);
		mAdapter = new QuickAdapter(
				getActivity(),
				mData,
				R.layout.item_list_subject_detail,
				new String[] { "name", "icon", "score", "size", "count",
						"iv_download", "tv_tips", "v_download" },
				new int[] { R.id.tv_name, R.id.iv_icon, R.id.ratingbar,
						R.id.tv_size, R.id.tv_count, R.id.iv_download,
						R.id.tv_tips, R.id.v_download });
		setAdapter(mAdapter);
		setOnItemClickListener(this);
		getPullToRefreshList().setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener<ListView>() {

					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						performRequest(order);
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						addRequest(
								DataController
										.buildLoadMoreUrl(
												"http://api.gamestore.example/index.php?tp=andv4/game3&op=newlist&type="+mActivity.type+"&order="+order
												, mGameBean),
								Tag.create(0, REQUEST_LOAD_MORE), User.getInstance()
										.isLogin()).request();

					}
				});
		mAdapter.setViewBinder(this);
		// Starts a pull-down refresh after 500 ms, which calls performRequest to load the first
		// page.
		getPullToRefreshList().doPullRefreshing(true, 500L);
	}
	
	private void performRequest(String order) {
		addRequest(
				DataController.buildUrl(
						"http://api.gamestore.example/index.php?tp=andv4/game3&op=newlist&type="+mActivity.type+"&order="+order,
						User.getInstance().isLogin()), Tag.create(0)).request();
	}
	
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			GameBean gameBean = New.parse(data.getContent(), GameBean.class);
			if (gameBean.isSuccess()) {
				// arg1 REQUEST_LOAD_MORE marks a load-more request
				if (tag.arg1 == REQUEST_LOAD_MORE) {
					DataController.loadMore(mGameBean, gameBean);
				} else {
					mGameBean = gameBean;
					mData.clear();
				}
				for (GameInfo info : gameBean.getInfo()) {
					DownloadModel model = info.createDownloadModel();
					mData.add(createMapByModel(model, null));
				}
				L.e("onResponse mData.size>>>"+mData.size());
				mAdapter.notifyDataSetChanged();
			}
			// Runs even when the reply is not a success, and turns scroll loading on or off from
			// the page size according to T.isLoadMore.
			getPullToRefreshList().setScrollLoadEnabled(
					T.isLoadMore(gameBean.getInfo().size(), gameBean));
			break;
		}
	}
	
	@Override
	public boolean setViewValue(View parent, View view, Object data,
			final int position) {
		if (view.getId() == R.id.v_download) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DownloadModel model =(DownloadModel)mData.get(position).get("model");
					// States 0, 3 and 5 start or restart the download, tagged with the row
					// position; 1 and 2 only show a toast; 4 installs the file at the model's
					// path.
					switch (model.getState()) {
					case 0:
					case 3:
					case 5:
						DownloadService.download(getActivity(),model,Tag.create(0, position));
						break;
					case 1:
                    case 2:
                    	T.toast("亲别频繁操作哦，需要暂停请到我的游戏中操作");
                     	break;
					case 4:
						T.install(getActivity(), model.getPath());
						break;
					}
				}
			});
			return true;
		} else if (view.getId() == R.id.iv_download) {
			// The value is the drawable resource id that createMapByModel stored from
			// T.getBackgroundByState.
			int resId = (int) data;
			view.setBackgroundResource(resId);
			return true;
		} else if (view.getId() == R.id.tv_tips) {
			DownloadModel model =(DownloadModel)mData.get(position).get("model");
			TextView tv_tips = (TextView) view;
			// Tip text by state: 3 shows pause text, 5 shows redownload, 2 shows the progress
			// percentage, 4 shows 100%, and any other state shows the coin reward.
			switch (model.getState()) {
			case 3:
				tv_tips.setText("暂停");
				break;
			case 5:
				tv_tips.setText("重新下载");
				break;
			case 2:
				tv_tips.setText(T.roundFloat(model.getProgress())+"%");
				break;
			case 4:
				tv_tips.setText("100%");
				break;
			default:
				tv_tips.setText("+"+model.getIntegral()+"金币");
				break;
			}
			return true;
		}
		// Returning false leaves every other view to the adapter's default binding.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> map = (Map<String, Object>) parent
				.getItemAtPosition(position);
		Intent intent = new Intent(mActivity,GameDetailActivity.class);
		// The game id comes from the "id" key that createMapByModel sets.
		String gameId = (String) map.get("id");
		intent.putExtra("id", gameId);
		startActivity(intent);
	}
	
	public Map<String, Object> createMapByModel(DownloadModel model,
			Map<String, Object> map) {
		// A map that is passed in is updated and reused; otherwise a new row map is made.
		if (map == null) {
			map = New.map();
		}
		map.put("name", model.getName());
		map.put("icon", model.getIcon());
		map.put("score", model.getScore());
		map.put("size", model.getSize());
		map.put("count", model.getDownloads() + "人下载");
		map.put("tv_tips", DownloadModel.stateToString(model.getState()));
		map.put("iv_download",
				T.getBackgroundByState(model.getState()));
		map.put("progress", (int) model.getProgress());
		map.put("id", model.getId());
		map.put("tv_progress", T.roundFloat(model.getProgress())+"%");
		map.put("model", model);
		return map;
	}
	
	@Override
	public void onDownload(final DownloadModel model, final Object tag) {
		// The row data and adapter are changed on the UI thread, whatever thread calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tag instanceof Tag) {
					int position = ((Tag) tag).arg1;
					// The position from the tag is checked against the list size, and the game ids
					// are compared, because the list may have been refreshed since the download
					// started; a stale position is then out of range or points at another game and
					// is skipped.
					if (!mData.isEmpty()
							&& mData.size() >= 1
							&& mData.size() > position) {
						DownloadModel newModel = model;
						DownloadModel oldModel = (DownloadModel) mData.get(position).get(
								"model");
						if (mData != null
								&& !mData.isEmpty()
								&& newModel.getId().equals(oldModel.getId())) {
							mData.get(position)
									.put("tv_progress",
											T.roundFloat(newModel.getProgress())+"%");
							mData.get(position)
							.put("iv_download",
							        T.getBackgroundByState(newModel.getState()));
							mData.get(position)
							.put("tv_tips",DownloadModel.stateToString(newModel.getState()));
							mData.get(position).put("model", newModel);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}
}
