/*
 * Shows a mini-game screen: a pull-to-refresh list of games under a header that holds a banner
 * (one static image or a carousel) and a one-row grid of hot games. A pull-down refresh sends
 * three POST requests tagged 0 (game list), 1 (hot games) and 2 (banner), and onResponse routes
 * each reply by tag.what into the map rows that the QuickAdapters bind by key. A pull-up asks for
 * the next list page tagged REQUEST_LOAD_MORE, which is merged through DataController.loadMore.
 * allRequestFinished closes both refresh indicators. Taps on list rows, grid cells or banners open
 * MiniGameActivity with a game URL, and the carousel cycles only while the fragment is resumed and
 * not hidden.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.H5BannerBean;
import com.zenvora.market2.model.MiniGameBean;
import com.zenvora.market2.model.MiniGameHotBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.ImageCycleView;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MiniGameFragment extends AsyncFragment implements  AdapterView.OnItemClickListener, View.OnClickListener {

    private Context mContext;
    private GridView hot_gv;
    private ImageView iv_img;
    private LinearLayout fmt_minigame_add;
    private ImageCycleView imageCycleView;
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private View mView;
    private MiniGameBean mBean;
    /**
     * Set together with mBean on every fresh refresh; the no-new-content test only checks that it
     * is non-null.
     */
    private MiniGameBean firstBean;
    private MiniGameHotBean mHotBean;
    /**
     * Rows for the game list; besides the four keys the adapter binds, each row keeps "h5src" and
     * "id", and onItemClick reads "h5src".
     */
    private List<Map<String,Object>> groupData;
    private List<Map<String,Object>> hotGroupData;
    private QuickAdapter adapter;
    private QuickAdapter hotAdapter;
    /**
     * Built by performRequest and shared by all three refresh requests; the load-more request in
     * onPullUpToRefresh reuses the same object.
     */
    private RequestParams params;
    private List<H5BannerBean.H5BannerInfo> bannerlist;
    private H5BannerBean bannerBean;
    private List<String> imgUrls;
    private List<String> nameList;
    private List<String> linkUrls;
    private TextView tv_hot;
    private RoundedImageView iv_avatar;
    private TextView v_title;
    private Activity mActivity;
    /**
     * Guards addHeaderView so the header is added at most once per fragment instance, even if
     * initViews runs again.
     */
    private boolean hasAddHead = false;
    private static final String API_MINI_GAME_URL = "http://www.minigames.example/ajax/app_game_list/";
    private static final String API_MINI_GAME_HOT_URL = "http://www.minigames.example/ajax/hot_game/";
    private static final String API_MINI_GAME_BANNER_URL = "http://www.minigames.example/ajax/hd_game/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fmt_minigame, container, false);
        // Both context fields come from the static MainActivity.mInstance, not from the inflater
        // or getActivity().
        mContext = MainActivity.mInstance;
        mActivity = MainActivity.mInstance;
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onViewCreated having run initViews first, because imageCycleView is assigned
        // there. The carousel only runs when the banner reply has made it visible.
        if (imageCycleView.getVisibility() == View.VISIBLE) {
            imageCycleView.startImageCycle();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The null check covers a call made before initViews has assigned the carousel.
        if (imageCycleView != null) {
            if (hidden) {
                if (imageCycleView.getVisibility() == View.VISIBLE) {
                    imageCycleView.stopImageCycle();
                }
            } else {
                if (imageCycleView.getVisibility() == View.VISIBLE) {
                    imageCycleView.startImageCycle();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("搜索游戏");
        // The lists are created before the adapters because each adapter keeps these same
        // instances. Later replies clear and refill them in place, then notify the adapter.
        groupData = New.list();
        hotGroupData = New.list();
        // Each key is bound to the view id in the same position: count_dl to tv_number, game_desc
        // to tv_game_desc, name to tv_name and icon to iv_icon.
        adapter = new QuickAdapter(getActivity(), groupData,
                R.layout.minigame_lv_item,
                new String[]{"count_dl", "game_desc", "name", "icon"},
                new int[]{R.id.tv_number, R.id.tv_game_desc, R.id.tv_name, R.id.iv_icon});
        hotAdapter = new QuickAdapter(
                getActivity(),
                hotGroupData,
                R.layout.minigame_hot_gv_item,
                new String[]{"name", "icon"},
                new int[]{R.id.tv_hot, R.id.iv_hot});
        imgUrls = new ArrayList<>();
        nameList = new ArrayList<>();
        linkUrls = new ArrayList<>();
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageCycleView.getVisibility() == View.VISIBLE) {
            imageCycleView.stopImageCycle();
        }
    }

    private void performRequest() {
        // A fresh params object is built on every pull-down, so a load-more always builds on the
        // params of the latest refresh.
        params = new RequestParams();
        params.addBodyParameter("platform", "2");
        addRequestPost(API_MINI_GAME_HOT_URL, params, Tag.create(1)).request();
        addRequestPost(API_MINI_GAME_URL, params, Tag.create(0)).request();
        addRequestPost(API_MINI_GAME_BANNER_URL, params, Tag.create(2)).request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        // what 0 is the game list, 1 the hot games and 2 the banner, matching the Tag.create calls
        // in performRequest and onPullUpToRefresh.
        switch (tag.what) {
            case 0: {
                MiniGameBean pageBean = New.parse(data.getContent(), MiniGameBean.class);
                if (pageBean != null && pageBean.isSuccess()) {
                    // arg1 REQUEST_LOAD_MORE marks a load-more response, as tagged in onPullUpToRefresh. It
                    // goes through DataController.loadMore against the current mBean instead of
                    // replacing it.
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(mBean, pageBean);
                    } else {
                        // On a plain refresh, if the first item's id matches what is already shown
                        // and rows exist, nothing is rebuilt. The break skips the row rebuild and
                        // the final scroll-load update below, so only the toast and the setting above take
                        // effect.
                        if ((mBean != null && firstBean != null &&
                                mBean.getInfo().get(0).getId().equals(pageBean.getInfo().get(0).getId()))
                                && !groupData.isEmpty()) {
                            T.toast("暂时没有新内容哦!");
                            mPullListView.setScrollLoadEnabled(T.isLoadMore(pageBean.getInfo().size(), pageBean));
                            break;
                        }
                        mPullListView.setScrollLoadEnabled(true);
                        mBean = pageBean;
                        firstBean = pageBean;
                    }
                    // Rows are always rebuilt from mBean, not from pageBean. After a load-more,
                    // mBean is the bean passed to DataController.loadMore.
                    groupData.clear();
                    for (MiniGameBean.MiniGameInfo info : mBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("count_dl", info.getClick());
                        map.put("game_desc", info.getGame_desc());
                        map.put("h5src", info.getH5src());
                        map.put("icon", info.getIcon());
                        map.put("id", info.getId());
                        map.put("name", info.getName());
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    fmt_minigame_add.setVisibility(View.VISIBLE);
                }
                // This runs after both the load-more and the refresh branch, whatever isSuccess
                // returned. An empty or missing page turns scroll-loading off; otherwise
                // T.isLoadMore decides from the page size. For example, a reply with zero items
                // stops further pull-up loads.
                if (pageBean == null || pageBean.getInfo() == null || pageBean.getInfo().isEmpty()) {
                    mPullListView.setScrollLoadEnabled(false);
                } else {
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(pageBean.getInfo().size(), pageBean));
                }
                break;
            }
            case 1: //HOT
                // Hot rows are rebuilt from scratch on each success; a failed reply hides both the
                // grid and its label.
                mHotBean = New.parse(data.getContent(), MiniGameHotBean.class);
                if (mHotBean != null && mHotBean.isSuccess()) {
                    hotGroupData.clear();
                    for (MiniGameHotBean.MiniGameHotInfo info : mHotBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("h5src", info.getH5src());
                        map.put("icon", info.getIcon());
                        map.put("id", info.getId());
                        map.put("name", info.getName());
                        hotGroupData.add(map);
                    }
                    setGridView();
                } else {
                    hot_gv.setVisibility(View.GONE);
                    tv_hot.setVisibility(View.GONE);
                }
                break;
            case 2:
                bannerBean = New.parse(data.getContent(), H5BannerBean.class);
                if (bannerBean != null && bannerBean.isSuccess()) {
                    bannerlist = bannerBean.getInfo();
                    // Exactly one banner is shown as a static image. Any other count, including
                    // zero, goes to the carousel branch.
                    if (bannerlist.size() == 1) {
                        iv_img.setVisibility(View.VISIBLE);
                        imageCycleView.setVisibility(View.GONE);
                        ViewHelper.display(iv_img, bannerlist.get(0).getImage());
                        iv_img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), MiniGameActivity.class);
                                // bannerlist is the field, read when the click happens, so a later
                                // banner reply changes which link this listener opens.
                                intent.putExtra("game_url", bannerlist.get(0).getLink());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        iv_img.setVisibility(View.GONE);
                        imageCycleView.setVisibility(View.VISIBLE);
                        // The three lists are parallel by index and cleared first, so a repeat
                        // refresh does not append duplicates; linkUrls is what the click handler
                        // indexes.
                        imgUrls.clear();
                        nameList.clear();
                        linkUrls.clear();
                        for (H5BannerBean.H5BannerInfo bannerInfo : bannerlist) {
                            imgUrls.add(bannerInfo.getImage());
                            nameList.add(bannerInfo.getName());
                            linkUrls.add(bannerInfo.getLink());
                        }
                        imageCycleView.setImageResources(imgUrls, nameList, new ImageCycleView.ImageCycleViewListener() {
                            @Override
                            public void onImageClick(int position, View imageView) {
                                // The click target is taken from the carousel's mImageIndex, not
                                // from the position argument, and indexes linkUrls built above.
                                int pos = imageCycleView.mImageIndex;
                                Intent intent = new Intent(getActivity(), MiniGameActivity.class);
                                intent.putExtra("game_url", linkUrls.get(pos));
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }else{
                    // A missing or unsuccessful banner reply hides both the static image and the
                    // carousel.
                    iv_img.setVisibility(View.GONE);
                    imageCycleView.setVisibility(View.GONE);

                }
        }
    }

    private void initViews() {
        v_title = mView.findViewById(R.id.v_title);
        v_title.setOnClickListener(this);

        // The header is inflated with no parent and later attached to the list as a header view.
        // It stays GONE until the first successful game-list reply makes it visible.
        fmt_minigame_add = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.fmt_minigame_add, null);
        fmt_minigame_add.setVisibility(View.GONE);
        iv_img = fmt_minigame_add.findViewById(R.id.iv_img);
        imageCycleView = fmt_minigame_add.findViewById(R.id.cycle_iv);
        hot_gv = fmt_minigame_add.findViewById(R.id.hot_gv);
        // A transparent selector stops the grid from drawing a highlight behind tapped cells.
        hot_gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        hot_gv.setOnItemClickListener(this);
        tv_hot = fmt_minigame_add.findViewById(R.id.tv_hot);

        iv_avatar = mView.findViewById(R.id.ic_avatar);
        // The user's picture is shown only when logged in with a non-empty hpic; otherwise the
        // default avatar is shown.
        if (User.isLogin() && !TextUtils.isEmpty(User.getUserInfo().getHpic())) {
            ViewHelper.display(iv_avatar, User.getUserInfo().getHpic());
        } else {
            iv_avatar.setBackgroundResource(R.drawable.ic_default_avatar);
        }
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar switches MainActivity to its events tab instead of opening a
                // profile screen.
                MainActivity.mInstance.setTabSelection(MainActivity.TAB_EVENTS);
            }
        });


        mPullListView = find(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        if (!hasAddHead) {
            // The header is added before setAdapter, which is called at the end of this method;
            // older Android releases reject addHeaderView once an adapter is set.
            mListView.addHeaderView(fmt_minigame_add, null, false);
            hasAddHead = true;
        }
        mPullListView.setPullRefreshEnabled(true);
        // Scroll-loading starts off and is switched on only when a game-list reply arrives.
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Load-more reuses the params from the last performRequest, plus whatever
                // buildLoadMoreUrl derives from mBean. Tag arg1 REQUEST_LOAD_MORE routes the reply to the
                // append branch.
                addRequestPost(API_MINI_GAME_URL, DataController.buildLoadMoreUrl(params, mBean),
                        Tag.create(0, REQUEST_LOAD_MORE), true).request();
            }
        });
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mPullListView.doPullRefreshing(true, 500);
        mListView.setAdapter(adapter);
    }

    /**
     * 设置GridView参数，绑定数据
     */
    private void setGridView() {
        // The count comes from hotAdapter, which is backed by hotGroupData. One column is made per
        // item, so every hot game sits in a single row; for example, 5 hot games give 5 columns.
        int size = hotAdapter.getCount();
        if(size!=0){
            hot_gv.setVisibility(View.VISIBLE);
            tv_hot.setVisibility(View.VISIBLE);
            hot_gv.setNumColumns(size);
            hot_gv.setAdapter(hotAdapter);
        }else{
            tv_hot.setVisibility(View.GONE);
            hot_gv.setVisibility(View.GONE);
        }
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both indicators are closed because the finished batch may have come from either a
        // pull-down or a pull-up.
        mPullListView.onPullUpRefreshComplete();
        mPullListView.onPullDownRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mActivity, MiniGameActivity.class);
        String game_url = null;
        if (parent.equals(mListView)) {
            // The list's header view takes position 0, so positions shift by one. Tapping the
            // first game passes position 1, which reads groupData index 0.
            game_url = (String) groupData.get(position - 1).get("h5src");
        } else if (parent.equals(hot_gv)) {
            // The grid has no header, so its position indexes hotGroupData directly.
            game_url = (String) hotGroupData.get(position).get("h5src");
        }
        // A row without h5src, or a click from neither view, leaves game_url empty, so a toast is
        // shown and nothing is launched.
        if (TextUtils.isEmpty(game_url)) {
            T.toast("游戏地址无效，请尝试其他游戏或者反馈问题！");
        } else {
            intent.putExtra("game_url", game_url);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_title:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // The search screen is told it was opened from here with "Mini_Game";
                // MoneyFragment sends "Game" instead.
                intent.putExtra("from", "Mini_Game");
                startActivity(intent);
                break;
        }
    }
}
