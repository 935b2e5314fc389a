/*
 * Shows one game's detail screen: a header with icon, rating and a download button over a
 * swipeable screenshot strip, and three tabs in a pager for gifts, the game zone and comments. The
 * activity reads the game id from its intent, restores any stored download record for it and binds
 * to DownloadService, whose callbacks redraw the button. The zone tab fetches the detail and
 * pushes it into the activity through handleData, which fills the header, builds the screenshot
 * pager and makes download and share usable. When its requests finish, the zone tab sets the
 * static secondLoaded flag that lets the activity hide its progress bar. The comment tab pages
 * through comments with pull-to-refresh, sends likes and opens the reply and compose screens,
 * while header taps and screenshot taps hide and restore the detail panel.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.GuideActivityAdapter;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.adapter.SimpleFragmentPagerAdapter;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.CommentBean;
import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.model.FunBean;
import com.zenvora.market2.model.GameDetailBean;
import com.zenvora.market2.model.NewsBean;
import com.zenvora.market2.model.StrategyBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.DownloadServiceConnection;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.OnClickListenerWithTag;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.SimpleOnPageChangeListener;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.ChildViewPager;
import com.zenvora.market2.view.PullGameDetailView;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;
import com.zenvora.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 游戏详情页
 */
public class GameDetailActivity extends AsyncActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, PullGameDetailView.OnTurnListener, DownloadService.DownloadListener {

    /**
     * Game id from the launching intent's "id" extra; it is the key of the stored download record
     * and a query parameter in the requests of all three tabs.
     */
    private String id;
    // 控件
    private RoundedImageView iv_icon;
    private TextView tv_name;
    private RatingBar ratingbar;
    private TextView tv_size, tv_count, tv_score, tv_download;
    private RadioGroup menuGroup;
    private ChildViewPager view_pager;
    private View iv_indicator01, iv_indicator02, iv_indicator03;
    private ImageView iv_down;
    private PullGameDetailView mPullGameDetailView;
    private View vhead, v_actionbar;
    /**
     * Stored download record for this game, or null until the first download tap creates one;
     * onDownload replaces it with the copy the service reports.
     */
    private DownloadModel mModel;

    /**
     * Null until the zone tab's detail request succeeds; the download button, share and onDownload
     * all check it before doing anything.
     */
    private GameDetailBean.GameDetailInfo gameDetailInfo;
    private GuideActivityAdapter vpAdapter;
    /**
     * Screenshot ImageViews built by initImage, one per comma-separated URL.
     */
    private List<View> views;
    /**
     * Set by GameZoneFragment once its requests finish; being static, it is shared by every
     * instance of this activity.
     */
    private static boolean secondLoaded;
    /**
     * Screenshot pager, null until initImage runs, which is why the header click checks it before
     * hiding the panel.
     */
    private ViewPager vp;
    //游戏名称
    private String gameName;

    /**
     * Tab fragments in pager order: gifts at 0, zone at 1, comments at 2; the radio buttons and
     * indicators use the same indices.
     */
    private List<BaseFragment> fragments = New.list();

    public static final int CANCEL_COLLECTS = 0x002;
    public static final int ADD_COLLECTS = 0x003;
    public static final int JPUSH_TAG = 0x004;
    public static final int CANCEL_TAG = 0x005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is initialised here so that showShare can open the share menu later.
        ShareSDK.initSDK(this);
        setContentView(R.layout.act_game_detail);
        setTitle("游戏详情");
        setLeft(R.drawable.slt_ic_back);
        setRight(R.drawable.slt_ic_white_share);
        id = getIntent().getStringExtra("id");
        // The guide dialog shows only while the preference key is set (a missing key reads as
        // false), and removing the key right after keeps it from showing on later visits.
        boolean isFirst = SharedPreferencesHelper.getBoolean("isFirst_GameDetail", false);
        if (isFirst) {
            new DialogHelper(this, R.layout.dlg_gamedetail_guide, true);
            SharedPreferencesHelper.remove("isFirst_GameDetail");
        }
        initViews();
        // Looked up after initViews so that updateDownloadState has iv_down and tv_download to
        // draw on; a game never downloaded gives null and the button keeps its layout look.
        mModel = DatabaseHelper.findById(DownloadModel.class, id);
        updateDownloadState();
        iv_down.setOnClickListener(this);
        mPullGameDetailView.setOnTurnListener(this);
        vhead.setOnClickListener(this);

        // Cleared before the three tabs are added so that list positions match the menu indices.
        fragments.clear();
        BaseFragment giftFragment = new GiftListFragment();
        Bundle args = new Bundle();
        // Only the gift tab receives its request through arguments; the zone and comment tabs read
        // the game id from the activity's intent themselves.
        args.putString("url", "http://mobileapi.72g.com/index.php?tp=andv4/gift3&op=virlist&gifttype=1&gameid=" + id);
        args.putBoolean("margin", true);
        giftFragment.setArguments(args);
        giftFragment.setTitle("游戏礼包");
        fragments.add(giftFragment);
        BaseFragment zoneFragment = new GameZoneFragment();
        zoneFragment.setTitle("游戏专区");
        fragments.add(zoneFragment);
        BaseFragment commentFragment = new GameCommentFragment();
        commentFragment.setTitle("评论");
        fragments.add(commentFragment);
        view_pager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        menuGroup.setOnCheckedChangeListener(this);
        // With just three pages, a limit of three keeps every tab created and retained, so the
        // comment tab starts loading at once and no tab is destroyed while swiping.
        view_pager.setOffscreenPageLimit(3);
        ChildViewPager.mPager = view_pager;

        // The listener is attached before page 1 is selected so that the selection checks menu02
        // and shows the middle indicator; the screen opens on the zone tab.
        view_pager.setOnPageChangeListener(pageChangeListener);
        view_pager.setCurrentItem(1);
        // The bar stays until hidePbarIfLoaded finds secondLoaded set by the zone tab.
        showPbar();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Opens the share menu not silent and with no fixed platform; showShare refuses while the
        // detail is not loaded.
        showShare(false, null);
    }

    /**
     * Splits the comma-separated image field into one full-size ImageView per URL, so
     * "a.jpg,b.jpg" gives two pages, and installs the pager as the pull view's header. Each page's
     * click restores the detail panel: the pager's top margin is reset, the panel slides up into
     * view, the header becomes clickable again and the action bar returns, undoing what the header
     * click and onTurn do. Called from handleData, so the pages are rebuilt whenever the detail is
     * loaded again.
     */
    public void initImage(GameDetailBean.GameDetailInfo info) {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        String[] imgUrl = info.getImg().split(",");
        views = new ArrayList<View>();
        for (int i = 0; i < imgUrl.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(mParams);
            ViewHelper.display(iv, imgUrl[i], R.drawable.img_default_08);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            views.add(iv);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = T.dip2px(0);
                    vp.setLayoutParams(lp);
                    Animation in = AnimationUtils.loadAnimation(GameDetailActivity.this, R.anim.pull_up_in);
                    mPullGameDetailView.setAnimation(in);
                    mPullGameDetailView.setVisibility(View.VISIBLE);
                    vhead.setEnabled(true);
                    v_actionbar.setVisibility(View.VISIBLE);
                }
            });
        }

        // Looked up after the pages exist, then handed to the pull view as its header.
        vp = findViewById(R.id.guide_activity_vp);
        vpAdapter = new GuideActivityAdapter(views);
        vp.setAdapter(vpAdapter);
        mPullGameDetailView.setHeader(vp);
    }

    /**
     * Called by the zone tab when its requests finish; the bar is hidden only once secondLoaded is
     * true.
     */
    public void hidePbarIfLoaded() {
        if (secondLoaded) {
            hidePbar();
        }
    }

    /**
     * Fills the header from the loaded detail and stores it, which enables download and share.
     * Version and size are joined as "版本:" + ver + " | " + size, so ver 1.2 and size 35M give
     * "版本:1.2 | 35M"; an integral of 10 shows as "+10金币". The screenshot pager is rebuilt last
     * through initImage.
     */
    private void handleData(GameDetailBean.GameDetailInfo info) {
        tv_name.setText(info.getName());
        ViewHelper.setViewValue(iv_icon, info.getIcon());
        ViewHelper.setViewValue(tv_size, "版本:" + info.getVer() + " | " + info.getSize());
        ViewHelper.setViewValue(tv_count, info.getMdown() + "人下载");
        ViewHelper.setViewValue(tv_score, "+" + info.getIntegral() + "金币");
        gameDetailInfo = info;
        gameName = info.getName();
        ratingbar.setRating(info.getScore());
        initImage(info);
    }

    /**
     * Forwards login changes to all three tabs; the zone tab reacts by requesting the detail again
     * with or without the user id.
     */
    @Override
    public void onUserChanged(User user) {
        super.onUserChanged(user);
        for (BaseFragment fragment : fragments) {
            fragment.onUserChanged(user);
        }
    }

    /**
     * Resolves the header and tab views, then binds DownloadService using the connection returned
     * after registering this activity as a download listener; onDestroy unbinds through the same
     * singleton after removing the listener.
     */
    private void initViews() {
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        ratingbar = findViewById(R.id.ratingbar);
        tv_size = findViewById(R.id.tv_size);
        tv_count = findViewById(R.id.tv_count);
        tv_score = findViewById(R.id.tv_score);
        menuGroup = find(R.id.menuGroup);
        view_pager = find(R.id.view_pager);
        iv_indicator01 = find(R.id.iv_indicator01);
        iv_indicator02 = find(R.id.iv_indicator02);
        iv_indicator03 = find(R.id.iv_indicator03);
        iv_down = findViewById(R.id.iv_down);
        tv_download = findViewById(R.id.tv_download);
        mPullGameDetailView = findViewById(R.id.scroll_view);
        v_actionbar = findViewById(R.id.v_actionbar);
        vhead = findViewById(R.id.view_head);
        bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance().addListener(this), BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The head view is disabled while the panel is hidden, so this branch runs only when
            // the panel is showing; before the detail loads there are no images to show instead.
            case R.id.view_head:
                if (vp == null) {
                    break;
                }
                // Disabled first, so a second tap during the slide-out does nothing until a
                // screenshot tap enables the header again.
                vhead.setEnabled(false);
                Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Resets the screenshot pager's top offset so it fills its parent once the panel
                // is gone.
                lp.topMargin = 0;
                vp.setLayoutParams(lp);
                mPullGameDetailView.setAnimation(out);
                mPullGameDetailView.setVisibility(View.GONE);
                v_actionbar.setVisibility(View.GONE);
                break;
            // The button is disabled on each tap and enabled again by onDownload when the service
            // reports on this game's URL, so repeated taps cannot send several commands. States 0,
            // 5 and 3 start the download, 1 and 2 stop it, and 4 installs the file at the model's
            // path. With no stored record, a new model is built from the detail and downloaded.
            case R.id.iv_down:
                if (gameDetailInfo != null) {
                    iv_down.setEnabled(false);
                    if (mModel != null) {
                        switch (mModel.getState()) {
                            case 0:
                            case 5:
                            case 3:
                                DownloadService.download(this, mModel);
                                break;
                            case 1:
                            case 2:
                                DownloadService.stop(this, mModel);
                                break;
                            case 4:
                                T.install(this, mModel.getPath());
                                tv_download.setText("安装");
                                iv_down.setEnabled(true);// installing reports no download event
                                break;
                        }
                    } else {
                        mModel = gameDetailInfo.createDownloadModel(id);
                        DownloadService.download(GameDetailActivity.this, mModel);
                    }
                } else {
                    // Before the detail has loaded nothing can be downloaded, so the tap only
                    // shows an error toast.
                    T.toast("获取数据失败");
                }
                break;
        }
    }

    /**
     * Callback from the pull view: hides the panel without an animation, resets the screenshot
     * pager's top margin and disables the header, so its click cannot run until a screenshot tap
     * shows the panel again.
     */
    @Override
    public void onTurn() {
        mPullGameDetailView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = 0;
        vp.setLayoutParams(lp);
        vhead.setEnabled(false);
        v_actionbar.setVisibility(View.GONE);
    }

    /**
     * Keeps the radio menu in step with swipes: pages 0, 1 and 2 check menu01, menu02 and menu03.
     * Checking a button calls onCheckedChanged, which sets the pager item again; mBroadcasting
     * makes any onPageSelected reached from inside that call do nothing, so the two listeners
     * cannot loop.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        boolean mBroadcasting;

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (!mBroadcasting) {
                mBroadcasting = true;
                switch (position) {
                    case 0:
                        menuGroup.check(R.id.menu01);
                        break;
                    case 1:
                        menuGroup.check(R.id.menu02);
                        break;
                    case 2:
                        menuGroup.check(R.id.menu03);
                        break;
                }
                mBroadcasting = false;
            }
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.menu01:
                view_pager.setCurrentItem(0);
                iv_indicator01.setVisibility(View.VISIBLE);
                iv_indicator02.setVisibility(View.INVISIBLE);
                iv_indicator03.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu02:
                view_pager.setCurrentItem(1);
                iv_indicator01.setVisibility(View.INVISIBLE);
                iv_indicator02.setVisibility(View.VISIBLE);
                iv_indicator03.setVisibility(View.INVISIBLE);
                break;
            case R.id.menu03:
                view_pager.setCurrentItem(2);
                iv_indicator01.setVisibility(View.INVISIBLE);
                iv_indicator02.setVisibility(View.INVISIBLE);
                iv_indicator03.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Draws the button for the record's state: 1 and 2 show the stop icon, 2 also shows the
     * progress rounded by T.roundFloat plus a percent sign, 3 shows the continue icon, and 4 shows
     * the install icon and label. States 0 and 5 and a null record leave the button as it is.
     */
    private void updateDownloadState() {
        if (mModel != null) {
            switch (mModel.getState()) {
                case 1:
                    iv_down.setImageResource(R.drawable.slt_ic_stop);
                    break;
                case 2:
                    tv_download.setText(T.roundFloat(mModel.getProgress()) + "%");
                    iv_down.setImageResource(R.drawable.slt_ic_stop);
                    break;
                case 4:
                    tv_download.setText("安装");
                    iv_down.setImageResource(R.drawable.slt_ic_install);
                    break;
                case 3:
                    iv_down.setImageResource(R.drawable.slt_ic_continue);
                    break;
            }
        }
    }

    @Override
    public void onDownload(DownloadModel model, Object tag) {
        if (gameDetailInfo != null && model.getUrl().equals(gameDetailInfo.getAnddown())) {
            mModel = model;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    iv_down.setEnabled(true);
                    updateDownloadState();
                }
            });
        }
    }

    /**
     * Builds a ShareSDK one-key share from the app's title, link and site strings, text made of
     * two string resources around the game name, and the first screenshot URL as the image. silent
     * and platform pass straight through, and a platform is set only when one is given.
     */
    private void showShare(boolean silent, String platform) {
        // 详情尚未加载完成时无法分享
        if (gameDetailInfo == null) {
            T.toast("获取数据失败");
            return;
        }
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(getResources().getString(R.string.share_title));
        oks.setTitleUrl(getResources().getString(R.string.from_url));
        oks.setText(getResources().getString(R.string.share_about01) + gameDetailInfo.getName()
                + getResources().getString(R.string.share_about02));
        String[] imgUrl = gameDetailInfo.getImg().split(",");
        for (int i = 0; i < imgUrl.length; i++) {
            oks.setImageUrl(imgUrl[0]);
        }
        oks.setSite(getResources().getString(R.string.app_name));
        oks.setSiteUrl(getResources().getString(R.string.from_url));
        oks.setSilent(silent);
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setCallback(new OneKeyShareCallback());
        oks.show(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as a listener and unbinds the connection bound in initViews.
        unbindService(DownloadServiceConnection.getInstance().removeListener(this));
    }

    /**
     * 游戏评论fragment
     */
    public static class GameCommentFragment extends AsyncFragment implements QuickAdapter.ViewBinder, View.OnClickListener {
        /**
         * Host activity cast in onAttach; used for the game name when composing or replying.
         */
        private GameDetailActivity mActivity;
        /**
         * Request code for ReplyCommentsActivity, whose result carries an updated like count.
         */
        public static final int TYPE_LIKE = 0x14;

        /**
         * Values of Tag.what telling list replies from like replies in onResponse.
         */
        public static final int REQUEST_COMMENT_LIST = 0x001;
        public static final int LIKE_RECOMMEND = 0x002;
        private PullToRefreshListView mPullListView;
        private ListView mListView;
        private QuickAdapter mAdapter;
        /**
         * Adapter rows, rebuilt from commentBean by handleData.
         */
        private List<Map<String, Object>> mData = New.list();

        /**
         * Static copy of the list last loaded by a pull-down refresh; its first comment's id tells
         * whether a later refresh brings anything new.
         */
        public static CommentBean firstcommentBean;
        /**
         * This screen's list, which positions in mData, likes and replies refer to.
         */
        public CommentBean commentBean;
        private String id;
        private LinearLayout null_layout;
        private TextView null_text;
        private View v_submit;

        /**
         * Row positions liked on this screen; the adapter reuses row views, so setViewValue reads
         * this map to keep liked rows disabled.
         */
        public Map<Integer, Boolean> likedPositions = New.map();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fmt_game_comment, container, false);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (GameDetailActivity) activity;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mPullListView = find(R.id.ptr_list);
            mPullListView.setPullRefreshEnabled(true);
            mPullListView.setScrollLoadEnabled(true);
            mListView = mPullListView.getRefreshableView();
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            null_text.setText("暂无评论数据数据");
            v_submit = find(R.id.v_submit);
            v_submit.setOnClickListener(this);
            // Same game id the activity read, taken from its intent.
            id = getActivity().getIntent().getStringExtra("id");
            // Keys map onto view ids in order; v_like and v_reply get no map values and are set up
            // in setViewValue instead.
            mAdapter = new QuickAdapter(getActivity(), mData,
                    R.layout.item_list_game_comment, new String[]{"name",
                    "content", "date", "replyCount", "good", "v_like",
                    "v_reply"}, new int[]{R.id.tv_name, R.id.tv_content,
                    R.id.tv_date, R.id.tv_reply, R.id.tv_like, R.id.v_like,
                    R.id.v_reply});
            mAdapter.setViewBinder(this);
            mListView.setDivider(null);
            mListView.setAdapter(mAdapter);
            mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    performRequest();
                }

                @Override
                public void onPullUpToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                    // Load more needs a successful first page, since buildLoadMoreUrl works from
                    // commentBean; REQUEST_LOAD_MORE in arg1 makes onResponse append the page
                    // rather than replace the list.
                    if (commentBean != null && commentBean.isSuccess()) {
                        addRequest(
                                DataController
                                        .buildLoadMoreUrl(
                                                "http://mobileapi.72g.com/index.php?tp=andv4/comment&op=list"
                                                        + "&id=" + id,
                                                commentBean),
                                Tag.create(REQUEST_COMMENT_LIST, REQUEST_LOAD_MORE))
                                .request();
                    }
                }
            });

            // Starts a pull-down refresh when the view is created, the path through which the
            // first page is loaded.
            mPullListView.doPullRefreshing(true, 500);
        }

        /**
         * Requests page 1 of this game's comments with a tag that carries no load-more arg1, so
         * onResponse treats the reply as a refresh.
         */
        private void performRequest() {
            addRequest(
                    "http://mobileapi.72g.com/index.php?tp=andv4/comment&op=list" + "&id=" + id
                            + "&page=1", Tag.create(REQUEST_COMMENT_LIST))
                    .request();

        }

        /**
         * Ends both pull indicators once the pending requests have answered, whichever direction
         * started them.
         */
        @Override
        public void allRequestFinished(
                Map<Object, IAsync.ResponseData> requestData) {
            super.allRequestFinished(requestData);
            mPullListView.onPullUpRefreshComplete();
            mPullListView.onPullDownRefreshComplete();
        }

        /**
         * Dispatches on the Tag's what field: comment-list replies either append a page or replace
         * the list, and like replies update one row's count.
         */
        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = (Tag) data.getTag();
            switch (tag.what) {
                case REQUEST_COMMENT_LIST:
                    CommentBean tmpBean = New.parse(
                            data.getContent(), CommentBean.class);
                    if (tmpBean != null && tmpBean.isSuccess()) {
                        // showCommentGuide turns true only while the first-visit flag is still set and the
                        // game has at least one comment.
                        boolean isFirst = SharedPreferencesHelper.getBoolean("isFirst_GameDetail", false);
                        //判断是第一次便拿到第一行第一列数据判断是否有评论，便判断是否显示新手指引界面的布局
                        if (isFirst && !tmpBean.getInfo().isEmpty()) {
                            showCommentGuide = true;
                        }
                        // A load-more page is merged into the current commentBean instead of
                        // replacing it.
                        if (tag.arg1 == REQUEST_LOAD_MORE) {
                            DataController.loadMore(commentBean, tmpBean);
                        } else {
                            //首条评论未变化时提示没有新内容
                            if (tmpBean != null && firstcommentBean != null && !firstcommentBean.getInfo().isEmpty() && !tmpBean.getInfo().isEmpty() && firstcommentBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId()) && mAdapter.getCount() > 0) {
                                // The break skips handleData, the load-more switch and the
                                // empty-view update, so the rows on screen stay as they were. A
                                // second refresh whose first comment id equals the stored one
                                // while rows are showing ends here.
                                T.toast("暂时没有新内容哦!");
                                break;
                            } else {
                                //如果存在新的数据才覆盖原来的数据，并且将第一条数据保存
                                commentBean = tmpBean;
                                // Kept for the next refresh's first-id comparison.
                                firstcommentBean = tmpBean;
                            }
                        }
                        handleData();
                        // Scroll loading is switched according to T.isLoadMore for this response's
                        // item count.
                        mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean
                                .getInfo().size(), tmpBean));
                    }
                    // Runs after failed parses too, so both an empty list and an error with no
                    // rows show the empty layout.
                    if (mData.isEmpty()) {
                        null_layout.setVisibility(View.VISIBLE);
                    } else {
                        null_layout.setVisibility(View.GONE);
                    }
                    break;
                case LIKE_RECOMMEND:
                    // arg1 carries the row position stored when the like button was bound.
                    int p = tag.arg1;
                    BaseBean baseBean = New.parse(
                            data.getContent(), BaseBean.class);
                    if (baseBean != null && baseBean.isSuccess()) {
                        // Adds one to the local count instead of reloading, so 7 likes become 8
                        // and the rows are rebuilt.
                        CommentBean.CommendInfo info = commentBean.getInfo().get(p);
                        info.setGood(info.getGood() + 1);
                        handleData();
                    } else if (baseBean != null) {
                        T.toast(baseBean.getMsg());
                    }
                    break;
                default:
                    break;

            }

        }

        /**
         * Handles only TYPE_LIKE results from the reply screen. The update applies when the
         * returned count is non-zero, the id is non-empty and a position came back, and then that
         * row's count is replaced by the returned one.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (Activity.RESULT_OK == resultCode) {
                if (TYPE_LIKE == requestCode) {
                    int good = data.getIntExtra("like", 0);
                    int position = data.getIntExtra("position", -1);
                    String id = data.getStringExtra("id");
                    if (good != 0 && !TextUtils.isEmpty(id) && position != -1) {
                        CommentBean.CommendInfo info = commentBean.getInfo().get(position);
                        info.setGood(good);
                        handleData();
                    }
                }
            }
        }

        /**
         * Rebuilds every row from commentBean, taking the user name or the nickname according to
         * showUserName, and stores the like count as a String for its text view. Nothing changes
         * when the bean reports failure.
         */
        private void handleData() {
            if (commentBean.isSuccess()) {
                mData.clear();
                for (CommentBean.CommendInfo info : commentBean.getInfo()) {
                    Map<String, Object> map = New.map();
                    if (info.showUserName())
                        map.put("name", info.getUsername());
                    else
                        map.put("name", info.getNickname());
                    map.put("content", info.getContent());
                    map.put("date", info.getCommentTime());
                    map.put("replyCount", info.getCount());
                    map.put("good", String.valueOf(info.getGood()));
                    mData.add(map);
                }
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_submit:
                    // Composing needs a login, the host activity, the game id and the game name,
                    // which is known only after the zone tab loads the detail; when any check
                    // fails, the login screen opens instead.
                    if (User.getInstance().isLogin() && mActivity != null && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(mActivity.gameName)) {
                        Intent intent = new Intent(getActivity(), CommentActivity.class);
                        intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/comment&op=wcomment&id=" + id);
                        intent.putExtra("title", mActivity.gameName);
                        startActivityForResult(intent, 4097);
                    } else {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                    break;
            }
        }

        /**
         * Returns true for the like and reply buttons so the adapter skips its default binding,
         * and false for every other view. Each button gets a listener holding its row position in
         * a Tag.
         */
        @Override
        public boolean setViewValue(View parent, View view, Object data, final int position) {
            boolean handled = true;
            if (view.getId() == R.id.v_like) {
                // Enabled unless this position was liked during this screen's life.
                view.setEnabled(likedPositions.get(position) == null);
                view.setOnClickListener(new OnClickListenerWithTag(Tag
                        .create(LIKE_RECOMMEND, position)) {

                    @Override
                    public void onClick(View v) {
                        CommentBean.CommendInfo info = commentBean.getInfo().get(getTag().arg1);
                        // The click's own tag is reused as the request tag, so onResponse receives
                        // LIKE_RECOMMEND with the row position in arg1. The button greys out and
                        // the position is recorded before any reply arrives.
                        addRequest(
                                "http://mobileapi.72g.com/index.php?tp=andv4/comment&op=good" + "&id=" + info.getId(),
                                getTag(), false, false).request();
                        // 点击之后点赞置灰
                        view.setEnabled(false);
                        likedPositions.put(position, true);
                    }
                });
            } else if (view.getId() == R.id.v_reply) {
                view.setOnClickListener(new OnClickListenerWithTag(Tag
                        .create(0, position)) {
                    @Override
                    public void onClick(View v) {
                        // Opens the reply screen with the comment id, its row position and, when
                        // known, the game name; the position comes back in the TYPE_LIKE result so
                        // onActivityResult can update the same row.
                        Intent intent = new Intent(getActivity(),
                                ReplyCommentsActivity.class);
                        intent.putExtra("id", commentBean.getInfo().get(getTag().arg1).getId());
                        intent.putExtra("position",getTag().arg1);
                        if(mActivity!=null&&mActivity.gameName!=null){
                            intent.putExtra("title",  mActivity.gameName);
                        }
                        startActivityForResult(intent,TYPE_LIKE);
                    }
                });
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * Static, so a value set by any comment tab is seen by all instances.
     */
    public static boolean showCommentGuide;

    /**
     * 游戏专区
     */
    public static class GameZoneFragment extends AsyncFragment implements View.OnClickListener {
        /**
         * Host activity; receives the loaded detail through handleData and the finished-loading
         * signal.
         */
        private GameDetailActivity mActivity;
        /**
         * Integer tags telling the four kinds of response apart in onResponse.
         */
        public static final int REQUEST_DETAIL = 0x000;
        public static final int REQUEST_FUN_DATA = 0x001;
        public static final int REQUEST_IS_FUN = 0x002;
        public static final int REQUEST_IS_NOT_FUN = 0x003;
        private GameDetailBean detailBean;
        private TextView tv_fun, tv_not_fun;
        private String id;
        private List<Map<String, Object>> imageData = New.list();
        private View v_strategy;
        private TextView tv_more_strategy;
        private TextView tv_strategy_01;
        private TextView tv_strategy_02;
        private ImageView iv_img;
        private TextView tv_name;
        private TextView tv_resume, tv_date;
        private CheckBox tv_arrows;
        private View rl_resume_content, rl_resume_title;
        /**
         * Vote counts from the fun-data request; a later successful vote increments them locally
         * only when this has loaded.
         */
        private FunBean funBean;
        private View v_news_container;
        private TextView tv_news01;
        private TextView tv_news02;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fmt_game_zone, container, false);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (GameDetailActivity) activity;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            id = getActivity().getIntent().getStringExtra("id");

            initViews(getView());
            // Views are resolved before the requests are sent, since onResponse writes into them.
            requestData();

        }

        /**
         * Queues the detail request, with the user id when logged in, and the vote-count request,
         * then sends both together; allRequestFinished later marks the screen as loaded.
         */
        private void requestData() {
            if (User.getInstance().isLogin())
                addRequest("http://mobileapi.72g.com/index.php?tp=andv4/game3&op=detail" + "&id=" + id + "&uid=" + User.getInstance().getUid(),
                        Integer.valueOf(REQUEST_DETAIL));
            else
                addRequest(
                        "http://mobileapi.72g.com/index.php?tp=andv4/game3&op=detail" + "&id=" + id,
                        Integer.valueOf(REQUEST_DETAIL));
            addRequest("http://mobileapi.72g.com/index.php?tp=andv4/game3&op=gb_qan" + "&id=" + id,
                    Integer.valueOf(REQUEST_FUN_DATA));
            request();
        }

        @Override
        public void onUserChanged(User user) {
            super.onUserChanged(user);
            // Fetches again so the detail reflects the new login state.
            requestData();
        }

        private void initViews(View root) {
            tv_fun = root.findViewById(R.id.tv_fun);
            tv_not_fun = root.findViewById(R.id.tv_not_fun);
            v_strategy = root.findViewById(R.id.v_strategy);
            tv_more_strategy = root
                    .findViewById(R.id.tv_more_strategy);
            tv_strategy_01 = root.findViewById(R.id.tv_strategy_01);
            tv_strategy_02 = root.findViewById(R.id.tv_strategy_02);
            iv_img = root.findViewById(R.id.iv_img);
            tv_name = root.findViewById(R.id.tv_name);
            tv_resume = root.findViewById(R.id.tv_resume);
            tv_date = root.findViewById(R.id.tv_date);
            tv_arrows = root.findViewById(R.id.tv_arrows);
            rl_resume_content = root.findViewById(R.id.rl_resume_content);
            rl_resume_title = root.findViewById(R.id.rl_resume_title);
            v_news_container = root.findViewById(R.id.v_news_container);
            tv_news01 = root.findViewById(R.id.tv_news01);
            tv_news02 = root.findViewById(R.id.tv_news02);
            // The checkbox folds the description: checked hides the content, unchecked shows it.
            tv_arrows
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                rl_resume_content.setVisibility(View.GONE);
                            } else {
                                rl_resume_content.setVisibility(View.VISIBLE);
                            }

                        }
                    });
            tv_arrows.setOnClickListener(this);
            tv_fun.setOnClickListener(this);
            tv_not_fun.setOnClickListener(this);
            tv_more_strategy.setOnClickListener(this);
        }

        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            // Tags here are plain Integers, unlike the comment tab's Tag objects.
            int tag = (Integer) data.getTag();
            BaseBean baseBean;
            switch (tag) {
                case REQUEST_DETAIL:
                    detailBean = New.parse(data.getContent(),
                            GameDetailBean.class);
                    if (detailBean != null && detailBean.isSuccess()) {
                        GameDetailBean.GameDetailInfo info = detailBean
                                .getDetail();
                        // Pushes the detail into the activity first, which fills the header and
                        // enables download and share.
                        mActivity.handleData(info);
                        tv_resume.setText(info.getGameinfo());
                        // Only the first two strategy entries are shown, in the two fixed rows;
                        // each opens its article in WebActivity by id.
                        if (info.getStrategy() != null
                                && info.getStrategy().isSuccess()) {
                            v_strategy.setVisibility(View.VISIBLE);
                            for (int i = 0; i < info.getStrategy().getInfo()
                                    .size(); i++) {
                                final StrategyBean.StrategyInfo strategyInfo = info
                                        .getStrategy().getInfo().get(i);
                                if (i == 0) {
                                    tv_strategy_01.setVisibility(View.VISIBLE);
                                    tv_strategy_01.setText(strategyInfo
                                            .getTitle());
                                    tv_strategy_01
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(getActivity(), WebActivity.class);
                                                    intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/article&op=glDetail&" + "aid=" + strategyInfo.getId());
                                                    startActivity(intent);
                                                }
                                            });
                                } else if (i == 1) {
                                    tv_strategy_02.setVisibility(View.VISIBLE);
                                    tv_strategy_02.setText(strategyInfo
                                            .getTitle());
                                    tv_strategy_02
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(getActivity(), WebActivity.class);
                                                    intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/article&op=glDetail&" + "aid=" + strategyInfo.getId());
                                                    startActivity(intent);
                                                }
                                            });
                                }
                            }
                        } else {
                            v_strategy.setVisibility(View.GONE);
                        }
                        // News rows follow the same pattern; only lists of one or two items fill
                        // rows, and the second row is hidden for a single item.
                        if (info.getNewsNotice() != null
                                && info.getNewsNotice().isSuccess()) {
                            v_news_container.setVisibility(View.VISIBLE);
                            final int newsCount = info.getNewsNotice().getInfo().size();
                            if (newsCount == 1) {
                                final NewsBean.NewsInfo newsInfo = info
                                        .getNewsNotice().getInfo().get(0);
                                tv_news01.setVisibility(View.VISIBLE);
                                tv_news02.setVisibility(View.GONE);
                                tv_news01.setText(newsInfo.getTitle());
                                tv_news01
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(getActivity(), WebActivity.class);
                                                intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/article&op=glDetail&" + "aid=" + newsInfo.getId());
                                                startActivity(intent);
                                            }
                                        });
                            }
                            if (newsCount == 2) {
                                for (int k = 0; k < newsCount; k++) {
                                    final NewsBean.NewsInfo newsInfo = info
                                            .getNewsNotice().getInfo().get(k);
                                    if (k == 0) {
                                        tv_news01
                                                .setVisibility(View.VISIBLE);
                                        tv_news01.setText(newsInfo.getTitle());
                                        tv_news01
                                                .setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(getActivity(), WebActivity.class);
                                                        intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/article&op=glDetail&" + "aid=" + newsInfo.getId());
                                                        startActivity(intent);
                                                    }
                                                });
                                    } else if (k == 1) {
                                        tv_news02
                                                .setVisibility(View.VISIBLE);
                                        tv_news02.setText(newsInfo.getTitle());
                                        tv_news02
                                                .setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(getActivity(), WebActivity.class);
                                                        intent.putExtra("url", "http://mobileapi.72g.com/index.php?tp=andv4/article&op=glDetail&" + "aid=" + newsInfo.getId());
                                                        startActivity(intent);
                                                    }
                                                });
                                    }

                                }
                            }
                        } else {
                            v_news_container.setVisibility(View.GONE);

                        }

                    }
                    break;
                case REQUEST_FUN_DATA:
                    funBean = New.parse(data.getContent(),
                            FunBean.class);
                    if (funBean != null && funBean.isSuccess()) {
                        // Good 12 and bad 3, for example, show as "好玩  12" and "不好玩  3".
                        tv_fun.setText("好玩  " + funBean.getInfo().getGood());
                        tv_not_fun.setText("不好玩  " + funBean.getInfo().getBad());
                    }
                    break;
                case REQUEST_IS_FUN:
                    // Enabled again first, then the outcome decides: a success with counts loaded
                    // adds one and disables the button, a success without counts only disables it,
                    // and a failure toasts the message and leaves it enabled.
                    tv_fun.setEnabled(true);
                    baseBean = New.parse(data.getContent(),
                            BaseBean.class);
                    if (baseBean != null && baseBean.isSuccess() && funBean != null && funBean.isSuccess()) {
                        FunBean.FunInfo info = funBean.getInfo();
                        info.setGood(info.getGood() + 1);
                        tv_fun.setText("好玩  " + info.getGood());
                        tv_fun.setEnabled(false);
                    } else if (baseBean != null && baseBean.isSuccess()) {// no count to raise yet
                        tv_fun.setEnabled(false);
                    } else if (baseBean != null) {
                        T.toast(baseBean.getMsg());
                    }
                    break;
                case REQUEST_IS_NOT_FUN:
                    // Mirrors the fun vote for the bad count and the not-fun button.
                    tv_not_fun.setEnabled(true);
                    baseBean = New.parse(data.getContent(),
                            BaseBean.class);
                    if (baseBean != null && baseBean.isSuccess() && funBean != null && funBean.isSuccess()) {
                        FunBean.FunInfo info = funBean.getInfo();
                        info.setBad(info.getBad() + 1);
                        tv_not_fun.setText("不好玩  " + info.getBad());
                        tv_not_fun.setEnabled(false);
                    } else if (baseBean != null && baseBean.isSuccess()) {
                        tv_not_fun.setEnabled(false);
                    } else if (baseBean != null) {
                        T.toast(baseBean.getMsg());
                    }
                    break;
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The button is disabled while the vote is in flight; type 1 votes fun and type 2
                // not fun, and the reply handling decides whether it stays disabled.
                case R.id.tv_fun:
                    tv_fun.setEnabled(false);
                    addRequest(
                            "http://mobileapi.72g.com/index.php?tp=andv4/game3&op=gcomment&id=" + id + "&type=1",
                            Integer.valueOf(REQUEST_IS_FUN), false, false)
                            .request();
                    break;
                case R.id.tv_not_fun:
                    tv_not_fun.setEnabled(false);
                    addRequest(
                            "http://mobileapi.72g.com/index.php?tp=andv4/game3&op=gcomment&id=" + id + "&type=2",
                            Integer.valueOf(REQUEST_IS_NOT_FUN), false,
                            false).request();
                    break;
                case R.id.tv_more_strategy:
                    // Opens the full strategy list for this game only when the id is known.
                    if (id != null) {
                        Intent intent = new Intent(getActivity(),
                                StrategyListActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                    break;
            }

        }

        @Override
        public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
            super.allRequestFinished(requestData);
            // Marks the shared flag before notifying the activity, since hidePbarIfLoaded hides the
            // progress bar only when it is true.
            secondLoaded = true;
            mActivity.hidePbarIfLoaded();
        }
    }
}
