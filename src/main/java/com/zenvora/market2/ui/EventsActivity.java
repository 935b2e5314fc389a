/*
 * Shows the events task screen, with a top banner and a content area that changes with login
 * state. onCreate requests the banner and runs user_login, which onUserChanged also calls. A
 * logged-in user gets two fragment pages in a ViewPager tied to a RadioGroup of tabs, while a
 * guest gets a pull-to-refresh list filled from the event list API. Responses come back through
 * onResponse, keyed by the Tag's what value: 0 for list pages and 1 for the banner. The guest
 * list's groupData, adapter and mPullListView are shared by the list setup, the response handler
 * and the refresh callbacks.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.NewImActivityAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.EventsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 活动任务页面
 */
public class EventsActivity extends AsyncActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener, QuickAdapter.ViewBinder, AdapterView.OnItemClickListener {
    /**
     * Pages for the logged-in tab view; user_login clears and refills it each time it runs.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
    private LinearLayout ll_loginLayout;
    private RadioGroup menuGroup;// 用于保存选项卡的按钮的radio组,根据需要调用
    private ViewPager mPager;// 声明viewPager
    /**
     * Last successful list response; load-more pages are merged into it, and onResponse rebuilds
     * groupData from it.
     */
    private EventsBean imActivityBean;
    private ImageView iv_img;
    private ListView listview;
    private QuickAdapter adapter;
    /**
     * Row maps for the guest list, keyed by the names passed to QuickAdapter plus "actorder", "id"
     * and "state".
     */
    private List<Map<String, Object>> groupData;
    private LinearLayout ll_list;
    private PullToRefreshListView mPullListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_events);
        setTitle("活动任务");
        setRight(R.drawable.slt_ic_events);
        ll_loginLayout = findViewById(R.id.ll_menu);
        ll_list = findViewById(R.id.ll_list);
        iv_img = find(R.id.iv_img);
        // 请求顶部横幅
        addRequest("http://api.market.example/index.php?tp=andv4/banner&op=get&pos=6", Tag.create(1)).request();
        // The guide dialog shows only while the stored flag is true; removing the key afterwards
        // lets the default false apply on later launches, so it shows once.
        boolean isFirst = SharedPreferencesHelper.getBoolean("isFirst_Events", false);
        if (isFirst) {
            new DialogHelper(EventsActivity.this, R.layout.dlg_events_guide, true);
            SharedPreferencesHelper.remove("isFirst_Events");
        }
        user_login();
    }

    @Override
    public void onUserChanged(User user) {
        super.onUserChanged(user);
        user_login();
    }

    protected void user_login() {
        if (User.getInstance().isLogin()) {
            ll_loginLayout.setVisibility(View.VISIBLE);
            ll_list.setVisibility(View.GONE);
            menuGroup = findViewById(R.id.menuGroup);
            mPager = findViewById(R.id.pager);
            // Clearing before adding keeps the pager at two pages when the login state changes and
            // this method runs again.
            if (fragments != null)
                fragments.clear();
            fragments.add(new EventsNotAttendFragment());
            fragments.add(new EventsAttendFragment());

            NewImActivityAdapter adapter = new NewImActivityAdapter(getSupportFragmentManager(), fragments);
            // With only two pages, a limit of 3 keeps both fragments alive while switching tabs.
            mPager.setOffscreenPageLimit(3);
            mPager.setAdapter(adapter);
            mPager.setOnPageChangeListener(this);
            menuGroup.setOnCheckedChangeListener(this);
        } else {
            ll_loginLayout.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
            mPullListView = findViewById(R.id.ptr_list);
            mPullListView.setPullRefreshEnabled(true);
            mPullListView.setScrollLoadEnabled(true);
            listview = mPullListView.getRefreshableView();
            listview.setDivider(null);// 去掉分割线
            listview.setDividerHeight(T.dip2px(10));// 修改listview的分割线
            // A fresh row list on each call; the adapter below is built over this same list, so
            // onResponse changes it in place and then notifies the adapter.
            groupData = New.list();
            // Keys map to views in order: "icon" to iv_img, "aname", "shortname" and "total" to
            // the first three text views, and the empty key to tv_text04, which setViewValue
            // hides.
            adapter = new QuickAdapter(this, groupData, R.layout.item_newactivity, new String[] { "icon", "aname",
                    "shortname", "total", "" }, new int[] { R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
                    R.id.tv_text03, R.id.tv_text04 });
            mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    performRequest();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Loading more needs an earlier successful response, because the load-more URL
                    // is built from that bean.
                    if (imActivityBean != null && imActivityBean.isSuccess()) {
                        addRequest(DataController.buildLoadMoreUrl(
                                "http://api.market.example/index.php?tp=andv4/actinfo&op=actlist", imActivityBean),
                                Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
                    }
                }
            });
            adapter.setViewBinder(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            // Initial load of the first page, the same request a pull-down sends.
            performRequest();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The keys read here are the ones onResponse puts into each row map.
        Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
        String actorder = (String) map.get("actorder");
        String actid = (String) map.get("id");
        Intent intent = new Intent();
        intent.putExtra("id", actid);
        intent.putExtra("actorder", actorder);
        intent.setClass(EventsActivity.this, EventsDetailsActivity.class);
        startActivity(intent);
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // mPullListView is only set in the guest branch, hence the null check; both refresh states
        // are completed because either pull direction may have started the request.
        if (mPullListView != null) {
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
        }
        hidePbar();
    }

    private void performRequest() {
        // The login flag is passed to the URL builder, so the list request reflects whether a user
        // is logged in.
        addRequest(DataController.buildUrl("http://api.market.example/index.php?tp=andv4/actinfo&op=actlist",
                User.getInstance().isLogin()), Tag.create(0)).request();
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // A logged-in user goes to their own events; a guest sees a notice and is sent to the
        // login screen.
        if (User.getInstance().isLogin()) {
            startActivity(new Intent(EventsActivity.this, MyEventsActivity.class));
        } else {
            T.toast("您还没有登录哦");
            startActivity(new Intent(EventsActivity.this, LoginActivity.class));
        }
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        // A what value of 0 is the event list and 1 is the banner; any other value is ignored
        // here.
        switch (tag.what) {
        case 0:
            EventsBean tmpBean = New.parse(data.getContent(), EventsBean.class);
            if (tmpBean.isSuccess()) {
                // Tag arg1 REQUEST_LOAD_MORE marks a pull-up page request. Its items are merged into the
                // existing bean; any other tag 0 response replaces the bean outright.
                if (tag.arg1 == REQUEST_LOAD_MORE) {
                    DataController.loadMore(imActivityBean, tmpBean);
                } else {
                    imActivityBean = tmpBean;
                }
                // The list is rebuilt from the whole bean each time, so after a merge it shows
                // every loaded page, for example 10 items from page one plus 10 from page two give
                // 20 rows.
                groupData.clear();
                for (EventsBean.EventsInfo info : imActivityBean.getInfo()) {
                    Map<String, Object> map = New.map();
                    map.put("aname", info.getAname());
                    map.put("icon", info.getApic());
                    map.put("shortname", info.getShortname());
                    map.put("total", info.getTotal());
                    map.put("actorder", info.getActorder());
                    map.put("id", info.getId());
                    map.put("state", info.getState());
                    groupData.add(map);
                }
                adapter.notifyDataSetChanged();
                // Uses the item count of the page just received, not the merged total, to decide
                // whether pull-up loading stays on.
                mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
            } else {
                // A failed list response turns pull-up loading off.
                mPullListView.setScrollLoadEnabled(false);
            }
            break;
        case 1:
            final BannerBean bannerBean = New.parse(data.getContent(), BannerBean.class);
            if (bannerBean.isSuccess() && !bannerBean.getInfo().isEmpty()) {
                // Only the first banner entry is used; with none the banner keeps its default.
                final BannerBean.FocusPictureInfo info = bannerBean.getInfo().get(0);
                ViewHelper.display(iv_img, info.getBimg(), R.drawable.img_default_03);
                iv_img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A null class means the banner link has no mapped screen, and the tap
                        // does nothing.
                        Class cls = DataController.getClassByLinkTo(info.getLinkto());
                        if (cls != null) {
                            Intent intent = new Intent(EventsActivity.this, cls);
                            intent.putExtra("id", info.getLid());
                            intent.putExtra("url", info.getLinkto());
                            intent.putExtra("name", info.getBname());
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
        // Formats three views itself and returns true for them, returning false for any other
        // view; a total of 42, for example, shows as "42人已参加".
        if (view.getId() == R.id.tv_text03) {
            String total = String.valueOf(data);
            TextView tv_text03 = view.findViewById(R.id.tv_text03);
            tv_text03.setText(total + "人已参加");
            return true;
        } else if (view.getId() == R.id.tv_text04) {
            TextView tv_text04 = view.findViewById(R.id.tv_text04);
            tv_text04.setVisibility(View.GONE);
            return true;
        } else if (view.getId() == R.id.iv_img) {
            ImageView iv_img = view.findViewById(R.id.iv_img);
            ViewHelper.display(iv_img, String.valueOf(data), R.drawable.img_default_05);
            return true;
        }
        return false;
    }

    /**
     * 防止页面切换与选项卡选中互相回调
     */
    private boolean mBroadcasting = false;
    /**
     * Stays -1 until the first onPageSelected. It is written there but never read.
     */
    private int prePosition = -1;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // menuGroup.check fires onCheckedChanged, which calls setCurrentItem; while the flag is
        // set, any onPageSelected reached from that chain returns without acting, which keeps the
        // pager and the tabs from triggering each other again.
        if (!mBroadcasting) {
            mBroadcasting = true;
            // Only positions 0 and 1 exist, matching the two fragments added in user_login.
            switch (position) {
            case 0:
                menuGroup.check(R.id.menu01);
                break;
            case 1:
                menuGroup.check(R.id.menu02);
                break;
            }
            prePosition = position;
            mBroadcasting = false;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tab ids map to pager positions 0 and 1; any other id changes nothing.
        switch (checkedId) {
        case R.id.menu01:
            mPager.setCurrentItem(0);
            break;
        case R.id.menu02:
            mPager.setCurrentItem(1);
            break;
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the exit notice; 0 means none yet.
     */
    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // A first press at 10000 ms with exitTime 0 gives 10000 > 2000, so it shows the notice and
        // stores 10000; a second press at 11500 gives 1500, which falls through to exit.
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
