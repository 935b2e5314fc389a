/*
 * Lists the signed-in user's prize exchanges in a pull-to-refresh list, each row showing goods
 * name, creation time, review state and picture. Pull-down posts uid and token to the user_prize
 * endpoint as a fresh first page. Pull-up posts a load-more body built from those params and the
 * current mBean. onResponse replaces or extends mBean, and refreshdata turns it into row maps for
 * the QuickAdapter, whose binder colours the state text and loads the icon. allRequestFinished
 * ends both pull states, and rl_more opens ScoreShopActivity.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.MyExchangeBean;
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

public class MyExchangeActivity extends AsyncActivity {

    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private List<Map<String, Object>> mData;

    private QuickAdapter mAdapter;
    /**
     * Read once at construction, so all requests send the uid signed in when this activity was
     * created.
     */
    private String uid = User.getUserInfo().getUid();
    private RelativeLayout rl_more;
    @SuppressWarnings("rawtypes")
    private RequestParams params;
    /**
     * Accumulated exchange data. Each accepted first page replaces it and DataController.loadMore
     * extends it. refreshdata reads it to build rows.
     */
    private MyExchangeBean mBean;
    /**
     * Holds the last first page; its first item's id is compared with the first item of each new
     * refresh.
     */
    private MyExchangeBean firstBean;
    private LinearLayout null_layout;
    private TextView null_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myexchange);
        setTitle("我的兑奖");
        setLeft(R.drawable.slt_ic_back);
        initViews();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        // The back icon behaves like the system back key.
        onBackPressed();
    }

    private void initViews() {
        mPullListView = find(R.id.ptr_list);
        rl_more = find(R.id.rl_more);
        mListView = mPullListView.getRefreshableView();
        mData = New.list();
        null_layout = find(R.id.null_layout);
        null_text = find(R.id.null_text);
        null_text.setText("暂时没有您的兑换奖品信息！");
        // Keys map to views by index: name→tv_name, time→tv_time, state→tv_state and icon→iv_icon.
        // The last two are also handled in the view binder below.
        mAdapter = new QuickAdapter(this, mData,
                R.layout.item_account_exchange, new String[]{"name", "time",
                "state", "icon"}, new int[]{R.id.tv_name, R.id.tv_time,
                R.id.tv_state, R.id.iv_icon});
        // Rows get no divider, no scroll bar and a transparent selector.
        mListView.setDivider(null);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setSelector(R.drawable.transparent);
        mListView.setAdapter(mAdapter);
        mAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View parent, View view, Object data,
                                        int position) {
                boolean bound = false;
                // State text colour: 审核中 turns orange, 已拒绝 uses the normal text colour and 已审核
                // turns red. Any other value keeps the colour the view already has, but its text
                // is still set.
                if (view.getId() == R.id.tv_state) {
                    TextView state = (TextView) view;
                    if (data.toString().equals("审核中")) {
                        state.setTextColor(getResources().getColor(R.color.orange));
                    } else if (data.toString().equals("已拒绝")) {
                        state.setTextColor(getResources().getColor(R.color.text_color));
                    } else if (data.toString().equals("已审核")) {
                        state.setTextColor(getResources().getColor(R.color.task_red));
                    }
                    state.setText(data.toString());
                    bound = true;
                } else if (view.getId() == R.id.iv_icon) {
                    RoundedImageView iv_icon = view
                            .findViewById(R.id.iv_icon);

                    if (data != null) {
                        String img_url = data.toString();
                        if (TextUtils.isEmpty(img_url)) {
                            iv_icon.setImageResource(R.drawable.ic_blank_bg);
                        } else {
                            ViewHelper.display(iv_icon, img_url);
                        }
                    } else {
                        iv_icon.setImageResource(R.drawable.ic_blank_bg);
                    }

                    bound = true;
                }

                return bound;
            }
        });
        // The rl_more view opens ScoreShopActivity.
        rl_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MyExchangeActivity.this, ScoreShopActivity.class);
                startActivity(intent);
            }
        });

        mPullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        performRequest();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Load-more posts to the same endpoint with a body built from the last
                        // refresh params and mBean. It is tagged what 0 with REQUEST_LOAD_MORE, so
                        // onResponse appends instead of replacing.
                        addRequestPost("https://www.portal.example/app_api/user_prize/", DataController
                                        .buildLoadMoreUrl(params, mBean),
                                Tag.create(0, REQUEST_LOAD_MORE))
                                .request();
                    }
                });
        // Starts a pull-down refresh on entry; the listener above issues the first request.
        mPullListView.doPullRefreshing(true, 500);
    }

    @Override
    public void onResponse(IAsync.ResponseData response) {
        super.onResponse(response);
        // Only what 0 is handled; other tags fall out of the switch.
        Tag tag = (Tag) response.getTag();
        switch (tag.what) {
            case 0:
                // 获取我的兑换列表
                MyExchangeBean tmpBean = New.parse(response.getContent(), MyExchangeBean.class);
                // An unsuccessful result skips the rebuild but still reaches the empty-state check
                // below.
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) { // 加载更多
                        DataController.loadMore(mBean, tmpBean);
                    } else {
                        // If a refresh's first item id equals the stored first page's, the
                        // no-new-content toast shows. The code then continues, so this page still
                        // replaces mBean, firstBean and the rows, and scroll loading is set to
                        // true before the check below.
                        if (!(firstBean == null || tmpBean == null)) {
                            if (firstBean
                                    .getInfo()
                                    .get(0)
                                    .getId()
                                    .equals(tmpBean.getInfo().get(0).getId())) {
                                T.toast("暂时没有新内容哦!");
                                mPullListView.setScrollLoadEnabled(T.isLoadMore(
                                        tmpBean.getInfo().size(), tmpBean));
                            }
                        }
                        mPullListView.setScrollLoadEnabled(true);
                        mBean = tmpBean;
                        firstBean = tmpBean;
                    }
                    refreshdata();
                }
                // With no bean or an empty list, scroll loading stops and null_layout shows.
                // Otherwise T.isLoadMore decides from the size of the latest response page.
                if (mBean == null || mBean.getInfo().isEmpty()) {
                    mPullListView.setScrollLoadEnabled(false);
                    null_layout.setVisibility(View.VISIBLE);
                } else {
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(
                            tmpBean.getInfo().size(), tmpBean));
                    null_layout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * A new params object is built on every pull-down. The tag has no load-more argument, so the
     * response is handled as a first page.
     */
    private void performRequest() {
        params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", T.getToken());
        addRequestPost("https://www.portal.example/app_api/user_prize/", params,
                Tag.create(0)).request();
    }

    /**
     * Rebuilds every row from the whole accumulated mBean and notifies the adapter, so rows follow
     * mBean.getInfo() order after both refresh and load-more. is_verify goes under state, where
     * the binder colours it.
     */
    public void refreshdata() {
        mData.clear();
        MyExchangeBean.MyExchangeInfo info;
        Map<String, Object> map;
        for (int i = 0; i < mBean.getInfo().size(); i++) {
            info = mBean.getInfo().get(i);
            map = New.map();
            map.put("name", info.getGoods_name());
            map.put("time", info.getCreatetime());
            map.put("icon", info.getApp_pic());
            map.put("state", info.getIs_verify());
            mData.add(map);

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Ends both the pull-up and the pull-down state, so the list leaves its loading indicator
     * whichever gesture started the request.
     */
    @Override
    public void allRequestFinished(
            Map<Object, IAsync.ResponseData> successData) {
        super.allRequestFinished(successData);
        mPullListView.onPullUpRefreshComplete();
        mPullListView.onPullDownRefreshComplete();
    }

}
