/*
 * Shows the winner list for one activity. initViews reads the activity ID, banner image, name and
 * sign-up count from intent extras and binds the views. onCreate then fills the header and
 * requests the winner endpoint with the ID appended. onResponse parses the reply and builds a new
 * adapter only when its info list is non-empty, so an empty or unparsable reply leaves the list as
 * it was.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.WinningAdapter;
import com.zenvora.market2.model.WinningListBean;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.ViewHelper;

/**
 * 中奖名单
 */
public class WinningActivity extends AsyncActivity {
	
	/** 活动ID */
	private String actid;
	
	/** 活动名称 */
	private String bname;
	
	/**
	 * Sign-up count from the "total" extra, defaulting to 0; a value of 12 is shown as "12人报名".
	 */
	private int total;
	
	private String img;
	
	/** listview */
	private ListView mListView;
	/** adapter */
	private WinningAdapter mAdapter;
	
	/**
	 * Last parsed reply; it is replaced on every response, even one whose list is empty.
	 */
	private WinningListBean mBean;
	
	/** 显示活动banner */
	private ImageView image;
	
	private TextView tv_bname;
	private TextView tv_total;
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_winlist);
		setTitle("中奖名单");
		setLeft(R.drawable.slt_ic_back);
		
		// Must run before the header lines below, since it both reads the extras and binds the
		// views those lines use.
		initViews();
		
		ViewHelper.display(image, img, R.drawable.img_default_03);
		tv_bname.setText(bname);
		tv_total.setText(total + "人报名");
		
		// onResponse does not inspect the tag 0 passed here; every reply this screen receives is
		// treated as the winner list.
		addRequest("http://api.store.example/index.php?tp=andv4/actinfo&op=winner&actid="+actid, 0).request();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		actid = getIntent().getStringExtra("actid");
		img = getIntent().getStringExtra("img");
		bname = getIntent().getStringExtra("bname");
		total = getIntent().getIntExtra("total", 0);
		
		mListView = findViewById(R.id.lv_list);
		image = findViewById(R.id.iv_img);
		
		tv_bname = findViewById(R.id.tv_text01);
		tv_total = findViewById(R.id.tv_text02);
	}
	
	
	/**
	 * 刷新View数据
	 */
	private void setListData(WinningListBean bean) {
		// A fresh adapter is built on each call instead of updating the existing one.
		mAdapter = new WinningAdapter(this, bean.getInfo());
		mListView.setAdapter(mAdapter);
	}
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onResponse(com.zenvora.market2.ui.IAsync.ResponseData)
	 */
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		mBean = New.parse(data.getContent(), WinningListBean.class);
		if (mBean != null && mBean.getInfo() != null && !mBean.getInfo().isEmpty()) {
			setListData(mBean);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onLeftClick(android.view.View)
	 */
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
}
