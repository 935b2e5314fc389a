/*
 * Shows the signed-in user's coin balance and a pull-to-refresh list of account records, fetched
 * page by page by POST from the user_account endpoint. A pull-down calls performRequest, which
 * builds fresh params and sends request tag 0. A pull-up sends the same endpoint a load-more
 * request derived from those params and the current mBean. onResponse merges or replaces mBean,
 * rebuilds the shared mData row maps for the QuickAdapter and toggles paging and the empty view;
 * allRequestFinished then closes both refresh indicators.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.MyAccountBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

//我的账户
public class MyAccountActivity extends AsyncActivity {

    /**
     * Read once, when the activity object is created; every request body this screen sends carries
     * this value.
     */
    private String uid = User.getUserInfo().getUid();
    /**
     * Created anew by each pull-down refresh and reused by the pull-up request, so load-more
     * depends on a pull-down having already run.
     */
    private RequestParams params;

    private LinearLayout null_layout;
    private TextView null_text;
    private TextView tv_account;
    private TextView tv_text;

    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private QuickAdapter mAdapter;
    private List<Map<String, Object>> mData;

    /**
     * Last first page accepted from a pull-down; its newest entry is compared with the next
     * pull-down's to detect that nothing changed.
     */
    private MyAccountBean firstBean;
    /**
     * List actually rendered: replaced by a pull-down and grown by DataController.loadMore on each
     * pull-up.
     */
    private MyAccountBean mBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myaccount);
        setTitle("我的账户");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        initDatas();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    private void initViews() {
        null_layout = find(R.id.null_layout);
        null_text = find(R.id.null_text);

        tv_account = find(R.id.tv_account);
        tv_text = find(R.id.tv_text);

        mPullListView = find(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();

        // The adapter is given this same list instance, so onResponse clears and refills it in
        // place instead of reassigning it.
        mData = New.list();
    }

    private void initDatas() {
        null_text.setText("暂时没有账户数据！");
        long score = User.getUserInfo().getScore();
        // A score of -1 is shown as zero; any other value gets locale digit grouping, e.g. 12345
        // becomes 12,345 in an English locale.
        if (score == -1)
            tv_account.setText("0U币");
        else
            tv_account.setText(NumberFormat.getIntegerInstance().format(score) + "U币");

        tv_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyAccountActivity.this, MyTaskActivity.class));
            }
        });

        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setScrollLoadEnabled(true);

        // Each row map must use these three keys, which bind to the amount, time and title views
        // in that order.
        mAdapter = new QuickAdapter(this, mData, R.layout.item_myaccount,
                new String[]{"account", "createtime", "task"}, new int[]{R.id.tv_qb, R.id.tv_time, R.id.tv_title});
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setVerticalScrollBarEnabled(false);

        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // arg1 REQUEST_LOAD_MORE marks a load-more request
                addRequestPost("https://www.market.example/app_api/user_account/", DataController.buildLoadMoreUrl(params, mBean), Tag.create(0, REQUEST_LOAD_MORE)).request();
            }
        });
        // The first load is started through the pull-refresh control rather than by calling
        // performRequest directly.
        mPullListView.doPullRefreshing(true, 500);
    }

    private void performRequest() {
        params = new RequestParams();
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", T.getToken());
        addRequestPost("https://www.market.example/app_api/user_account/", params, Tag.create(0)).request();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
            case 0:
                MyAccountBean tmpBean = New.parse(data.getContent(), MyAccountBean.class);
                if (tmpBean != null && tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(mBean, tmpBean);
                    } else {
                        // tmpBean was already checked above, so only the firstBean check can
                        // fail here.
                        if (tmpBean != null && firstBean != null) {
                            // Matching creation times on the first entries mean the server's first
                            // page has not changed since the last pull-down.
                            if (firstBean.getInfo().get(0).getCreatetime().equals(tmpBean.getInfo().get(0).getCreatetime())) {
                                T.toast("暂时没有新内容哦!");
                                mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                                // Leaving the switch here skips both the list rebuild and the
                                // empty-view check, so the rows on screen stay as they were.
                                break;
                            }
                        }
                        // A changed first page replaces both the rendered list and the comparison
                        // baseline, dropping any pages loaded earlier.
                        mPullListView.setScrollLoadEnabled(true);
                        mBean = tmpBean;
                        firstBean = tmpBean;
                    }

                    // Rows are rebuilt from the whole of mBean, so after a load-more every earlier
                    // page is mapped again too.
                    mData.clear();
                    for (MyAccountBean.MyAccountInfo info : mBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("createtime", info.getCreatetime());
                        map.put("task", info.getTask());
                        // Amounts of 100000 or more are shown in units of ten thousand using
                        // integer division: 123456 becomes 12万U币, while 99999 stays as 99,999U币 in
                        // an English locale.
                        if ((Long.parseLong(info.getAccount()) / 100000) >= 1) {
                            map.put("account", (Long.parseLong(info.getAccount()) / 10000) + "万U币");
                        } else {
                            map.put("account", NumberFormat.getIntegerInstance().format(Long.parseLong(info.getAccount())) + "U币");
                        }
                        mData.add(map);
                    }
                    mAdapter.notifyDataSetChanged();
                }

                // Reached after a successful reply and also after a failed or unparsable one, so
                // the empty view reflects whatever mBean still holds.
                if (mBean == null || mBean.getInfo() == null || mBean.getInfo().isEmpty()) {
                    mPullListView.setScrollLoadEnabled(false);
                    null_layout.setVisibility(View.VISIBLE);
                } else {
                    // Paging stays on only as T.isLoadMore decides from the size of the page just
                    // received (none for a failed reply), not from the whole list.
                    mPullListView.setScrollLoadEnabled(T.isLoadMore(tmpBean != null && tmpBean.getInfo() != null ? tmpBean.getInfo().size() : 0, tmpBean));
                    null_layout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both indicators are closed whichever kind of request ran, since this one callback serves
        // both pull-down and pull-up.
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
    }
}
