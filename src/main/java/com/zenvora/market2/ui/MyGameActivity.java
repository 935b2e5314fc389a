/*
 * Shows a two-tab screen over DownloadModel records read through DatabaseHelper. One tab lists
 * records whose state is neither 6 nor 7, and the other lists records in state 6. GameFragment
 * owns the expandable list and turns a model into a row map whose keys match the adapters' from
 * arrays. DownloadingFragment binds to DownloadService, gets progress through onDownload and
 * drives start, stop, install and delete; InstalledFragment offers start and uninstall by package
 * name. Both fragments reload their rows from the database when GlobalReceiver reports an
 * application change, and each keeps groupData, childData and mModels index-aligned.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickExpandableListAdapter;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.receiver.GlobalReceiver;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.DownloadServiceConnection;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MyGameActivity extends TabsActivity {

	private DownloadingFragment mDownloadFragment;
	
	@Override
	public void init(Bundle savedInstanceState) {
		setTitle("我的游戏");
		setLeft(R.drawable.slt_ic_back);
		
		mDownloadFragment = new DownloadingFragment();
		addTab("正在下载", mDownloadFragment);
		addTab("已安装", new InstalledFragment());
		// With two pages, a limit of 2 keeps both tab fragments' views alive while the user
		// switches between them.
		getViewPager().setOffscreenPageLimit(2);
		// The stored "games_sum" value is cleared each time the screen opens.
		SharedPreferencesHelper.remove("games_sum");
	}
	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
	
	
	/**
	 * Base for both tabs: holds the expandable list view and builds the shared row-map fields;
	 * subclasses add their own keys and data.
	 */
	@SuppressLint("ValidFragment")
	private static class GameFragment extends BaseFragment {
		
		MyGameActivity mActivity;
		private ExpandableListView elv_list;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast requires the host to be a MyGameActivity; any other host throws
			// ClassCastException here.
			mActivity = (MyGameActivity) activity;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fmt_game_manager_exlist, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			elv_list = find(R.id.elv_list);
			// An empty StateListDrawable draws nothing, so the list shows no group expand or
			// collapse indicator.
			elv_list.setGroupIndicator(new StateListDrawable());
		}
		
		public ExpandableListView getExpandableListView() {
			return elv_list;
		}
		
		public void setAdapter(ExpandableListAdapter adapter) {
			elv_list.setAdapter(adapter);
		}
		
		/**
		 * Passing an existing map updates that row in place, so the adapter's list keeps the same
		 * object; null creates a new map. For example, progress 42.7 stores the int 42 for the
		 * progress bar and T.roundFloat(42.7) followed by "%" for the text. "model" keeps the
		 * object itself so click handlers can reach it by position.
		 */
		public Map<String, Object> createMapByModel(DownloadModel model, Map<String, Object> map) {
			if(map==null) {
				map = New.map();
			}
			
			map.put("name", model.getName());
			map.put("icon", model.getIcon());
			map.put("size", model.getSize());
			map.put("downloads", model.getDownloads() + "人下载");
			map.put("progress", (int)model.getProgress());
			map.put("model", model);
			map.put("tv_tips", DownloadModel.stateToString(model.getState()));
			map.put("iv_download", getBackgroundByState(model.getState()));
			map.put("tv_progress", T.roundFloat(model.getProgress()) + "%");
			
			return map;
		}
		
	}
	
	
	
	public static class DownloadingFragment extends GameFragment implements DownloadService.DownloadListener, QuickExpandableListAdapter.GroupViewBinder {

		/**
		 * groupData, childData and mModels share indexes: entry i in each describes the same
		 * download.
		 */
		private List<Map<String, Object>> groupData;
		private List<List<Map<String, Object>>> childData;
		private QuickExpandableListAdapter mAdapter;
		private List<DownloadModel> mModels; 
		private LinearLayout null_layout;
		private TextView null_text;
		
		private GlobalReceiver mReceiver = new GlobalReceiver() {
			
			@Override
			public void onApplicationChanged(DownloadModel model, boolean installed) {
				super.onApplicationChanged(model, installed);
				refreshModels();
			}
		};
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			groupData = New.list();
			childData = New.list();
			mModels = New.list();
			
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有正在下载的游戏！");
			
			// This runs before mAdapter is created, which is why refreshModels checks mAdapter for
			// null.
			refreshModels();
			
			mAdapter = new QuickExpandableListAdapter(getActivity(), groupData, R.layout.item_elis_downlod_group,
					new String[]{"name","icon","size","downloads","progress","down", "tv_progress", "iv_download", "tv_tips", "model"},
					new int[]{R.id.tv_name, R.id.iv_icon, R.id.tv_size, R.id.tv_count, R.id.progressbar, R.id.v_download, R.id.tv_progress, R.id.iv_download, R.id.tv_tips}, 
					childData, R.layout.item_elis_downlod_child, 
					new String[]{"delete"}, new int[]{R.id.tv_delete});
			mAdapter.setGroupViewBinder(this);
			mAdapter.setChildViewBinder(new QuickExpandableListAdapter.ChildViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Object data, final int parentPosition, int childPosition) {
					boolean value = false;
					if (view.getId() == R.id.tv_delete) {
						view.setOnClickListener(new View.OnClickListener() {
							
							DialogHelper.ThreeButtonDialog dialog;
							
							@Override
							public void onClick(View v) {
								// A dialog left open by an earlier click is dismissed before a new
								// one is made.
								if(dialog!=null&&DialogHelper.ThreeButtonDialog.getDialog().isShowing()) dialog.dismiss();
								
								DownloadModel model = (DownloadModel) groupData.get(parentPosition).get("model");
								// A model in state 2 gets a toast instead of a confirmation
								// dialog.
								if(model.getState()==2) {
									T.toast("请先暂停任务后再进行删除操作!");
								}else{
									dialog = new DialogHelper.ThreeButtonDialog(getActivity(), "删除", "确定", "取消");
									dialog.setMessage("这将彻底删除文件!").show();
									dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
										
										@Override
										public void onClick(View v, int position) {
											// Button position 0 carries out the deletion; any
											// other position only closes the dialog.
											if(position==0){
												DownloadModel model = (DownloadModel) groupData.get(parentPosition).get("model");
												// Nothing is deleted unless the model has a path.
												// The file is removed if it exists, and the database
												// record is then deleted either way before the lists
												// are reloaded.
												if(!TextUtils.isEmpty(model.getPath())) {
													File file = new File(model.getPath());
													if(file.exists()) {
														file.delete();
														T.toast("删除成功");
													}
													DatabaseHelper.delete(model);
													refreshModels();
													dialog.dismiss();
													// The group that was expanded to show the delete row
													// is collapsed again.
													getExpandableListView().collapseGroup(parentPosition);
												} 
											}else{
												dialog.dismiss();
											}
										}
									});
								}
							}
						});
						value = true;
					}
					return value;
				}
			});
			setAdapter(mAdapter);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// mAdapter is null until onViewCreated has run, so a resume before that is skipped.
			if(mAdapter!=null) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The receiver and the service binding are set up on attach and released in onDetach.
			// The fragment is added as a listener on the shared DownloadServiceConnection, which
			// is how onDownload gets called.
			activity.registerReceiver(mReceiver, GlobalReceiver.getIntentFilter());
			bindService(new Intent(getActivity(), DownloadService.class), DownloadServiceConnection.getInstance().addListener(this), 
					Context.BIND_AUTO_CREATE);
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			getActivity().unregisterReceiver(mReceiver);
			unbindService(DownloadServiceConnection.getInstance().removeListener(this));
		}
		
		/**
		 * Rebuilds all three lists from the database, skipping states 6 and 7, and gives each
		 * group exactly one child map whose "delete" key feeds the delete view.
		 */
		private void refreshModels() {
			mModels.clear();
			groupData.clear();
			childData.clear();
			
			List<DownloadModel> tmpModels = DatabaseHelper.findAll(DownloadModel.class);
			for(DownloadModel model : tmpModels) {
				if(model.getState()!=6 && model.getState()!=7) {
					mModels.add(model);
					Map<String, Object> map = createMapByModel(model);
					groupData.add(map);
				}
			}
			
			for(int i=0;i<groupData.size();i++) {
				List<Map<String, Object>> mapList = New.list();
				Map<String, Object> map = New.map();
				map.put("delete", "");
				mapList.add(map);
				childData.add(mapList);
			}
			if(mAdapter!=null) {
				mAdapter.notifyDataSetChanged();
			}
			
			if(groupData.isEmpty()) {
				//显示空布局
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
			
		}
		
		/**
		 * Rewrites the row map at position from the model at the same index in mModels; the size
		 * check keeps a callback that arrives after a reload from reading past the end.
		 */
		private void updateMap(int position) {
			if (mModels!=null&&mModels.size()>position) {
				DownloadModel model = mModels.get(position);
				createMapByModel(model, groupData.get(position));
			} else {
				L.e("更新数组越界????");
			}
			mAdapter.notifyDataSetChanged();
		}
		
		private Map<String, Object> createMapByModel(DownloadModel model) {
			return createMapByModel(model, null);
		}
		
		@Override
		public Map<String, Object> createMapByModel(DownloadModel model,
				Map<String, Object> map) {
			// a finished download whose file is gone goes back to state 0
			if(model.getState() == 4 && !new File(model.getPath()).exists()) {
				model.setState(0);
				// The reset is saved, so later reads from the database also see state 0.
				DatabaseHelper.saveOrUpdate(model);
			}
			return super.createMapByModel(model, map);
		}

		@Override
		public void onDownload(final DownloadModel model, Object tag) {
			if(mModels!=null) {
				// mModels, the row maps and the adapter are only changed inside runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Models are matched by equals. A known model is updated from the
						// callback's copy and only its row is redrawn; an unknown one (for
						// example, a download added elsewhere) triggers a full reload from the
						// database.
						if(mModels.contains(model)) {
							int i = mModels.indexOf(model);
							if(i>=0) {
								mModels.get(i).synchronize(model);
								updateMap(i);
							}
						} else {
							refreshModels();
						}
					}
				});
			}
		}
		
		@Override
		public boolean setViewValue(View view, Object data, final int position) {
			// Returns true for v_download and iv_download; any other view returns false so the
			// adapter binds it itself.
			boolean value = true;
			if(view.getId()==R.id.v_download) {
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView tv_tips = v.findViewById(R.id.tv_tips);
						DownloadModel model = (DownloadModel) groupData.get(position).get("model");
						// States 0, 3 and 5 start the download and collapse the group; states 1
						// and 2 stop it and expand the group to reveal the delete row; state 4
						// installs the file at the model's path; any other state does nothing.
						switch (model.getState()) {
						case 0:
						case 3:
						case 5:
							DownloadService.download(getActivity(), model);
							tv_tips.setText("正在下载");
							getExpandableListView().collapseGroup(position);
							break;
							
						case 1:
						case 2:
							DownloadService.stop(getActivity(), model);
							tv_tips.setText("暂停");
							getExpandableListView().expandGroup(position);
							break;
							
						case 4:
							T.install(getActivity(), model.getPath());
							break;
						}
					}
				});
			} else if (view.getId()==R.id.iv_download) {
				// The data here is the drawable id that getBackgroundByState stored under
				// "iv_download".
				int resId = (Integer) data;
				view.setBackgroundResource(resId);
			} else {
				value = false;
			}
			return value;
		}
	}
	
	
	
	/**
	 * Lists state-6 records with start and uninstall actions; unlike the downloading tab, it
	 * registers only the receiver and does not bind to the service.
	 */
	public static class InstalledFragment extends GameFragment {

		private List<Map<String, Object>> groupData;
		private List<List<Map<String, Object>>> childData;
		private QuickExpandableListAdapter mAdapter;
		private List<DownloadModel> mModels; 
		private LinearLayout null_layout;
		private TextView null_text;
		
		private GlobalReceiver mReceiver = new GlobalReceiver() {
			@Override
			public void onApplicationChanged(DownloadModel model, boolean installed) {
				super.onApplicationChanged(model, installed);
				refreshModels();
			}
		};
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			activity.registerReceiver(mReceiver, GlobalReceiver.getIntentFilter());
		};
		
		@Override
		public void onDetach() {
			super.onDetach();
			getActivity().unregisterReceiver(mReceiver);
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			groupData = New.list();
			childData = New.list();
			mModels = New.list();
			
			null_layout = find(R.id.null_layout);
			null_text = find(R.id.null_text);
			null_text.setText("暂时没有已下载的游戏！");
			
			refreshModels();
			
			mAdapter = new QuickExpandableListAdapter(getActivity(), groupData, R.layout.item_elis_installed_group,
					new String[]{"name","icon","size","downloads", "score", "version"},
					new int[]{R.id.tv_name, R.id.iv_icon, R.id.tv_size, R.id.tv_count, R.id.ratingbar, R.id.tv_version}, 
					childData, R.layout.item_elis_installed_child, 
					new String[]{"start","uninstall"}, new int[]{R.id.tv_start, R.id.tv_uninstall});
			mAdapter.setChildViewBinder(new QuickExpandableListAdapter.ChildViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, final int parentPosition, int childPosition) {
					boolean value = false;
					// Both actions read the model from the clicked group's map and act on its
					// package name.
					if(view.getId()==R.id.tv_start) {
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DownloadModel model = (DownloadModel) groupData.get(parentPosition).get("model");
								T.openApplication(getActivity(), model.getPackageName());
							}
						});
						value = true;
					} else if(view.getId()==R.id.tv_uninstall) {
						view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								DownloadModel model = (DownloadModel) groupData.get(parentPosition).get("model");
								T.uninstall(getActivity(), model.getPackageName());
							}
						});
						value = true;
					}
					return value;
				}
			});
			setAdapter(mAdapter);	
		}
		
		/**
		 * score and version are added to the map first, and then the base class fills the shared
		 * keys into that same map.
		 */
		@Override
		public Map<String, Object> createMapByModel(DownloadModel model,
				Map<String, Object> map) {
			if(map==null) {
				map = New.map();
			}
			map.put("score", model.getScore());
			map.put("version", model.getVersion());
			return super.createMapByModel(model, map);
		}
		
		private void refreshModels() {
			mModels.clear();
			groupData.clear();
			childData.clear();
			
			List<DownloadModel> tmpModels = DatabaseHelper.findAll(DownloadModel.class);
			for(DownloadModel model : tmpModels) {
				if(model.getState()==6) {
					mModels.add(model);
					Map<String, Object> map = createMapByModel(model, null);
					groupData.add(map);
				}
			}
			
			// Each group gets one empty child map; the child row exists only to hold the start and
			// uninstall views.
			for(int i=0;i<groupData.size();i++) {
				List<Map<String, Object>> mapList = New.list();
				Map<String, Object> map = New.map();
				mapList.add(map);
				childData.add(mapList);
			}
			if(mAdapter!=null) {
				mAdapter.notifyDataSetChanged();
			}
			
			if(groupData.isEmpty()) {
				//显示空布局
				null_layout.setVisibility(View.VISIBLE);
			} else {
				null_layout.setVisibility(View.GONE);
			}
		}
		
	}
	
	
	
	/**
	 * Builds ten empty groups, each with one empty child, and passes empty from and to arrays, so
	 * the adapter binds no data into the rows.
	 */
	public static class NeedUpdateFragment extends GameFragment {

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			List<Map<String, Object>> groupData = New.list();
			List<List<Map<String, Object>>> childData = New.list();
			
			for (int i=0;i<10;i++) {
				Map<String, Object> map = New.map();
				groupData.add(map);
			}
			
			for (int i=0;i<groupData.size();i++) {
				List<Map<String, Object>> mapList = New.list();
				Map<String, Object> map = New.map();
				mapList.add(map);
				childData.add(mapList);
			}
			
			setAdapter(new QuickExpandableListAdapter(getActivity(), groupData, R.layout.item_elis_need_update_group,
					new String[]{},
					new int[]{}, 
					childData, R.layout.item_elis_need_update_child, 
					new String[]{}, new int[]{}));
		}
	}
	
	// maps a download state to the background of its action button
	private static int getBackgroundByState(int state) {
		 // State 6 and any state without a case fall through with background 0.
		 int background = 0;
		 switch (state) {
		case 0:
			background = R.drawable.slt_ic_continue;
			break;
			
		case 1:
			background = R.drawable.slt_ic_stop;
			break;
			
		case 2:
			background = R.drawable.slt_ic_stop;
			break;
			
		case 3:
			background = R.drawable.slt_ic_continue;
			break;
			
		case 4:
			background = R.drawable.slt_ic_install;
			break;
			
		case 5:
			background = R.drawable.slt_ic_continue;
			break;

		case 7:
			background = R.drawable.slt_ic_update;
			break;
		}
		return background;
	}
}
