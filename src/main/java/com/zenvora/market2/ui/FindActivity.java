/*
 * Shows a scrolling banner above a pull-to-refresh list of circles. onCreate sends the banner
 * request, tagged what 0, and starts a pull refresh whose listener sends the list request, tagged
 * what 1. onResponse routes each reply by tag: banners become clickable image pages in the pager,
 * and list replies either replace or extend mGodBean. refreshdata then rebuilds mData, which the
 * QuickAdapter binds, and setViewValue styles each row from its "state" value. Pressing back twice
 * within two seconds stops ShareSDK and finishes the activity.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.BannerAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.GodBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.AutoScrollViewPager;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

/**
 * 发现---游戏圈
 * 
 */
public class FindActivity extends AsyncActivity implements QuickAdapter.ViewBinder {
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private AutoScrollViewPager mViewPager;// 广告容器
    private List<View> views;
    private List<Map<String, Object>> mData;
    private QuickAdapter mAdapter;
    private BannerAdapter mBannerAdapter;
    /**
     * Holds every list page received so far; item clicks and the load-more URL read it, so it
     * stays null until the first successful list reply.
     */
    private GodBean mGodBean;
    private BannerBean mBannerBean;
    /**
     * Pager index that setCurrentItem keeps within 1..size, where 0 and size+1 are wrapped to the
     * opposite end.
     */
    private int pageIndex = 1;
    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press
     * always show it, since the difference exceeds 2000 ms.
     */
    long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_find);
        setTitle("发现");
        initViews();
        // Tag what 0 is matched in onResponse to parse a BannerBean.
        addRequest("http://api.example/index.php?tp=andv4/banner&op=get&pos=7", Tag.create(0)).request();
        // 自动触发刷新
        mPullListView.doPullRefreshing(true, 500);
    }

    private void initViews() {
        mViewPager = find(R.id.view_pager);
        mPullListView = find(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        mListView.setDivider(null);
        mListView.setDividerHeight(T.dip2px(10));
        mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mListView.setVerticalScrollBarEnabled(false);//无滚动条
        mListView.setSelector(R.drawable.transparent);
        mData = New.list();
        // Keys and view ids pair by position, so "icon" fills iv_icon and "state" reaches
        // iv_state; the "id" key put by refreshdata is bound to no view.
        mAdapter = new QuickAdapter(this, mData, R.layout.item_findactivity_list,
                new String[] {"icon", "name", "username", "count", "state"}, new int[] {R.id.iv_icon,R.id.tv_name,
                    R.id.tv_username,R.id.tv_count,R.id.iv_state});
        // The header takes list position 0, so every data row sits one position later; the click
        // handler subtracts 1 to match.
        mListView.addHeaderView(App.getView(R.layout.item_findactivity_header));
        mListView.setAdapter(mAdapter);
        mPullListView.setScrollLoadEnabled(true);
        // 刷新
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The URL is derived from the current mGodBean, and arg1 REQUEST_LOAD_MORE tells
                // onResponse to append rather than replace; the login state is passed as the third
                // argument.
                addRequest(DataController.buildLoadMoreUrl("http://api.example/index.php?tp=andv4/quan&op=qinfo", mGodBean), Tag.create(1, REQUEST_LOAD_MORE),
                        User.getInstance().isLogin()).request();
            }
        });
        // 点击跳转
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so it is ignored; position 3, for example, opens info
                // index 2.
                if (position > 0) {
                    Intent intent = new Intent(FindActivity.this, FindDetailActivity.class);
                    intent.putExtra("GodInfo", mGodBean.getInfo().get(position-1));
                    startActivity(intent);
                }
            }
        });
        mAdapter.setViewBinder(this);
    }

    private void performRequest() {
        addRequest("http://api.example/index.php?tp=andv4/quan&op=qinfo", Tag.create(1)).request();
    }

    private void refreshdata() {
        // The whole list is rebuilt from mGodBean, so after a load-more the merged data is shown
        // in full rather than just the new page.
        mData.clear();
        for (GodBean.GodInfo info : mGodBean.getInfo()) {
            Map<String, Object> map = New.map();
            map.put("icon", info.getIcon());
            map.put("name","【"+ info.getQname()+"】");
            map.put("username", info.getGodname());
            map.put("count", "成员总数超过" + info.getMcount() + "人");
            map.put("id", info.getId());
            // Read back in setViewValue to choose the icon and the name background.
            map.put("state", info.getFlag());            
            mData.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void setCurrentItem() {
        // With 3 banners, index 0 becomes 3 and index 4 becomes 1, so the jump lands on a real
        // page without animation.
        if (pageIndex == 0) {
            pageIndex = mBannerBean.getInfo().size();
        } else if (pageIndex == (mBannerBean.getInfo().size() + 1)) {
            pageIndex = 1;
        }
        mViewPager.setCurrentItem(pageIndex, false);
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both are completed because this callback cannot tell which pull direction started the
        // requests.
        mPullListView.onPullUpRefreshComplete();
        mPullListView.onPullDownRefreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto scroll resumes only after a successful banner load; otherwise the pager has no
        // pages to cycle.
        if (mBannerBean != null && mBannerBean.isSuccess()) {
            mViewPager.startAutoScroll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mViewPager.stopAutoScroll();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag)data.getTag();
        switch (tag.what) {
            case 0:
                // Replaces any earlier banner data; on failure the pager keeps its previous
                // adapter.
                mBannerBean = New.parse(data.getContent(), BannerBean.class);
                if (mBannerBean.isSuccess()) {
                    setView(mBannerBean);
                    mViewPager.setInterval(5000);
                    mViewPager.startAutoScroll();
                    mViewPager.setBorderAnimation(false);
                }
                break;
            case 1:
                GodBean tmpBean = New.parse(data.getContent(), GodBean.class);
                if (tmpBean.isSuccess()) {
                    // A load-more merges into the existing bean; any other list reply, such as a
                    // pull-down, discards earlier pages.
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(mGodBean, tmpBean);
                    } else {
                        mGodBean = tmpBean;
                    }
                    refreshdata();
                    // Scroll loading stays on or off according to T.isLoadMore for the size of the
                    // page just received, not the merged total.
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                }
                break;
            default:
                break;
        }
    }

    private void setView(BannerBean bean) {
        // A fresh page list is built on every banner reply, and a new BannerAdapter replaces the
        // old one.
        views = New.list();

        for (int i = 0; i < bean.getInfo().size(); i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewHelper.display(iv, bean.getInfo().get(i).getBimg(), R.drawable.img_default_02);
            // Copied to a final local so each page's listener keeps its own banner entry.
            final BannerBean.FocusPictureInfo fpInfo = bean.getInfo().get(i);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When getClassByLinkTo returns null for the link, the click does nothing.
                    Class<?> cls = DataController.getClassByLinkTo(fpInfo.getLinkto());
                    if (cls != null) {
                        Intent intent = new Intent(FindActivity.this, cls);
                        intent.putExtra("id", fpInfo.getLid());
                        intent.putExtra("url", fpInfo.getLinkto());
                        intent.putExtra("name", fpInfo.getBname());
                        startActivity(intent);
                    }
                }
            });
            this.views.add(iv);
        }
        mBannerAdapter = new BannerAdapter(views);
        mViewPager.setAdapter(mBannerAdapter);
    }

    @Override
    public boolean setViewValue(View parent, final View view, Object data, final int position) {
        // The view id decides the styling; position indexes mData directly.
        if (view.getId() == R.id.iv_icon) {
            RoundedImageView iv_icon = (RoundedImageView)view;
            ViewHelper.display(iv_icon, mData.get(position).get("icon") + "", R.drawable.img_default_06);
        } else if (view.getId() == R.id.iv_state) {
            ImageView iv_state = (ImageView)view;
            // The stored flag is turned into a string and parsed back to an int; only 1, 2 and 3
            // set a background, and other values leave the icon as it was.
            switch (Integer.valueOf(mData.get(position).get("state") + "")) {
                case 1:
                    iv_state.setBackgroundResource(R.drawable.ic_find_item_1);
                    break;
                case 2:
                    iv_state.setBackgroundResource(R.drawable.ic_find_item_2);
                    break;
                case 3:
                    iv_state.setBackgroundResource(R.drawable.ic_find_item_3);
                    break;
                default:
                    break;
            }
        } else if (view.getId() == R.id.tv_username) {
            TextView tv_username = (TextView)view;
            // The same state value colours the name label orange, blue or green to match the icon.
            switch (Integer.valueOf(mData.get(position).get("state") + "")) {
                case 1:
                    tv_username.setBackgroundResource(R.drawable.shape_find_orange_bg);
                    break;
                case 2:
                    tv_username.setBackgroundResource(R.drawable.shape_find_blue_bg);
                    break;
                case 3:
                    tv_username.setBackgroundResource(R.drawable.shape_find_green_bg);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A press more than 2000 ms after the last recorded one only shows the toast and restarts
        // the timer; a second press inside that window exits.
        if (System.currentTimeMillis() - exitTime > 2000) {
            T.toast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            ShareSDK.stopSDK(this); // 退出应用时，请调用此代码
            finish();
        }
    }


}
