/*
 * Shows the game-category screen: six tiles (five genres plus an overall ranking), each with a
 * name, game count and icon, and a banner image above them. onCreate fills the tiles with empty
 * counts, then queues a tag-0 classify request and a tag-1 banner request and sends both with
 * request(). Each reply fills its part in onResponse. Tapping a tile opens
 * GameClassifyDetailActivity with a title and a type from 0 to 5, the same numbering as the type
 * field in the classify reply. Back must be pressed twice within two seconds to leave.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.zenvora.market2.R;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.CategoryRankBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;

public class GameCategoryRankActivity extends AsyncActivity implements
		View.OnClickListener {
		private ImageView iv_img;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fmt_category_rank);
		setTitle("游戏分类");
		// Tiles show their name with an empty count until the classify reply arrives.
		this.setCategory(R.id.v_jishi, "即时类", "", "");
		this.setCategory(R.id.v_huihe, "回合类", "", "");
		this.setCategory(R.id.v_celue, "策略类", "", "");
		this.setCategory(R.id.v_xiuxian, "休闲类", "", "");
		this.setCategory(R.id.v_dongzuo, "动作类", "", "");
		this.setCategory(R.id.v_zong, "总排行", "", "");
		this.find(R.id.v_jishi).setOnClickListener(this);
		this.find(R.id.v_huihe).setOnClickListener(this);
		this.find(R.id.v_celue).setOnClickListener(this);
		this.find(R.id.v_xiuxian).setOnClickListener(this);
		this.find(R.id.v_dongzuo).setOnClickListener(this);
		this.find(R.id.v_zong).setOnClickListener(this);
		 iv_img=find(R.id.iv_img);
		// Plain Integer tags; onResponse casts getTag() back to int to tell the two replies apart.
		addRequest("http://mobileapi.market.example/index.php?tp=andv4/game3&op=classify", 0);
		addRequest("http://mobileapi.market.example/index.php?tp=andv4/banner&op=get&pos=2", 1);
		request();
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		final int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			CategoryRankBean bean = New.parse(data.getContent(),
					CategoryRankBean.class);
			if (bean != null && bean.isSuccess()) {
				for (CategoryRankBean.CategoryRankInfo info : bean.getInfo()) {
					String name = "";
					// For a type outside 0–5 these defaults stay, so that entry writes an empty
					// name onto the overall-ranking tile.
					int resId = R.id.v_zong;
					switch (info.getType()) {
					case 0:
						name = "总排行";
						resId = R.id.v_zong;
						break;
					case 1:
						name = "即时类";
						resId = R.id.v_jishi;
						break;
					case 2:
						name = "回合类";
						resId = R.id.v_huihe;
						break;
					case 3:
						name = "策略类";
						resId = R.id.v_celue;
						break;
					case 4:
						name = "休闲类";
						resId = R.id.v_xiuxian;
						break;
					case 5:
						name = "动作类";
						resId = R.id.v_dongzuo;
						break;
					}
					setCategory(resId, name, info.getTotal(), info.getIcon());
				}
			}
			break;
		case 1:
			BannerBean bannerBean = New.parse(data.getContent(),
					BannerBean.class);
			// Only the first banner entry is used; an empty list leaves the image unbound.
			if (bannerBean != null && bannerBean.isSuccess() && !bannerBean.getInfo().isEmpty()) {
				final BannerBean.FocusPictureInfo info = bannerBean.getInfo().get(0);
				ViewHelper.display(iv_img, info.getBimg(), R.drawable.img_default_02);
				iv_img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When no class matches the linkto value, the tap does nothing.
						Class cls = DataController.getClassByLinkTo(info
								.getLinkto());
						if (cls != null) {
							Intent intent = new Intent(
									GameCategoryRankActivity.this, cls);
							intent.putExtra("id", info.getLid());
							startActivity(intent);
						}
					}
				});
			}
		}
	}
	
	/**
	 * The count goes into HTML so only the number is drawn in green, for example "共 42 款游戏".
	 */
	private void setCategory(int resId, String name, String count,Object image) {
		View root = find(resId);
		TextView tv_name = root.findViewById(R.id.tv_name);
		TextView tv_count = root.findViewById(R.id.tv_count);
		tv_name.setText(name);
		tv_count.setText(Html.fromHtml("共 <font color=\"#5ac65c\">" + count
				+ "</font> 款游戏"));
		ViewHelper.setViewValue(root.findViewById(R.id.iv_img), image);
	}

	@Override
	public void onClick(View v) {
		// Unmatched view ids fall through with type 0 and an empty title.
		int type = 0;
		String title = "";
		switch (v.getId()) {
		case R.id.v_jishi:
			type = 1;
			title = "即时类";
			break;
		case R.id.v_huihe:
			type = 2;
			title = "回合类";
			break;
		case R.id.v_celue:
			type = 3;
			title = "策略类";
			break;
		case R.id.v_xiuxian:
			type = 4;
			title = "休闲类";
			break;
		case R.id.v_dongzuo:
			type = 5;
			title = "动作类";
			break;
		case R.id.v_zong:
			type = 0;
			title = "总排行";
			break;
		}
		Intent intent = new Intent(this, GameClassifyDetailActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/**
	 * Time of the last back press that showed the exit hint; 0 makes the first press always show
	 * it.
	 */
	long exitTime = 0;
	@Override
	public void onBackPressed() {
		// A press more than 2000 ms after the last hint shows the hint again and resets the time.
		// A press within 2000 ms stops ShareSDK and finishes.
		if (System.currentTimeMillis() - exitTime > 2000) {
			T.toast("再按一次退出程序");
			exitTime = System.currentTimeMillis();
		} else {
			ShareSDK.stopSDK(this);
			finish();
		}
	}
}
