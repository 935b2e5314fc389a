/*
 * Home screen: on creation and on each pull-down it queues five tagged requests (hot gifts,
 * recommendations, banner, activities, gold exchange) and sends them together, and onResponse
 * routes each reply by its integer tag to fill one section of a header view placed inside a
 * pull-to-refresh scroll view. The two grid sections get a fresh adapter on every reply, while the
 * activity and exchange lists keep one adapter each, bound to a field list that is cleared and
 * refilled in place. The banner pager auto-scrolls only after a successful banner reply, stopping
 * in onPause and restarting in onResume. Buttons, banner pages and list rows open other screens,
 * mostly passing an "id" extra, and back must be pressed twice within two seconds to leave.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.BannerAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.HotGiftBean;
import com.zenvora.market2.model.SubscriptionBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.AutoScrollViewPager;
import com.zenvora.market2.view.ChildViewPager;
import com.zenvora.market2.view.CirclePageIndicator;
import com.zenvora.market2.view.ExpandableHeightGridView;
import com.zenvora.market2.view.MyListView;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshScrollView;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 */
public class HomeActivity extends AsyncActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View v_search;
    private EditText edt_text;

    private AutoScrollViewPager view_pager;
    /**
     * Only the shortcuts tv_collect, tv_checkin, tv_gift and tv_category and the three "more"
     * links get click listeners in initViews; v_recommend_subscription, v_hot_gift,
     * v_activity_center and v_gold_exchange are only looked up.
     */
    private TextView tv_collect,     // 积分抽奖
            tv_gift,         // 礼包中心
            tv_category,     // 专题分类
            tv_checkin,       //签到
            v_recommend_subscription,   //热门订阅
            v_more_collects,    // 更多专辑
            v_hot_gift,  //热门礼包
            v_more_gift,  //更多礼包
            v_activity_center,
            v_more_events,   // 活动中心
            v_gold_exchange;  // 金币兑换中心
    /**
     * grid01 is filled by the recommendation reply (tag 1) and grid02 by the hot gift reply (tag
     * 0).
     */
    private ExpandableHeightGridView grid01, grid02;
    private ListView act_list;
    private MyListView score_list;
    /**
     * Section containers for gifts, recommendations, activities and gold exchange; each is hidden
     * when its reply carries an empty list and shown otherwise.
     */
    private LinearLayout libao_layout, tuijian_layout, huodong_layout, jinbi_layout;
    private BannerAdapter mBannerAdapter;
    private List<View> views;
    private CirclePageIndicator indicator; // 指示器小圆点
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private long exitTime = 0;
    private int pageIndex = 1;
    private View header;
    private ScrollView mScrollView;
    private PullToRefreshScrollView mPullScrollView;
    private boolean isTaskRun;
    private TimerTask mTask;
    private Timer mTimer;

    /**
     * Last parsed banner reply, kept so onResume can tell whether the pager has pages to scroll;
     * null until the first banner reply arrives.
     */
    private BannerBean bannerBean;

    /**
     * These exact list objects are handed to actAdapter and scoreAdapter in initViews, so replies
     * must clear and refill them in place; assigning a new list would leave the adapters showing
     * the old rows.
     */
    private List<Map<String, Object>> actData = New.list();
    private List<Map<String, Object>> scoreData = New.list();
    private QuickAdapter actAdapter, scoreAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        setTitleBackground(R.drawable.pic_app_title);
        setRight(R.drawable.slt_erweima_ic);

        // initViews must run before the refresh listener is attached and before refresh(), since
        // both use the views it looks up.
        initViews();

        // The guide dialog appears only when the stored flag is true; removing the key makes later
        // launches read the false default, so it shows once each time the flag is set.
        boolean isFirst = SharedPreferencesHelper.getBoolean("isFirst_Home", false);
        if (isFirst) {
            new DialogHelper(this, R.layout.dlg_home_guide, true);
            SharedPreferencesHelper.remove("isFirst_Home");
        }

        // Only pull-down reloads the page; pull-up does nothing.
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });
        // The first load takes the same path as a user pull-down.
        refresh();
    }

    /**
     * Runs once the whole batch has been handled, so the pull-down indicator is closed after both
     * the initial load and every user refresh.
     */
    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        mPullScrollView.onPullDownRefreshComplete();
    }

    /**
     * Queues five requests whose tags 0 to 4 are the case labels in onResponse, then sends them in
     * one batch with request(); changing a tag here means changing the matching case too.
     */
    private void refresh() {
        // 热门礼包
        addRequest("http://api.appmarket.example/index.php?tp=andv4/gift3&op=hot", 0);

        // 首页推荐
        addRequest("http://api.appmarket.example/index.php?tp=andv4/index_new&op=recommand", 1);

        // 新版首页轮播
        addRequest("http://api.appmarket.example/index.php?tp=andv4/index_new&op=banner", 2);

        // 活动列表
        addRequest("http://api.appmarket.example/index.php?tp=andv4/activity&op=actindex", 3);

        // 金币兑换
        addRequest("http://api.appmarket.example/index.php?tp=andv4/index_new&op=jifen&point=100", 4);

        // 发送请求
        request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        // Every request from refresh carries an int tag, so this unboxing works; a non-Integer tag
        // would throw ClassCastException here.
        switch ((Integer) data.getTag()) {
            case 0: { // 热门礼包
                HotGiftBean bean = New.parse(data.getContent(), HotGiftBean.class);
                // A null or unsuccessful parse leaves this section's visibility and grid exactly
                // as they were.
                if (bean != null && bean.isSuccess()) {
                    if (bean.getInfo().isEmpty()) {
                        libao_layout.setVisibility(View.GONE);
                    } else {
                        libao_layout.setVisibility(View.VISIBLE);
                    }
                    // "img" and "name" are bound to the row views; "id" is read later by
                    // onItemClick when a grid02 cell is tapped.
                    List<Map<String, Object>> list = New.list();
                    for (HotGiftBean.HotGiftInfo info : bean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("img", info.getIcon());
                        map.put("name", info.getName());
                        map.put("id", info.getId());
                        list.add(map);
                    }
                    // A new adapter replaces the previous one on every successful reply, so stale
                    // rows never mix with new ones.
                    QuickAdapter adapter = new QuickAdapter(this, list, R.layout.item_grid_hot_gift,
                            new String[]{"img", "name"}, new int[]{R.id.iv_img, R.id.tv_name});
                    grid02.setAdapter(adapter);
                }
                break;
            }
            case 1: { // 首页推荐
                SubscriptionBean subscriptionBean = New.parse(data.getContent(), SubscriptionBean.class);
                if (subscriptionBean != null && subscriptionBean.isSuccess()) {
                    if (subscriptionBean.getInfo().isEmpty()) {
                        tuijian_layout.setVisibility(View.GONE);
                    } else {
                        tuijian_layout.setVisibility(View.VISIBLE);
                    }
                    List<Map<String, Object>> beanData = New.list();
                    for (SubscriptionBean.SubscriptionInfo info : subscriptionBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("img", info.getBimg());
                        map.put("name", info.getBname());
                        map.put("id", info.getLid());
                        // onItemClick reads "linkto" for grid01 taps: "1" opens a game and "8" a
                        // collection.
                        map.put("linkto", info.getLinkto());
                        map.put("info", info);
                        beanData.add(map);
                    }
                    QuickAdapter adapter = new QuickAdapter(this, beanData, R.layout.item_grid_subscription, new String[]{"img", "name"},
                            new int[]{R.id.iv_img, R.id.tv_name});
                    grid01.setAdapter(adapter);
                    // The binder loads each iv_img from its URL with img_default_04 as the
                    // placeholder and returns false for every view.
                    adapter.setViewBinder(new QuickAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View parent, View view, Object data, int position) {
                            if (view.getId() == R.id.iv_img) {
                                ViewHelper.display(view, String.valueOf(data), R.drawable.img_default_04);
                            }
                            return false;
                        }
                    });
                }
                break;
            }
            case 2: // 新版首页轮播
                bannerBean = New.parse(data.getContent(), BannerBean.class);
                if (bannerBean != null && bannerBean.isSuccess()) {
                    setView(bannerBean);
                    // Auto-scroll starts only here, after setView has given the pager its pages,
                    // switching every 5000 ms.
                    view_pager.setInterval(5000);
                    view_pager.startAutoScroll();
                    view_pager.setBorderAnimation(false);
                }
                break;
            case 3: // 活动列表
                BannerBean actPictureBean = New.parse(data.getContent(), BannerBean.class);
                if (actPictureBean != null && actPictureBean.isSuccess()) {
                    if (actPictureBean.getInfo().isEmpty()) {
                        huodong_layout.setVisibility(View.GONE);
                    } else {
                        huodong_layout.setVisibility(View.VISIBLE);
                    }
                    // Refilled in place because actAdapter was built on this same list;
                    // notifyDataSetChanged then redraws the rows.
                    actData.clear();
                    for (BannerBean.FocusPictureInfo info : actPictureBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("img", info.getBimg());
                        map.put("name", info.getBname());
                        map.put("id", info.getLid());
                        actData.add(map);
                    }
                    actAdapter.notifyDataSetChanged();
                    T.setListViewHeightBasedOnChildren(act_list);
                }
                break;
            case 4: // 金币兑换
                GameBean exchangeBean = New.parse(data.getContent(), GameBean.class);
                // Skips redrawing when the first exchange id matches the one already shown: if
                // scoreData's first "id" is 57 and the new reply's first id is also 57, the case
                // ends with rows and visibility unchanged.
                if (!scoreData.isEmpty() && exchangeBean != null && exchangeBean.isSuccess() && !exchangeBean.getInfo().isEmpty()) {
                    if (scoreData.get(0).get("id").equals(exchangeBean.getInfo().get(0).getId())) {
                        // 相同数据重复请求，不刷新数据。
                        break;
                    }
                }
                // Reached when the ids differ or no rows exist yet; a null or failed reply still
                // leaves the old rows in place.
                if (exchangeBean == null || !exchangeBean.isSuccess()) {
                    break;
                }
                if (exchangeBean.getInfo().isEmpty()) {
                    jinbi_layout.setVisibility(View.GONE);
                } else {
                    jinbi_layout.setVisibility(View.VISIBLE);
                }
                scoreData.clear();
                for (GameBean.GameInfo info : exchangeBean.getInfo()) {
                    Map<String, Object> map = New.map();
                    map.put("name", info.getName());
                    map.put("icon", info.getIcon());
                    map.put("escore", info.getEscore());
                    map.put("size", info.getSize());
                    // The download count gets a text suffix, so 12 becomes "12次下载", and every row
                    // shows the same "+100金币" figure as point=100 in the request.
                    map.put("mdown", info.getMdown() + "次下载");
                    map.put("score", "+100金币");
                    map.put("id", info.getId());
                    scoreData.add(map);
                }
                scoreAdapter.notifyDataSetChanged();
                T.setListViewHeightBasedOnChildren(score_list);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts scrolling only when a banner reply succeeded, because before that the pager has
        // no pages.
        if (bannerBean != null && bannerBean.isSuccess()) {
            view_pager.startAutoScroll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scrolling is stopped whenever the screen leaves the foreground and resumed in onResume.
        view_pager.stopAutoScroll();
    }

    private void initViews() {
        // The header is inflated without a parent, filled in below and attached to the scroll view
        // only at the end of this method.
        header = LayoutInflater.from(this).inflate(R.layout.layout_home_header, null);

        mPullScrollView = find(R.id.pull_scrollview);
        mScrollView = mPullScrollView.getRefreshableView();

        view_pager = header.findViewById(R.id.view_pager);
        // Stores this activity's pager in a static field of ChildViewPager, making it state shared
        // beyond this instance.
        ChildViewPager.mPager = view_pager;

        tv_collect = header.findViewById(R.id.tv_collect);
        tv_checkin = header.findViewById(R.id.tv_checkin);
        tv_gift = header.findViewById(R.id.tv_gift);
        tv_category = header.findViewById(R.id.tv_category);

        v_recommend_subscription = header.findViewById(R.id.v_recommend_subscription);
        v_more_collects = header.findViewById(R.id.v_more_collects);
        grid01 = header.findViewById(R.id.grid01);

        v_hot_gift = header.findViewById(R.id.v_hot_gift);
        v_more_gift = header.findViewById(R.id.v_more_gift);
        grid02 = header.findViewById(R.id.grid02);

        v_activity_center = header.findViewById(R.id.v_activity_center);
        v_more_events = header.findViewById(R.id.v_more_events);
        indicator = header.findViewById(R.id.indicator);

        v_gold_exchange = header.findViewById(R.id.v_gold_exchange);
        score_list = header.findViewById(R.id.score_list);

        tuijian_layout = header.findViewById(R.id.tuijian_layout);
        libao_layout = header.findViewById(R.id.libao_layout);
        huodong_layout = header.findViewById(R.id.huodong_layout);
        jinbi_layout = header.findViewById(R.id.jinbi_layout);

        // Binder returns true for iv_img after loading the image with img_default_02 as the
        // placeholder, and false for any other view.
        actAdapter = new QuickAdapter(this, actData, R.layout.item_list_activity, new String[]{"img"}, new int[]{R.id.iv_img});
        actAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View parent, View view, Object data, int position) {
                if (view.getId() == R.id.iv_img) {
                    ViewHelper.display(view, String.valueOf(data), R.drawable.img_default_02);
                    return true;
                }
                return false;
            }
        });
        act_list = header.findViewById(R.id.act_list);
        act_list.setAdapter(actAdapter);

        // Keys map to view ids by position: name to tv_name, icon to iv_icon, escore to ratingbar,
        // size to tv_size, mdown to tv_count, score to tv_tips.
        scoreAdapter = new QuickAdapter(this, scoreData, R.layout.item_list_subject_detail, new String[]{"name", "icon",
                "escore", "size", "mdown", "score"}, new int[]{R.id.tv_name, R.id.iv_icon, R.id.ratingbar, R.id.tv_size,
                R.id.tv_count, R.id.tv_tips});
        score_list.setAdapter(scoreAdapter);
        scoreAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View parent, View view, Object data, int position) {
                // Only the tip text is recolored orange; returning false for every view is the
                // same as in the recommendation binder.
                if (view.getId() == R.id.tv_tips) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(getResources().getColor(R.color.orange));
                }
                return false;
            }
        });

        // Added last, once every header view has been looked up and wired.
        mScrollView.addView(header);

        // 充满全屏
        grid01.setExpanded(true);
        grid02.setExpanded(true);

        v_search = find(R.id.v_search);
        edt_text = find(R.id.edt_text);

        v_search.setOnClickListener(this);
        tv_collect.setOnClickListener(this);
        tv_checkin.setOnClickListener(this);
        tv_gift.setOnClickListener(this);
        tv_category.setOnClickListener(this);

        v_more_collects.setOnClickListener(this);
        v_more_gift.setOnClickListener(this);
        v_more_events.setOnClickListener(this);
        // The "show all" link for gold exchange is wired directly without a field, and onClick
        // handles it by id.
        header.findViewById(R.id.v_gold_show_all).setOnClickListener(this);

        grid01.setOnItemClickListener(this);
        grid02.setOnItemClickListener(this);
        act_list.setOnItemClickListener(this);
        score_list.setOnItemClickListener(this);
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_search: // 搜索
                // A blank or whitespace-only key opens the plain search screen; any other key goes
                // straight to results.
                String key = edt_text.getText().toString().trim();
                if (TextUtils.isEmpty(key)) {
                    startActivity(new Intent(this, SearchActivity.class));
                } else {
                    Intent intent = new Intent(this, SearchResultActivity.class);
                    // The two URLs differ only in listType, 1 for GameUrl and 2 for GiftUrl; the
                    // one-argument encode uses the platform default charset, so "a b" becomes
                    // "a+b".
                    intent.putExtra("GameUrl", "http://api.appmarket.example/index.php?tp=andv4/search&op=list&listType=1&name=" + URLEncoder.encode(key));
                    intent.putExtra("GiftUrl", "http://api.appmarket.example/index.php?tp=andv4/search&op=list&listType=2&name=" + URLEncoder.encode(key));
                    startActivity(intent);
                }
                break;
            case R.id.tv_collect:// 积分抽奖
                // The draw screen requires login; a user who is not logged in is sent to
                // LoginActivity instead.
                if (User.getInstance().isLogin()) {
                    startActivity(new Intent(this, LuckyDraw.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.v_gold_show_all:// 金币兑换查看全部
                startActivity(new Intent(this, ExchangeCenterActivity.class));
                break;
            case R.id.tv_checkin: // 签到
                // 跳转签到
                startActivity(new Intent(this, CheckInActivity.class));
                break;
            case R.id.tv_gift: // 礼包中心
                startActivity(new Intent(this, GiftBagActivity.class));
                break;
            case R.id.tv_category: // 专题分类
                startActivity(new Intent(this, CompilationActivity.class));
                break;
            case R.id.v_more_collects:// 更多专辑
                // The "more" links for collections and events switch MainActivity's tab instead of
                // starting a new screen.
                MainActivity.setCurrentTab(MainActivity.TAB_CATEGORY_RANK);
                break;
            case R.id.v_more_gift:// 更多礼包
                startActivity(new Intent(this, GiftBagActivity.class));
                break;
            case R.id.v_more_events:// 更多活动
                MainActivity.setCurrentTab(MainActivity.TAB_EVENTS);
                break;
        }
    }

    /**
     * Builds one full-size ImageView per banner entry and a new list and adapter each call, so
     * every banner reply replaces all pages.
     */
    private void setView(BannerBean bean) {
        views = New.list();
        for (int i = 0; i < bean.getInfo().size(); i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewHelper.display(iv, bean.getInfo().get(i).getBimg(), R.drawable.img_default_02);
            // Capturing the entry in a final local per iteration gives each page's click handler
            // its own item.
            final BannerBean.FocusPictureInfo fpInfo = bean.getInfo().get(i);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When getClassByLinkTo returns null for a page's linkto, the tap does
                    // nothing.
                    java.lang.Class<?> cls = DataController.getClassByLinkTo(fpInfo.getLinkto());
                    if (cls != null) {
                        Intent intent = new Intent(HomeActivity.this, cls);
                        intent.putExtra("id", fpInfo.getLid());
                        intent.putExtra("url", fpInfo.getLinkto());
                        intent.putExtra("name", fpInfo.getBname());
                        startActivity(intent);
                    }
                }
            });
            views.add(iv);
        }
        mBannerAdapter = new BannerAdapter(views);
        view_pager.setAdapter(mBannerAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each row is a Map built in onResponse; String.valueOf turns a missing "id" into the text
        // "null".
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
        String itemId = String.valueOf(map.get("id"));
        Intent intent = new Intent();
        // The tapped list is identified by comparing the parent with each field: activities open
        // event details, exchange rows open game details, gift cells open gift details.
        if (parent.equals(act_list)) {
            intent.setClass(this, EventsDetailsActivity.class);
            intent.putExtra("id", itemId);
            startActivity(intent);
        } else if (parent.equals(grid01)) {
            String linkTo = String.valueOf(map.get("linkto"));
            // Only linkto "1" and "8" navigate; any other value, including a missing one read as
            // "null", ignores the tap.
            if ("1".equals(linkTo)) {// 跳转到游戏
                intent.setClass(this, GameDetailActivity.class);
                intent.putExtra("id", itemId);
                startActivity(intent);
            } else if ("8".equals(linkTo)) {// 跳转到专题
                intent.setClass(this, CollectsDetailActivity.class);
                intent.putExtra("id", itemId);
                startActivity(intent);
            }
        } else if (parent.equals(score_list)) {
            intent.setClass(this, GameDetailActivity.class);
            intent.putExtra("id", itemId);
            startActivity(intent);
        } else if (parent.equals(grid02)) {
            intent.setClass(this, GiftBagDetailActivity.class);
            intent.putExtra("id", itemId);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at time t shows the hint; a second press at t+1500 finishes, while one
        // at t+2500 shows the hint again and resets exitTime.
        if (System.currentTimeMillis() - exitTime > 2000) {
            T.toast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            // ShareSDK is stopped before the activity finishes.
            ShareSDK.stopSDK(this);
            finish();
        }
    }
}
