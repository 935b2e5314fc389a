/*
 * Splash screen that sets up ShareSDK and JPush and then asks the server about upgrades (tag 6)
 * with the current version name. A reply of "1", or a server version equal to the saved "is_ver",
 * leads to checkIsFirst. Otherwise update value "0" shows an optional update dialog and "1" a
 * mandatory one. checkIsFirst compares the app's version code with the stored one: if they differ,
 * it resets first-use flags and opens the guide; if not, it queues home-page requests and fades
 * the logo out before opening MainActivity.
 */
package com.zenvora.market2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.CollectBean;
import com.zenvora.market2.model.UpdateBean;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.UpdateHelp;

public class LogoActivity extends AsyncActivity {

	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static LogoActivity act;
	private ImageView iv;
	/**
	 * Copied from the UpdateBean in the tag-6 reply and handed to the update dialogs.
	 */
	private String update, msg, ver, src;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.act_logo);
		ShareSDK.initSDK(this);
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		// Tag 6 sends the current version name so the server can decide whether an update is
		// offered.
		addRequest( "http://api.market.example/index.php?tp=andv4/upgrade&op=android&ver="
				+ T.getVersionName(),6).request();
		L.e("UPDATE");
	}

	/**
	 * 检查是否为第一次使用，是进入向导，否进入主页
	 */
	public void checkIsFirst() {
		int versionCode = App.getVersionCode();
		int oldversionCode = SharedPreferencesHelper.getInt("VersionCode",0);
		// A version code of 0 never opens the guide. With no stored value the default is 0, so a
		// current code of 12 differs and opens the guide.
		if (versionCode != oldversionCode && versionCode != 0) {
			// Sets each listed first-use flag to true again because the version code changed.
			SharedPreferencesHelper.putBoolean("isFirst_Home", true);
			SharedPreferencesHelper.putBoolean("isFirst_FindDetail", true);
			SharedPreferencesHelper.putBoolean("isFirst_MyAssistant", true);
			SharedPreferencesHelper.putBoolean("isFirst_Events", true);
			SharedPreferencesHelper.putBoolean("isFirst_GameDetail", true);
			startActivity(new Intent(this, GuideActivity.class));
			finish();
		} else {
			// The five requests carry tags 1 to 5, and only the last call is chained to request();
			// this class's onResponse has no case for these tags.
			addRequest( "http://api.market.example/index.php?tp=andv4/gift3&op=hot",1);
			addRequest( "http://api.market.example/index.php?tp=andv4/index_new&op=recommand",2);
			addRequest( "http://api.market.example/index.php?tp=andv4/index_new&op=banner",3);
			addRequest( "http://api.market.example/index.php?tp=andv4/activity&op=actindex",4);
			addRequest( "http://api.market.example/index.php?tp=andv4/exchange&op=indexRecom",5).request();
			gotoActivity();
		}
	}

	/**
	 * 进入MainActivity
	 */
	public void gotoActivity() {
		iv = findViewById(R.id.iv_logo);
		// Fades from fully opaque to transparent over 3500 ms, and fillAfter keeps the logo hidden
		// once the fade ends.
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setFillAfter(true);
		alpha.setDuration(3500);
		iv.startAnimation(alpha);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// MainActivity opens only when the fade finishes, so the splash lasts at least the
				// animation's length.
				startActivity(new Intent(LogoActivity.this, MainActivity.class));
				finish();
				overridePendingTransition(R.anim.act_anim_fade,
						R.anim.act_anim_hold);
			}
		});
	}

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag=(Integer)data.getTag();
		switch (tag) {
		case 0:
			// Marks every returned collect entry as selected, then passes the whole bean to
			// GuideActivity as a serializable extra.
			CollectBean bean = New.parse(data.getContent(), CollectBean.class);
			if (bean.isSuccess()) {
				for(CollectBean.CollectInfo info:bean.getInfo()){
					info.setSelected(true);
				}
			}
			Intent intent = new Intent(this, GuideActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Collect", bean);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case 6:
			// A body of exactly "1" skips all update handling.
			if ("1".equals(data.getContent().toString())) {
				checkIsFirst();
			} else {
				UpdateBean updateBean = New.parseInfo(data.getContent(),
						UpdateBean.class);
				if (updateBean != null) {
					update = updateBean.getUpdate();
					msg = updateBean.getMsg();
					ver = updateBean.getVer();
					src = updateBean.getSrc();
					SharedPreferences sp = App.getInstance()
							.getSharedPreferences("MarketUpdata", Context.MODE_PRIVATE);
					// When the version saved under "is_ver" equals the server's version, no dialog
					// is shown.
					if (sp.getString("is_ver", "") != null && sp.getString("is_ver", "").equals(ver)) {
						checkIsFirst();
					} else {
						// An update value of "0" gives the optional dialog, "1" the mandatory one,
						// and any other value or null goes straight to checkIsFirst.
						if (update != null && update.equals("0")) {
							UpdateHelp.showUpdateDialog(this,ver, msg, src, true);
						} else if (update != null && update.equals("1")) {
							UpdateHelp.showMustUpdateDialog(this,ver, msg, src, true);
						} else {
							checkIsFirst();
						}
					}
				} else
					gotoActivity();
			}
			break;
		default:
			break;
		}
	}
}
