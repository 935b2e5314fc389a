/*
 * Shows one prize, fetched by the id passed in the launching intent, and lets a signed-in user
 * with enough U coins go on to exchange it. Each resume posts a request tagged 0. onResponse fills
 * in the picture, name, stock and price and keeps the parsed info in mInfo. onClick later copies
 * that info into a PrizeBean.PrizeInfo for the exchange screen.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.model.PrizeBean;
import com.zenvora.market2.model.PrizeDetailBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

import java.text.NumberFormat;

public class PrizeDetailActivity extends AsyncActivity implements
		View.OnClickListener {

	private ImageView iv_pic;
	private TextView tv_name;
	private TextView tv_remain;
	private TextView tv_btn;
	private PrizeDetailBean mBean;
	private String id;
	private String icon_src;
	private PrizeDetailBean.PrizeDetailInfo mInfo;
	private RequestParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_prize_details);
		id = getIntent().getStringExtra("id");
		// The image passed in is kept as a fallback for when the server sends no gift picture.
		icon_src = getIntent().getStringExtra("img");
		setTitle("奖品详情");
		setLeft(R.drawable.slt_ic_back);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initViews();
	}

	private void initViews() {
		iv_pic = findViewById(R.id.iv_pic);
		tv_name = findViewById(R.id.tv_name);
		tv_remain = findViewById(R.id.tv_remain);
		tv_btn = findViewById(R.id.tv_btn);
		tv_btn.setOnClickListener(this);
		params = new RequestParams();
		params.addBodyParameter("id", id);
		// Runs on every resume, so stock and price are fetched again when returning from the
		// exchange screen.
		addRequestPost("http://api.market.example/app_api/prize_info/", params, Tag.create(0), false).request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		Tag tag = (Tag) data.getTag();
		switch (tag.what) {
		case 0:
			mBean = New.parse(data.getContent(), PrizeDetailBean.class);
			// When success is false nothing is filled in, and the button keeps whatever state it
			// had.
			if (mBean.isSuccess()) {
				mInfo = mBean.getInfo();
				if (mInfo.getGift_pic() != null) {
					ViewHelper.display(iv_pic, mInfo.getGift_pic());
				} else {
					ViewHelper.display(iv_pic, icon_src);
				}
				tv_name.setText(mInfo.getName());
				tv_remain.setText(mInfo.getRemain() + "");
				// The price gets locale grouping, e.g. a consume of 1500 shows "立即兑换(1,500U币)" in
				// an English locale.
				tv_btn.setText("立即兑换("
						+ NumberFormat.getIntegerInstance().format(
								mInfo.getConsume()) + "U币)");
				// The button is only ever enabled here, when at least one prize remains; this code
				// never disables it.
				if (mInfo.getRemain() > 0) {
					tv_btn.setEnabled(true);
				}
			}
			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_btn:
			if (!User.isLogin()) {
				startActivity(new Intent(this, LoginActivity.class));
				com.zenvora.market2.util.T.toast("登录后才能兑奖哦！");
				return;
			}
			// A score of -1 fails this check and is treated as too few coins, as is any score
			// below the consume price.
			if (User.getUserInfo().getScore() != -1
					&& User.getUserInfo().getScore() >= mInfo.getConsume()) {
				Intent intent = new Intent(this, PrizeExchangeAcitivity.class);
				// Only id, name, icon and consume are copied, and the icon is mInfo's icon rather
				// than the gift picture; the exchange screen receives them under the "info" extra.
				PrizeBean.PrizeInfo info = new PrizeBean.PrizeInfo();
				info.setId(mInfo.getId());
				info.setName(mInfo.getName());
				info.setIcon(mInfo.getIcon());
				info.setConsume(mInfo.getConsume());
				intent.putExtra("info", info);
				startActivity(intent);
			} else {
				com.zenvora.market2.util.T.toast("U币不足，兑换失败");
			}
			break;
		}
	}

}
