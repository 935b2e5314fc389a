/*
 * Shows the comment on one floor of an activity's comment thread and lets the user jump to another
 * floor. The id, floor and total-floor count arrive as intent extras. A programmatic refresh calls
 * performRequest with the current floor. The reply replaces the list with that single comment, or
 * shows the empty layout. The confirm button checks a typed floor against the total, stores it in
 * floor and triggers the same refresh.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.EventsCommentAdapter;
import com.zenvora.market2.model.ActivityCommentBean;
import com.zenvora.market2.model.ActivityCommentFloorBean;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;
import com.zenvora.market2.view.pullrefresh.PullToRefreshListView;

import java.util.List;
import java.util.Map;

/**
 *获取部分楼层评论
 */
public class EventsCommentFloorActivity extends AsyncActivity implements View.OnClickListener{
    private RequestParams params;
    private ActivityCommentFloorBean mCommentBean;
    private EventsCommentAdapter mAdapter;
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private String sum;
    private LinearLayout ll_default;
    private LinearLayout null_layout;
    private TextView null_text;
    private RelativeLayout rl_skip;
    private TextView tv_count;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_sum;
    private EditText et_edt;
    /**
     * Floor currently requested; the refresh listener reads it, so it must be set before
     * doPullRefreshing runs.
     */
    private String floor;
    private String actid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_events_comment_list);
        setTitle("部分评论");
        setLeft(R.drawable.slt_ic_back);
        actid = getIntent().getStringExtra("id");
        sum = getIntent().getStringExtra("sum");
        floor = getIntent().getStringExtra("floor");
        initViews();
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    private void initViews(){
        tv_count = find(R.id.tv_count);
        // The heading first shows the requested floor; onResponse rewrites it with the floor the
        // server returns.
        tv_count.setText("指定楼层(第"+floor+"楼)");
        tv_cancel = find(R.id.tv_cancel);
        tv_cancel.setVisibility(View.GONE);
        tv_confirm = find(R.id.tv_confirm);
        tv_sum = find(R.id.tv_sum);
        tv_sum.setText("共"+sum+"楼");
        ll_default = find(R.id.ll_default);
        // The default header is hidden and the floor-jump bar is shown instead, with its input
        // prefilled.
        ll_default.setVisibility(View.GONE);
        rl_skip = find(R.id.rl_skip);
        rl_skip.setVisibility(View.VISIBLE);
        et_edt = find(R.id.et_edt);
        et_edt.setText(floor);
        null_layout = find(R.id.null_layout);
        null_text = find(R.id.null_text);
        null_text.setText("该楼层被...你懂得！要不换个试试？");
        tv_confirm.setOnClickListener(this);

        mPullListView = find(R.id.ptr_list);
        mListView = mPullListView.getRefreshableView();
        mListView.setDivider(null);
        // Manual pulling and scroll loading are off, so the list loads only when doPullRefreshing
        // drives the pull-down listener.
        mPullListView.setPullRefreshEnabled(false);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Passes the field, so a floor stored by the confirm button is the one requested.
                performRequest(floor);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        // Starts the first load through the refresh listener.
        mPullListView.doPullRefreshing(true, 500);
    }

    private void performRequest(String floor) {
        // Built fresh on each call so no earlier floor lingers in the body.
        params = new RequestParams();
        params.addBodyParameter("id", actid);
        params.addBodyParameter("floor", floor);
        addRequestPost("http://assist.market-api.example/app/activity/get_one_comment/", params, Tag.create(0)).request();
    }

    @Override
    public void allRequestFinished(Map<Object, IAsync.ResponseData> requestData) {
        super.allRequestFinished(requestData);
        // Both refresh states are ended once all requests finish, whatever their outcome.
        mPullListView.onPullDownRefreshComplete();
        mPullListView.onPullUpRefreshComplete();
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what){
            case 0:
                DialogHelper.hidePbarDialog();
                mCommentBean = New.parseInfo(data.getContent(), ActivityCommentFloorBean.class);
                // The reply holds one comment, so it is wrapped in a one-element list and a new
                // adapter replaces the old one.
                if(mCommentBean.isSuccess()){
                    List<ActivityCommentBean.ActivityCommentInfo> list = New.list();
                    list.add(mCommentBean.getInfo());
                    mAdapter = new EventsCommentAdapter(this, list);
                    mListView.setAdapter(mAdapter);
                    tv_count.setText("指定楼层(第"+mCommentBean.getInfo().getFloor()+"楼)");
                    mAdapter.notifyDataSetChanged();
                    null_layout.setVisibility(View.GONE);
                }else{
                    // A failed reply leaves the previous adapter in place and overlays the
                    // empty-floor layout.
                    null_layout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_confirm:
                String floor_str = et_edt.getText().toString();
                if(TextUtils.isEmpty(floor_str)){
                    T.toast("您还没输入楼层呢！");
                    return;
                }
                // The length test runs first and short-circuits, so at most nine digits reach
                // Integer.valueOf and stay in int range. For example, with sum "30", "45" is
                // rejected and "12" is accepted.
                if(floor_str.length() > 9 || Integer.valueOf(floor_str) > Integer.valueOf(sum)){
                    T.toast("您是不是填错了？该楼层在火星呢！");
                    return;
                }
                floor = floor_str;
                // Reloads with the new floor through the same refresh path used at start.
                mPullListView.doPullRefreshing(true, 500);
                break;
        }
    }
}
