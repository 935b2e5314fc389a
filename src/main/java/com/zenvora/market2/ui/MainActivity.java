/*
 * Hosts the app's five main screens as activity tabs in a TabHost, switched by a footer
 * RadioGroup, with small dot badges on the footer items. onCreate builds the tabs in the order
 * that matches the TAB_ constants and stores itself in the static mInstance so the static
 * setCurrentTab and setShowDot can reach its views. It then registers analytics and opens a detail
 * screen if the launching intent carries push extras. Selection flows one way: setCurrentTab
 * checks a footer button, and onCheckedChanged turns that check into the tab switch.
 */
package com.zenvora.market2.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.zenvora.market2.R;
import com.zenvora.market2.util.SharedPreferencesHelper;

public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Tab indexes are positions in the TabHost, so they stay correct only while initTabHost adds
	 * the tabs in this same order, from home at 0 to events at 4.
	 */
	public static final int TAB_HOME = 0;
	public static final int TAB_EXPLORE = 1;
	public static final int TAB_ASSISTANT = 2;
	public static final int TAB_CATEGORY_RANK = 3;
	public static final int TAB_EVENTS = 4;
	// 渠道名称
	public static final String CHANNEL = "gamemarket.example";// 默认渠道名称
	public static final String CHANNEL_72G = "gamemarket.example";// 渠道名称
	public static final String CHANNEL_265G = "265g.com";// 渠道名称(265G)
	public static final String CHANNEL_BAIDU = "百度移动应用";// 渠道名称(百度)
	public static final String CHANNEL_MYAPP = "应用宝市场渠道";// 渠道名称(应用宝市场)
	public static final String CHANNEL_GOOGLE = "Google推广渠道";// 渠道名称
	public static final String CHANNEL_91 = "91手机助手市场";// 渠道名称(91手机助手)
	public static final String CHANNEL_51VAPP = "安卓商店渠道";// 渠道名称(安卓商店)
	public static final String CHANNEL_XIAOMI = "小米应用商店";// 渠道名称(小米应用商店)
	public static final String CHANNEL_ANDROID_MARKET = "安卓市场";// 渠道名称(安卓市场)
	public static final String CHANNEL_AIPAI = "爱拍";// 渠道名称(爱拍)
	public static final String CHANNEL_SB = "塞班论坛";// 渠道名称(塞班论坛)
	public static final String CHANNEL_TPY = "太平洋手机频道";// 渠道名称(太平洋手机频道)
	public static final String CHANNEL_GUNXUEQIU = "滚雪球渠道";// 渠道名称(滚雪球)
	public static final String CHANNEL_SHOUJI = "手机乐园渠道";// 渠道名称(手机乐园)
	public static final String CHANNEL_ANZHUOAPK = "易用汇渠道";// 渠道名称(易用汇)
	public static final String CHANNEL_MGYAPP = "应用酷渠道";// 渠道名称(应用酷)
	public static final String CHANNEL_ANGEEKS = "安极市场渠道";// 渠道名称(安极市场)
	public static final String CHANNEL_ANZHI = "安智市场渠道";// 渠道名称(安智市场)
	public static final String CHANNEL_WANDOUJIA = "豌豆荚市场";// 渠道名称(豌豆荚)
	public static final String CHANNEL_LENOVO = "联想乐商店";// 渠道名称(联想商店)
	public static final String CHANNEL_APPS4 = "机游网渠道";// 渠道名称(机游网)
	public static final String CHANNEL_GFAN = "机锋市场";// 渠道名称(机锋市场)
	public static final String CHANNEL_AIBALA = "爱扒啦安卓爱好者";// 渠道名称(爱扒啦)
	public static final String CHANNEL_MUMAYI = "木蚂蚁市场";// 渠道名称(木蚂蚁)
	public static final String CHANNEL_NDUOA = "N多市场";// 渠道名称(N多)
	public static final String CHANNEL_YINGYONG = "应用搜渠道";// 渠道名称(应用搜)
	public static final String CHANNEL_APPFUN = "安粉网";// 渠道名称(安粉网)
	public static final String CHANNEL_APP_CHINA = "应用汇";// 渠道名称(应用汇)
	public static final String CHANNEL_TDX = "TDX(依然推荐渠道)";// 渠道名称(TDX)
	public static final String CHANNEL_CHINA_MOBILE = "中国移动市场渠道";// 渠道名称(中国移动)
	public static final String CHANNEL_ANZHUOYUAN = "安卓园渠道";// 渠道名称(安卓园)
	public static final String CHANNEL_NEARME = "nearme渠道"; // 渠道名字(nearme)
	public static final String CHANNEL_360 = "360market"; // 渠道名字(360)
	public static final String CHANNEL_LIQUCN = "历趣市场"; // 渠道名字(lique)
	public static final String CHANNEL_163 = "网易应用中心"; // 渠道名字(网易)

	private TabHost mTabHost;
	private RadioGroup footer;
	/**
	 * These are static so setShowDot can be called without an instance; they are set in onCreate,
	 * so any call before then finds null.
	 */
	public static TextView dot01;
	public static TextView dot02;
	public static TextView dot03;
	public static TextView dot04;
	public static TextView dot05;
	/**
	 * Set in onCreate after the tabs exist; setCurrentTab dereferences it, so it must not run
	 * before the first onCreate.
	 */
	public static MainActivity mInstance;

	public static final int TARGET_DEFAULT = -1;
	public static final int TARGET_GAME_DETAIL = 1;
	/**
	 * Both values are read from the launching intent in initJpush.
	 */
	private boolean is_jpush = false;
	private int type_jpush = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		footer = findViewById(R.id.footer);
		dot01 = findViewById(R.id.menu01_dot);
		dot02 = findViewById(R.id.menu02_dot);
		dot03 = findViewById(R.id.menu03_dot);
		dot04 = findViewById(R.id.menu04_dot);
		dot05 = findViewById(R.id.menu05_dot);
		footer.setOnCheckedChangeListener(this);

		mTabHost = findViewById(android.R.id.tabhost);
		initTabHost();
		mInstance = MainActivity.this;

		// google recording
		AdWordsConversionReporter.reportWithConversionId(
				getApplicationContext(), "YOUR_CONVERSION_ID",
				"YOUR_CONVERSION_LABEL", "1.000000", true);

		// baidu
		StatService.setAppChannel(this, CHANNEL_360, true);
		StatService.setDebugOn(false);

		// Runs last so the tab host is already built before a detail screen is started on top of
		// it.
		initJpush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One-shot flag: when true is stored under this key, the next resume shows the assistant
		// dot and resets the flag, so the dot appears once for each time the flag is set.
		boolean isshow = SharedPreferencesHelper.getBoolean(
				"myMarket_dot", false);
		if (isshow) {
			setShowDot(MainActivity.TAB_ASSISTANT, true);
			SharedPreferencesHelper.putBoolean(
					"myMarket_dot", false);
		}
	}

	private void initTabHost() {
		mTabHost.addTab(buildTabSpec("首页", new Intent(this, HomeActivity.class)));
		mTabHost.addTab(buildTabSpec("发现", new Intent(this, FindActivity.class)));
		mTabHost.addTab(buildTabSpec("我的伴侣", new Intent(this, MyAssistantActivity.class)));
		mTabHost.addTab(buildTabSpec("分类排行", new Intent(this, GameCategoryRankActivity.class)));
		mTabHost.addTab(buildTabSpec("活动", new Intent(this, EventsActivity.class)));
	}

	/**
	 * The same text serves as both the tab's tag and its indicator label, and no icon is given.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(tag, null)
				.setContent(content);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps footer button ids to tab indexes; any id not listed, such as -1 when the group is
		// cleared, leaves the current tab unchanged.
		switch (checkedId) {
		case R.id.menu01:
			mTabHost.setCurrentTab(TAB_HOME);
			break;
		case R.id.menu02:
			mTabHost.setCurrentTab(TAB_EXPLORE);
			break;
		case R.id.menu03:
			mTabHost.setCurrentTab(TAB_ASSISTANT);
			// Opening the assistant tab clears its badge, the counterpart of the dot shown in
			// onResume.
			setShowDot(MainActivity.TAB_ASSISTANT, false);
			break;
		case R.id.menu04:
			mTabHost.setCurrentTab(TAB_CATEGORY_RANK);
			break;
		case R.id.menu05:
			mTabHost.setCurrentTab(TAB_EVENTS);
			break;
		default:
			break;
		}
	}

	/**
	 * Selects a tab by checking the matching footer button rather than calling the TabHost
	 * directly, so the footer and the tab stay in step through onCheckedChanged; for example,
	 * setCurrentTab(TAB_EVENTS) checks menu05, which then calls mTabHost.setCurrentTab(4). Indexes
	 * outside 0 to 4 do nothing.
	 */
	public static void setCurrentTab(int index) {
		switch (index) {
		case TAB_HOME:
			mInstance.footer.check(R.id.menu01);
			break;
		case TAB_EXPLORE:
			mInstance.footer.check(R.id.menu02);
			break;
		case TAB_ASSISTANT:
			mInstance.footer.check(R.id.menu03);
			break;
		case TAB_CATEGORY_RANK:
			mInstance.footer.check(R.id.menu04);
			break;
		case TAB_EVENTS:
			mInstance.footer.check(R.id.menu05);
			break;
		default:
			break;
		}
	}

	public void setTabSelection(int index) {
		setCurrentTab(index);
	}

	/**
	 * The tabs are activities, so no cached fragment has to be cleared.
	 */
	public void clearFragment() {
	}

	/**
	 * Shows the badge for one footer item with VISIBLE or removes it with GONE, which takes no
	 * layout space; unknown indexes are ignored. It uses the static dot views, so onCreate must
	 * have run first.
	 */
	public static void setShowDot(int index, boolean isShow) {
		switch (index) {
		case TAB_HOME:
			if (isShow)
				dot01.setVisibility(View.VISIBLE);
			else
				dot01.setVisibility(View.GONE);
			break;
		case TAB_EXPLORE:
			if (isShow)
				dot02.setVisibility(View.VISIBLE);
			else
				dot02.setVisibility(View.GONE);
			break;
		case TAB_ASSISTANT:
			if (isShow)
				dot03.setVisibility(View.VISIBLE);
			else
				dot03.setVisibility(View.GONE);
			break;
		case TAB_CATEGORY_RANK:
			if (isShow)
				dot04.setVisibility(View.VISIBLE);
			else
				dot04.setVisibility(View.GONE);
			break;
		case TAB_EVENTS:
			if (isShow)
				dot05.setVisibility(View.VISIBLE);
			else
				dot05.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void initJpush() {
		// Missing extras default to false and 0, so a normal launch skips the whole dispatch.
		is_jpush = getIntent().getBooleanExtra("is_jpush", false);
		if (is_jpush) {
			type_jpush = getIntent().getIntExtra("type_jpush", 0);
			Intent i = new Intent();
			String id = "";
			// Each type opens one detail screen and forwards a single string extra; 0 or any value
			// above 7 opens nothing.
			switch (type_jpush) {
			case 1:
				id = getIntent().getStringExtra("id");
				i.putExtra("id", id);
				i.setClass(MainActivity.this, GameDetailActivity.class);
				startActivity(i);
				break;
			// 攻略
			case 2:
				// Here the extra holds an article id, not a full URL: it is appended as the aid
				// parameter, so an extra of 42 gives a URL ending in aid=42. If the extra is
				// absent, string concatenation appends the text "null".
				id = getIntent().getStringExtra("url");
				i.putExtra(
						"url",
						"http://mobileapi.gamemarket.example/index.php?tp=andv4/article&op=glDetail&aid="
								+ id);
				i.setClass(MainActivity.this, WebActivity.class);
				startActivity(i);
				break;
			// 专题
			case 3:
				id = getIntent().getStringExtra("id");
				i.putExtra("id", id);
				i.setClass(MainActivity.this, SubjectDetailActivity.class);
				startActivity(i);
				break;
			// 礼包
			case 4:
				id = getIntent().getStringExtra("id");
				i.putExtra("id", id);
				i.setClass(MainActivity.this, GiftBagDetailActivity.class);
				startActivity(i);
				break;
			case 5:
				id = getIntent().getStringExtra("id");
				i.putExtra("id", id);
				i.setClass(MainActivity.this, EventsDetailsActivity.class);
				startActivity(i);
				break;
			// Unlike type 2, this web address is passed on unchanged.
			case 6:
				id = getIntent().getStringExtra("webUrl");
				i.putExtra("webUrl", id);
				i.setClass(MainActivity.this, WebActivity.class);
				startActivity(i);
				break;
			case 7:
				id = getIntent().getStringExtra("qid");
				i.putExtra("qid", id);
				i.setClass(MainActivity.this, FindDetailActivity.class);
				startActivity(i);
				break;

			default:
				break;
			}
		}
	}

}
