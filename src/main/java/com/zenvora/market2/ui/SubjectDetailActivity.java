/*
 * Shows a subject page: a header with name, date, intro and image, above a list of games that each
 * have a download control. The fragment binds to DownloadService on attach through the shared
 * DownloadServiceConnection, registering itself as a DownloadListener, and unbinds on detach. The
 * first request uses tag what 0, and pulling requests later pages tagged REQUEST_LOAD_MORE. Each
 * game becomes a DownloadModel and a row map through createMapByModel, and setViewValue acts as
 * the binder for the download button, icon and tip text. Download callbacks carry the row position
 * in Tag.arg1 and update that row on the UI thread while the model id still matches.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.SubjectBean;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DownloadServiceConnection;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SubjectDetailActivity extends TabsActivity {

	@Override
	public void init(Bundle savedInstanceState) {
		hideTabs();
		setTitle("专题详情");
		setLeft(R.drawable.slt_ic_back);
		addTab("专题详情", new SubjectDetailFragment());
		showPbar();
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	private static class SubjectDetailFragment extends ListFragment implements AdapterView.OnItemClickListener,
			DownloadService.DownloadListener, QuickAdapter.ViewBinder {
		private QuickAdapter mAdapter;
		private List<Map<String, Object>> mData;
		private SubjectDetailActivity mActivity;
		private String id;
		private SubjectBean mBean;
		private View header;
		private TextView tv_date;
		private TextView tv_content;
		private TextView tv_name;
		private ImageView iv_img;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Assumes the host is a SubjectDetailActivity.
			mActivity = (SubjectDetailActivity) activity;
			// addListener registers this fragment and returns the connection that is passed to
			// bindService; BIND_AUTO_CREATE creates the service if it is not running.
			bindService(new Intent(getActivity(), DownloadService.class),
					DownloadServiceConnection.getInstance().addListener(this), Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// removeListener returns the same connection, so this unbind pairs with the bind in
			// onAttach.
			unbindService(DownloadServiceConnection.getInstance().removeListener(this));
		}

		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			id = getActivity().getIntent().getStringExtra("id");
			header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_subject_detail_header, null);
			addHeader(header, null, false);
			initHeaderViews(header);
			mData = New.list();
			// Keys map to view ids in order. v_download has no map value, because setViewValue
			// handles it; progress, model, id and tv_progress are not bound here but are read by
			// callbacks and clicks.
			mAdapter = new QuickAdapter(getActivity(), mData, R.layout.item_list_subject_detail, new String[] { "name",
					"icon", "score", "size", "count", "iv_download", "tv_tips", "v_download" }, new int[] {
					R.id.tv_name, R.id.iv_icon, R.id.ratingbar, R.id.tv_size, R.id.tv_count, R.id.iv_download,
					R.id.tv_tips, R.id.v_download });
			setAdapter(mAdapter);
			setOnItemClickListener(this);
			setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					if (mBean != null && mBean.isSuccess()) {
						addRequest(DataController.buildLoadMoreUrl("http://mobileapi.market.example/index.php?tp=andv4/gameset&op=detail&id=" + id, mBean),
								Tag.create(0, REQUEST_LOAD_MORE)).request();
					} else {
						onRefreshComplete();
					}
				}
			});
			// The binder is set before the first request, so every row is drawn through
			// setViewValue.
			mAdapter.setViewBinder(this);
			addRequest("http://mobileapi.market.example/index.php?tp=andv4/gameset&op=detail&id=" + id, Tag.create(0)).request();
		}

		/**
		 * Fills the given map in place, or a new one when it is null. progress is truncated, for
		 * example 45.7 becomes 45, while tv_progress goes through T.roundFloat and gets a percent
		 * sign.
		 */
		public Map<String, Object> createMapByModel(DownloadModel model, Map<String, Object> map) {
			if (map == null) {
				map = New.map();
			}
			map.put("name", model.getName());
			map.put("icon", model.getIcon());
			map.put("score", model.getScore());
			map.put("size", model.getSize());
			map.put("count", model.getDownloads() + "人下载");
			map.put("iv_download", getBackgroundByState(model.getState()));
			map.put("tv_tips", DownloadModel.stateToString(model.getState()));
			map.put("progress", (int) model.getProgress());
			map.put("model", model);
			map.put("id", model.getId());
			map.put("tv_progress", T.roundFloat(model.getProgress()) + "%");
			return map;
		}

		@Override
		public void onDownload(final DownloadModel model, final Object tag) {
			// The callback may not arrive on the UI thread, so mData and the adapter are only
			// changed inside runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (tag instanceof Tag) {
						// arg1 is the row position that setViewValue passed when the download
						// started.
						int position = ((Tag) tag).arg1;
						if (!mData.isEmpty() && mData.size() >= 1 && mData.size() > position) {
							DownloadModel newModel = model;
							DownloadModel oldModel = (DownloadModel) mData.get(position).get("model");
							// The id check keeps a late callback from writing into a different
							// game if the list was reloaded and that position now holds another
							// row.
							if (mData != null && !mData.isEmpty() && newModel.getId().equals(oldModel.getId())) {
								mData.get(position).put("tv_progress", T.roundFloat(model.getProgress()) + "%");
								mData.get(position).put("iv_download", T.getBackgroundByState(model.getState()));
								mData.get(position).put("tv_tips", DownloadModel.stateToString(model.getState()));
								mData.get(position).put("model", model);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}

		@Override
		public boolean setViewValue(View parent, View view, Object data, final int position) {
			// The model is read at click time, so the click uses whatever onDownload last stored
			// for this row.
			if (view.getId() == R.id.v_download) {
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DownloadModel model = (DownloadModel) mData.get(position).get("model");
						// States 0, 3 and 5 start the download, tagging it with this row position;
						// 1 and 2 stop it; 4 installs from the saved path; any other state is
						// ignored.
						switch (model.getState()) {
						case 0:
						case 3:
						case 5:
							DownloadService.download(getActivity(), model, Tag.create(0, position));
							break;
						case 1:
						case 2:
							DownloadService.stop(getActivity(), model);
							break;
						case 4:
							T.install(getActivity(), model.getPath());
							break;
						default:
							break;
						}

					}
				});
				return true;
			} else if (view.getId() == R.id.iv_download) {
				// The value is the drawable id that getBackgroundByState chose for the model's
				// state.
				int resId = (Integer) data;
				view.setBackgroundResource(resId);
				return true;
			} else if (view.getId() == R.id.tv_tips) {
				DownloadModel model = (DownloadModel) mData.get(position).get("model");
				TextView tv_tips = (TextView) view;
				// This text replaces the tv_tips value in the map: 5, 3, 2 and 4 show a retry
				// label, a pause label, the rounded progress and 100% in turn, and any other state
				// shows the reward amount.
				switch (model.getState()) {
				case 5:
					tv_tips.setText("重新下载");
					break;
				case 3:
					tv_tips.setText("暂停");
					break;
				case 2:
					tv_tips.setText(T.roundFloat(model.getProgress()) + "%");
					break;
				case 4:
					tv_tips.setText("100%");
					break;
				default:
					tv_tips.setText("+" + model.getIntegral() + "金币");
					break;
				}
				return true;
			} else

				return false;
		}

		/**
		 * 初始化头部相关控件
		 */
		private void initHeaderViews(View root) {
			tv_name = root.findViewById(R.id.tv_name);
			tv_date = root.findViewById(R.id.tv_date);
			tv_content = root.findViewById(R.id.tv_content);
			iv_img = root.findViewById(R.id.iv_img);

		}

		@Override
		public void onResponse(IAsync.ResponseData data) {
			super.onResponse(data);
			Tag tag = (Tag) data.getTag();
			switch (tag.what) {
			case 0:
				SubjectBean tmpBean = New.parse(data.getContent(), SubjectBean.class);
				// Hidden on every tag 0 response, failure included, so the bar does not stay up.
				mActivity.hidePbar();
				if (tmpBean != null && tmpBean.isSuccess()) {
					if (tag.arg1 == REQUEST_LOAD_MORE) {
						DataController.loadMore(mBean, tmpBean);
					} else {
						mBean = tmpBean;
						// Only a fresh load clears the rows; a later page appends its games below
						// the existing rows.
						mData.clear();
					}
					// The header is refreshed from the first info entry of the page just received,
					// load-more pages included.
					SubjectBean.SubjectInfo subjectInfo = tmpBean.getInfo().get(0);
					// Rows are added only from tmpBean, the page just received, rather than
					// rebuilt from mBean.
					for (GameBean.GameInfo info : subjectInfo.getGame()) {
						DownloadModel model = info.createDownloadModel();
						mData.add(createMapByModel(model, null));

					}
					mAdapter.notifyDataSetChanged();
					tv_name.setText(subjectInfo.getName());
					tv_date.setText("发表时间:" + subjectInfo.getPubdate());
					tv_content.setText(subjectInfo.getIntro());
					ViewHelper.display(iv_img, subjectInfo.getIcon(), R.drawable.img_default_05);
				} else if (tmpBean != null) {
					L.e("出错:" + tmpBean.getMsg());
				}
				break;
			}

		}

		/**
		 * Chooses the download button background for a state: 1 and 2 show stop, 3 and 5 continue,
		 * 4 install, 0 normal and 7 update; any other state returns 0.
		 */
		private static int getBackgroundByState(int state) {
			int resId = 0;
			switch (state) {
			case 1:
				resId = R.drawable.slt_ic_stop;
				break;
			case 2:
				resId = R.drawable.slt_ic_stop;
				break;
			case 3:
				resId = R.drawable.slt_ic_continue;
				break;
			case 4:
				resId = R.drawable.slt_ic_install;
				break;
			case 0:
				resId = R.drawable.slt_ic_normal;
				break;
			case 5:
				resId = R.drawable.slt_ic_continue;
				break;
			case 7:
				resId = R.drawable.slt_ic_update;
				break;
			}
			return resId;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> map = (Map<String, Object>) getListView().getItemAtPosition(position);
			Intent intent = new Intent(getActivity(), GameDetailActivity.class);
			// String.valueOf turns a missing id into the text "null" instead of throwing.
			intent.putExtra("id", String.valueOf(map.get("id"))); // 传到详情页的id是游戏id
			startActivity(intent);

		}
	}

}
