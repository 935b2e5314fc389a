/*
 * Shows a pull-to-refresh list of downloadable games with their ratings, sizes, download counts
 * and reward amounts. Header shortcuts lead to search, the score shop, check-in and daily tasks. A
 * pull-down sends one POST tagged 0 with fresh params, and a pull-up sends a load-more request
 * tagged REQUEST_LOAD_MORE built from mGameBean. onResponse either replaces mGameBean or merges
 * the new page into it, then rebuilds every row from mGameBean. The root view consumes every touch
 * event that reaches it.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class MoneyFragment extends AsyncFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
    private static final String API_GAME_URL = "http://assistant.gamestore.example/app/game/game_list/";
    private ListView mListView;
    private PullToRefreshListView mPullListView;
    private View mView;
    private Context mContext;
    private List<Map<String, Object>> mData;
    private QuickAdapter mAdapter;
    /**
     * Holds every game loaded so far; a refresh replaces it and a load-more merges into it through
     * DataController.loadMore.
     */
    private GameBean mGameBean;
    private GameBean firstBean;
    private RequestParams params;
    private RoundedImageView iv_avatar;
    private TextView v_title, tv_store, tv_checkin, tv_share;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fmt_money, container, false);
        // Paired with onTouch returning true, so touches not taken by child views stop at this
        // root instead of reaching views beneath the fragment.
        mView.setOnTouchListener(this);
        mContext = MainActivity.mInstance;
        mActivity = MainActivity.mInstance;
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("搜游戏");
        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private RequestParams initParams() {
        // Builds new params on every call and also stores them in the params field; both the
        // refresh and the load-more path call this.
        params = new RequestParams();
        params.addBodyParameter("platform", "2");
        return params;
    }

    private void performRequest() {
        addRequestPost(API_GAME_URL, initParams(), Tag.create(0)).request();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        mPullListView.onPullUpRefreshComplete();
        mPullListView.onPullDownRefreshComplete();
    }

    private void initViews() {
        tv_store = mView.findViewById(R.id.tv_store);
        tv_store.setOnClickListener(this);
        tv_checkin = mView.findViewById(R.id.tv_checkin);
        tv_checkin.setOnClickListener(this);
        tv_share = mView.findViewById(R.id.tv_share);
        tv_share.setOnClickListener(this);
        v_title = mView.findViewById(R.id.v_title);
        v_title.setOnClickListener(this);
        showUserIcon();
        mPullListView = find(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        mData = New.list();
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Load-more is tagged arg1 REQUEST_LOAD_MORE so onResponse appends through
                // DataController.loadMore instead of replacing mGameBean.
                addRequestPost(API_GAME_URL,
                        DataController.buildLoadMoreUrl(initParams(), mGameBean),
                        Tag.create(0, REQUEST_LOAD_MORE)).request();
            }
        });
        // escore is bound to the RatingBar rb_score through the view binder set below; the other
        // keys use the adapter's default binding.
        mAdapter = new QuickAdapter(mContext, mData,
                R.layout.item_game_list,
                new String[]{"name", "icon", "escore", "size", "mdown", "score"},
                new int[]{R.id.tv_name, R.id.iv_icon, R.id.rb_score, R.id.tv_size, R.id.tv_count, R.id.tv_gold});

        mListView.setVerticalScrollBarEnabled(false);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        // Only the rating bar is handled here: the value's string form is parsed as a float, so
        // "4.5" shows four and a half stars. Returning false for every other view leaves it to the
        // adapter's default binding.
        mAdapter.setViewBinder(new QuickAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View parent, View view, Object data, int position) {
                boolean handled = false;
                switch (view.getId()) {
                    case R.id.rb_score:
                        RatingBar rb = (RatingBar) view;
                        rb.setRating(Float.valueOf(data.toString()));
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        mListView.setOnItemClickListener(this);
        mPullListView.doPullRefreshing(true, 500);
    }

    /**
     * A logged-in user with a non-empty hpic gets their picture; everyone else gets the default
     * avatar. Tapping it switches MainActivity to the events tab.
     */
    public void showUserIcon() {
        iv_avatar = mView.findViewById(R.id.ic_avatar);
        if (User.isLogin() && !TextUtils.isEmpty(User.getUserInfo().getHpic())) {
            ViewHelper.display(iv_avatar, User.getUserInfo().getHpic());
        } else {
            iv_avatar.setBackgroundResource(R.drawable.ic_default_avatar);
        }
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mInstance.setTabSelection(MainActivity.TAB_EVENTS);
            }
        });
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
            case 0:

                GameBean pageBean = New.parse(data.getContent(), GameBean.class);
                if (pageBean != null && pageBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(mGameBean, pageBean);
                    } else {
                        mPullListView.setScrollLoadEnabled(true);
                        mGameBean = pageBean;
                        firstBean = pageBean;
                    }
                    // Rows are always rebuilt from mGameBean, so after a load-more the list shows
                    // the merged bean, not just the new page.
                    mData.clear();
                    for (GameBean.GameInfo info : mGameBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("escore", info.getScore());
                        map.put("size", info.getSize());
                        map.put("mdown", info.getCount_dl() + "人下载");
                        // Integer division picks the format. A reward of 100000 or more is shown
                        // in units of ten thousand, truncated: 250000 gives 奖25万U币 and 125000
                        // gives 奖12万U币. Smaller rewards are shown in full with locale digit
                        // grouping, so 99999 gives 奖99,999U币.
                        if (Long.parseLong(info.getDl_back_jifen()) / 100000 >= 1) {
                            map.put("score", "奖" + Long.parseLong(info.getDl_back_jifen()) / 10000 + "万U币");
                        } else {
                            map.put("score", "奖" + NumberFormat.getIntegerInstance().format(Long.parseLong(info.getDl_back_jifen())) + "U币");
                        }
                        map.put("id", info.getId());
                        mData.add(map);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // No games at all turns scroll-loading off. This also covers the case where a
                // failed first reply left mGameBean null.
                if (mGameBean == null || mGameBean.getInfo().isEmpty()) {
                    mPullListView.setScrollLoadEnabled(false);
                } else if (pageBean != null && pageBean.isSuccess()) {// a failed answer has no page to judge by
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(pageBean.getInfo().size(), pageBean));
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // The id is read through getItemAtPosition rather than from mData, so the position is
        // resolved by the list itself.
        String gameId = String.valueOf(((Map<String, Object>) adapterView.getItemAtPosition(position)).get("id"));
        Intent intent = new Intent();
        intent.setClass(getActivity(), GameDetailActivity.class);
        intent.putExtra("id", gameId);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_title:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("from", "Game");
                startActivity(intent);
                break;
            case R.id.tv_checkin:
                // Check-in needs a login; without one, a toast is shown and LoginActivity opens
                // instead.
                if (User.isLogin()) {
                    startActivity(new Intent(getActivity(), CheckInActivity.class));
                } else {
                    T.toast("请先登录！");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.tv_share:
                // The task screen has the same login gate as check-in.
                if (User.isLogin()) {
                    startActivity(new Intent(getActivity(), MyTaskActivity.class));
                } else {
                    T.toast("请先登录再查看今日任务");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            // The score shop opens without a login check.
            case R.id.tv_store:
                startActivity(new Intent(getActivity(), ScoreShopActivity.class));
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view.
        return true;
    }
}
