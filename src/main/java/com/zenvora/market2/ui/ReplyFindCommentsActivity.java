/*
 * Shows one discussion post as a header, lists its replies with pull-to-refresh paging, and lets a
 * logged-in user post a new reply. onCreate reads the post from the "info" extra, builds the list
 * and header, then starts a pull-down refresh, which the listener answers with performRequest.
 * Responses come back through onResponse, keyed by Tag.what: 0 for a reply page and 1 for a posted
 * reply. mBean is the shared reply state. A first page replaces it, later pages are merged in, and
 * a successful post inserts a local item at its head before handleData pushes it to the adapter.
 */
package com.zenvora.market2.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.ReplyFindCommentsAdapter;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.GodDetailBean;
import com.zenvora.market2.model.ReplyFindCommentsBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class ReplyFindCommentsActivity extends AsyncActivity implements OnClickListener {
    private GodDetailBean.GodDetailInfo mGodDetailInfo;// 文章详情头部信息
    private ReplyFindCommentsBean mBean;// 回复列表
    private ListView mListView;
    private PullToRefreshListView mPullListView;
    private EditText edt_comment;// 输入框的回复内容
    private TextView tv_submit;// 提交按钮
    private ReplyFindCommentsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before initHeadViews and before any request, because both dereference
        // mGodDetailInfo to get its content and id.
        mGodDetailInfo = (GodDetailBean.GodDetailInfo) getIntent().getSerializableExtra("info");
        setContentView(R.layout.act_reply_comments);
        setTitle("回复评论");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        initHeadViews();
        // initViews has already registered the refresh listener, so this pull-down ends in
        // performRequest and loads the first page.
        mPullListView.doPullRefreshing(true, 500);
    }

    // 初始化头部控件
    private void initHeadViews() {
        // Only the exact string "1" selects the highlighted style. Any other value gets the plain
        // style with a tap-to-expand dialog.
        boolean byGod = mGodDetailInfo.getOmega().equals("1") ? true : false;

        ImageView iv_img = findViewById(R.id.iv_img);
        ImageView iv_72g = findViewById(R.id.iv_72g);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_date = findViewById(R.id.tv_date);
        RelativeLayout layout_like = findViewById(R.id.layout_like);
        RelativeLayout v_reply = findViewById(R.id.v_reply);

        if (byGod) {
            iv_72g.setVisibility(View.VISIBLE);
            tv_content.setBackgroundColor(getResources().getColor(R.color.background));
            tv_name.setTextColor(getResources().getColor(R.color.orange));
            tv_name.setText(mGodDetailInfo.getUsername());

            // The link is used only in the highlighted branch. Plain posts open the full text in a
            // dialog instead.
            if (!TextUtils.isEmpty(mGodDetailInfo.getHref()))// href存在，点击事件为跳到该游戏页面
            {
                tv_content.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // href must hold a decimal integer, because Integer.valueOf parses it when
                        // the header is tapped.
                        startActivity(DataController.getClassByHref(ReplyFindCommentsActivity.this, Integer.valueOf(mGodDetailInfo.getHref()), mGodDetailInfo.getFlag()));

                    }
                });
            }
        } else {
            iv_72g.setVisibility(View.INVISIBLE);
            tv_content.setOnClickListener(new OnClickListener() { // 点击查看文章内容的完全显示

                        @Override
                        public void onClick(View v) {
                            DialogHelper dh = new DialogHelper(ReplyFindCommentsActivity.this, R.style.Mydialog);
                            dh.setView(App.getView(R.layout.act_textview));
                            dh.setOnClickClose(R.id.tv_content);
                            dh.setCancel(true);
                            dh.setViewValue(R.id.tv_content, mGodDetailInfo.getContent());
                            dh.show();
                            getWindowManager().getDefaultDisplay();
                            // The activity window's own attribute object is adjusted to full
                            // width, wrap-content height and 0.7 dim, then handed to
                            // T.setDialogParameter together with the dialog.
                            WindowManager.LayoutParams p = getWindow().getAttributes();
                            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            p.dimAmount = 0.7f;
                            T.setDialogParameter(dh, ReplyFindCommentsActivity.this, p);
                        }
                    });

            tv_content.setBackgroundColor(Color.TRANSPARENT);
            tv_name.setTextColor(getResources().getColor(R.color.subject_text_color));
            tv_name.setText(mGodDetailInfo.getUsername());
        }

        // The like and reply controls from the shared item layout are hidden, because this header
        // only displays the post.
        layout_like.setVisibility(View.INVISIBLE);
        v_reply.setVisibility(View.INVISIBLE);
        tv_content.setText(mGodDetailInfo.getContent());
        tv_date.setText(mGodDetailInfo.getPubdate());

        // Captured as a final local so the click listener below can pass the same address to the
        // image viewer.
        final String uri = mGodDetailInfo.getImg();
        if (!TextUtils.isEmpty(uri)) {
            ViewHelper.display(iv_img, mGodDetailInfo.getImg(), R.drawable.img_default_07);
            iv_img.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ReplyFindCommentsActivity.this, ImageViewActivity.class);
                    // ImageViewActivity receives a string array under "images", so the single
                    // image is wrapped in a one-element array.
                    String[] str = new String[] {uri};
                    intent.putExtra("images", str);
                    startActivity(intent);
                }
            });
            iv_img.setVisibility(View.VISIBLE);
        } else {
            iv_img.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        edt_comment = findViewById(R.id.edt_comment);
        tv_submit = findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
        mPullListView = findViewById(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        mListView.setDivider(null);
        mListView.setFastScrollEnabled(true);
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Paging needs a successful earlier page, because buildLoadMoreUrl derives the
                // next request from mBean.
                if (mBean == null || !mBean.isSuccess()) return;
                String url = DataController.buildLoadMoreUrl("http://mobileapi.gamestore.example/index.php?tp=andv4/quan&op=reply" + "&id=" + mGodDetailInfo.getId(), mBean);
                // arg1 REQUEST_LOAD_MORE tells onResponse to merge this page into mBean instead of
                // replacing it.
                addRequest(url, Tag.create(0, REQUEST_LOAD_MORE), User.getInstance().isLogin()).request();
            }
        });
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both indicators are closed because either pull direction may have started the finished
        // request.
        mPullListView.onPullUpRefreshComplete();
        mPullListView.onPullDownRefreshComplete();
    }

    private void performRequest() {
        // No arg1 is set, so the response takes the replace branch in onResponse.
        addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/quan&op=reply" + "&id=" + mGodDetailInfo.getId(), Tag.create(0)).request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
        case 0:
            ReplyFindCommentsBean tmpBean = New.parse(data.getContent(), ReplyFindCommentsBean.class);
            if (tmpBean.isSuccess()) {
                // A load-more page is merged into the existing mBean. A pull-down page replaces it
                // entirely.
                if (tag.arg1 == REQUEST_LOAD_MORE) {
                    DataController.loadMore(mBean, tmpBean);
                } else {
                    mBean = tmpBean;
                }
                handleData();
                // Further paging is re-enabled or turned off according to the size of the page
                // just received.
                mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
            }
            break;

        case 1:
            BaseBean baseBean = New.parse(data.getContent(), BaseBean.class);
            if (baseBean.isSuccess()) {
                // Lets the caller know a reply was posted when this screen closes.
                setResult(RESULT_OK);// 回复成功后设置页面返回值为RESULT_OK
                mListView.requestFocusFromTouch();
                mListView.setSelection(1);// 滚到顶部
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                ReplyFindCommentsBean.ReplyFindCommentsInfo info = new ReplyFindCommentsBean.ReplyFindCommentsInfo();
                // The local item is built from the input text before it is cleared below, so these
                // two steps must stay in this order.
                info.setContent(edt_comment.getText().toString());
                info.setHpic(User.getInstance().getAvatar());
                info.setPubdate("刚刚");
                info.setUsername(User.getInstance().getName());
                // mBean is never null here, because onClick creates an empty bean before it posts.
                mBean.getInfo().add(0, info);
                handleData();
                edt_comment.setText("");
            }
            // Re-enabled whether or not the post succeeded, undoing the disable done in onClick.
            // The server's message is shown in either case.
            tv_submit.setEnabled(true);
            T.toast(baseBean.getMsg());
            break;
        }
    }

    private void handleData() {
        // The adapter is created once on first data. Later calls only pass it the current mBean.
        if (mAdapter == null) {
            mAdapter = new ReplyFindCommentsAdapter(mBean);
            mListView.setAdapter(mAdapter);
        }
        mAdapter.refreshData(mBean);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_submit:
            if (User.getInstance().isLogin()) {
                // With no loaded page, an empty bean is set up so a successful post has a list to
                // insert into.
                if (mBean == null || !mBean.isSuccess()) {
                    mBean = new ReplyFindCommentsBean();
                    List<ReplyFindCommentsBean.ReplyFindCommentsInfo> list = New.list();
                    mBean.setInfo(list);
                    mPullListView.setScrollLoadEnabled(false);// 回复评论的时候禁止增加条目
                }
                String content = edt_comment.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    T.toast("内容不能为空");
                    return;
                }
                // Blocks repeat submissions until the tag 1 response arrives.
                tv_submit.setEnabled(false);
                RequestParams params = new RequestParams();
                params.addBodyParameter("op", "setp");
                params.addBodyParameter("uid", User.getInstance().getUid());
                // The post's qid and id identify where the reply belongs. The user's uid
                // identifies who wrote it.
                params.addBodyParameter("qid", mGodDetailInfo.getQid());
                params.addBodyParameter("fid", mGodDetailInfo.getId());
                params.addBodyParameter("content", content);
                addRequestPost("http://mobileapi.gamestore.example/index.php?tp=andv4/quan", params, Tag.create(1)).request();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            break;
        }
    }
}
