/*
 * Shows a paged list of game collections under a single banner image. initData sets up the adapter
 * and refresh listener, requests the banner once, and starts the first refresh of the list.
 * Pull-down reloads the first page; pull-up fetches the next page, but only after a successful
 * load. onResponse dispatches on the tag: list responses replace or extend mBean and rebuild
 * mData, and banner responses show the first banner image and set its click target. setViewValue
 * draws each row from mBean by position and fills up to four game icons into one container.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.SubjectBean;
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

public class CompilationActivity extends AsyncActivity implements QuickAdapter.ViewBinder, AdapterView.OnItemClickListener{

	private static final int GET_GAMESET_LIST = 0;
	private static final int GET_BANNER = 1;
	private static final int LOAD_MORE_FLAG = 4096;

	/**
	 * mBean accumulates pages through load-more; firstPageBean keeps only the most recently
	 * refreshed first page.
	 */
	private SubjectBean mBean, firstPageBean;
	private PullToRefreshListView mPullListView;	
	private ListView listview;
	private List<Map<String, Object>> mData;
	private QuickAdapter mAdapter;
	private ImageView iv_img;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_game_compilat);
        setTitle("游戏合集");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        initData();
    }
	
	private void initViews(){
		iv_img = find(R.id.iv_img);
		mPullListView = findViewById(R.id.ptr_list);
		mPullListView.setPullRefreshEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		listview = mPullListView.getRefreshableView();
	}
	
	private void initData(){
		//初始化listview
		mData = New.list();
		// The "ll_container" key has no value in the row maps; setViewValue fills that view from
		// mBean instead.
		mAdapter = new QuickAdapter(this, mData, R.layout.item_list_subject, new String[] { "name", "icon", "ll_container" },
				  new int[] { R.id.tv_name, R.id.iv_img, R.id.ll_container });
			mAdapter.setViewBinder(this);
			listview.setAdapter(mAdapter);
			listview.setOnItemClickListener(this);
		
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a successful earlier load there is no bean to build the next page from,
				// so nothing is requested.
				if (mBean != null && mBean.isSuccess()) {
					addRequest(
							DataController.buildLoadMoreUrl(
									"http://api.gamemarket.example/index.php?tp=andv4/gameset&op=list", mBean),
							Tag.create(GET_GAMESET_LIST, LOAD_MORE_FLAG), User
									.getInstance().isLogin()).request();
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				performRequest();
			}
		});

		// The banner is requested once at creation; a pull-down refresh reloads only the list.
		addRequest(
				"http://api.gamemarket.example/index.php?tp=andv4/banner&op=get&pos=3",
				Tag.create(GET_BANNER)).request();
		mPullListView.doPullRefreshing(true, 500);
	}
	
	private void performRequest() {
		addRequest(
				DataController.buildUrl(
						"http://api.gamemarket.example/index.php?tp=andv4/gameset&op=list", User.getInstance()
								.isLogin()),
				Tag.create(GET_GAMESET_LIST)).request();
	}
	
	@Override
	public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
		super.allRequestFinished(requestData);
		if (mPullListView != null) {
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
		}
		hidePbar();
	}
	
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case GET_GAMESET_LIST:
			SubjectBean tmpBean = New.parse(data.getContent(), SubjectBean.class);
			if (tmpBean != null && tmpBean.isSuccess()) {
				if (tag.arg1 == LOAD_MORE_FLAG) {
					DataController.loadMore(mBean, tmpBean);
				} else {
					// Re-enabled on every refresh. When the refresh is rejected as unchanged, the
					// break below skips the row rebuild and the isLoadMore check, so scroll
					// loading stays on.
					mPullListView.setScrollLoadEnabled(true);
					// same first item as the last refresh: nothing new to show
					if (mBean != null
							&& firstPageBean != null
							&& firstPageBean.getInfo().get(0).getId()
									.equals(tmpBean.getInfo().get(0).getId())) {
						T.toast("暂时没有新内容哦!");
						break;
					}
					// firstPageBean keeps the latest refreshed first page for the next comparison,
					// while mBean may grow through load-more.
					mBean = tmpBean;
					firstPageBean = tmpBean;
				}
				// Rows are rebuilt from mBean, which holds all loaded pages. "id" is not one of
				// the adapter keys and is kept for onItemClick.
				mData.clear();
				for (SubjectBean.SubjectInfo info : mBean.getInfo()) {
					Map<String, Object> map = New.map();
					map.put("name", info.getName());
					map.put("icon", info.getIcon());
					map.put("id", info.getId());
					mData.add(map);
				}
				mAdapter.notifyDataSetChanged();
				mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
						.getInfo().size(), tmpBean));
			}
			break;
		case GET_BANNER:
			BannerBean bannerBean = New.parse(data.getContent(), BannerBean.class);
			if (bannerBean != null && bannerBean.isSuccess() && !bannerBean.getInfo().isEmpty()) {
				// Only the first banner entry is used; with none the banner keeps its default.
				BannerBean.FocusPictureInfo info = bannerBean.getInfo().get(0);
				// A banner click opens only when the link type maps to a screen class; a null
				// class leaves the click doing nothing.
				ViewHelper.display(iv_img, info.getBimg(), R.drawable.img_default_01);
				iv_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Class<?> cls = DataController
								.getClassByLinkTo(info.getLinkto());
						if (cls != null) {
							Intent intent = new Intent(
									CompilationActivity.this,
									cls);
							intent.putExtra("id", info.getLid());
							startActivity(intent);
						}
					}
				});
			}
			break;
		}
		
	}
	
	@Override
	public boolean setViewValue(View parent, View view, Object data, int position) {
		boolean result = false;
		// The row is looked up in mBean by position, which relies on mData being built from mBean
		// in the same order.
		SubjectBean.SubjectInfo info = mBean.getInfo().get(position);
		if(view.getId() == R.id.ll_container){
			// Only the first four entries fill the slots v_01 to v_04; any further entries are
			// ignored, and slots without an entry are hidden (a reused row may hold older images).
			int[] slots = { R.id.v_01, R.id.v_02, R.id.v_03, R.id.v_04 };
			for (int i = 0; i < slots.length; i++)
				view.findViewById(slots[i]).setVisibility(i < info.getGinset().size() ? View.VISIBLE : View.INVISIBLE);
			for (int i = 0; i < info.getGinset().size(); i++) {
				switch (i) {
				case 0:
					setImageItem(view.findViewById(R.id.v_01), info.getGinset().get(0));
					break;
				case 1:
					setImageItem(view.findViewById(R.id.v_02), info.getGinset().get(1));
					break;
				case 2:
					setImageItem(view.findViewById(R.id.v_03), info.getGinset().get(2));
					break;
				case 3:
					setImageItem(view.findViewById(R.id.v_04), info.getGinset().get(3));
					break;
				}
			}
			// Only the container is reported as handled; the icon view is drawn here, but the
			// method still returns false for it.
			result = true;
		}else if (view.getId() == R.id.iv_img) {
			ImageView iv = (ImageView) view;
			ViewHelper.display(iv, info.getIcon(), R.drawable.img_default_05);
		}
		return result;
	}
	
	/**
	 * Each slot view holds its own child with the id R.id.iv_img, so the lookup is scoped to the
	 * slot and does not reach the row's main icon.
	 */
	private void setImageItem(View view, SubjectBean.Ginset gin) {
		ImageView iv = view.findViewById(R.id.iv_img);
		ViewHelper.display(iv, gin.getIcon(), R.drawable.img_default_06);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		// The id stored by the row rebuild is read back from the clicked row's map.
		String mid = null;
		if (map != null) {
			mid = String.valueOf(map.get("id"));
		}
		
		// The detail screen opens only when an id string is present.
		if (!TextUtils.isEmpty(mid)) {
			Intent intent = new Intent(CompilationActivity.this,SubjectDetailActivity.class);
			intent.putExtra("id", mid);
			startActivity(intent);
		}
	}

	
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	
}
