/*
 * Shows the signed-in user's joined events in a pull-to-refresh list. MyEventActivity only sets
 * the title, back icon and layout, and the nested MyEventFragment does the list work. Pulling down
 * posts uid and token to the user_activity endpoint and replaces the data. Pulling up posts a
 * load-more body built from those same params and the current bean. Each response reaches
 * onResponse, which keeps mActivityBean as the accumulated data, rebuilds groupData maps from it,
 * notifies the QuickAdapter, and toggles the empty-state layout and scroll loading. Tapping a row
 * opens EventsDetailActivity with that row's id and state.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.ActivityBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.List;
import java.util.Map;

public class MyEventActivity extends AsyncActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的活动");
        setLeft(R.drawable.slt_ic_back);
        setContentView(R.layout.act_myevent);

    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        finish();
    }


    public static class MyEventFragment extends PullListFragment implements
            AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {
        private List<Map<String, Object>> groupData;
        private QuickAdapter adapter;
        /**
         * Read once when the fragment is constructed, so every request sends the uid of whoever
         * was signed in at that moment.
         */
        private String uid = User.getUserInfo().getUid();
        @SuppressWarnings("rawtypes")
        private RequestParams params;
        /**
         * Accumulated event data. Each accepted first page replaces it and DataController.loadMore
         * extends it. The adapter rows and setViewValue both read it by position.
         */
        private ActivityBean mActivityBean;
        /**
         * Set together with mActivityBean on each accepted refresh; here only its null check is
         * used, to tell whether a first page was accepted before.
         */
        private ActivityBean firstBean;
        private LinearLayout null_layout;
        private TextView null_text;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            null_text.setText("暂时没有您参加活动数据！");
            setMode(2);
            groupData = New.list();
            // Keys and view ids pair up by index: icon→iv_img, shortname→tv_text01,
            // aname→tv_text02 and total→tv_text03. The row maps have no entry for the empty key,
            // so tv_text04 is filled by setViewValue.
            adapter = new QuickAdapter(getActivity(), groupData,
                    R.layout.item_list_newevents, new String[]{"icon",
                    "shortname", "aname", "total", ""}, new int[]{
                    R.id.iv_img, R.id.tv_text01, R.id.tv_text02,
                    R.id.tv_text03, R.id.tv_text04});
            setAdapter(adapter);
            // Lets this fragment bind views itself through setViewValue.
            adapter.setViewBinder(this);
            setOnItemClickListener(this);
            getPullToRefreshList().setOnRefreshListener(
                    new PullToRefreshBase.OnRefreshListener<ListView>() {

                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            performRequest();
                        }

                        @Override
                        public void onPullUpToRefresh(
                                PullToRefreshBase<ListView> refreshView) {
                            // Load-more posts to the same endpoint with a body from
                            // DataController.buildLoadMoreUrl, based on the last refresh params
                            // and mActivityBean. It is tagged what 0 with REQUEST_LOAD_MORE, so
                            // onResponse appends instead of replacing.
                            addRequestPost("https://assistant.example/app/user/user_activity/", DataController
                                            .buildLoadMoreUrl(params, mActivityBean, false),
                                    Tag.create(0, REQUEST_LOAD_MORE), true)
                                    .request();
                        }
                    });
            // Starts a pull-down refresh on entry; the listener above is what issues the first
            // request.
            getPullToRefreshList().doPullRefreshing(true, 500);
        }

        /**
         * A new params object is built on every pull-down. The tag carries no load-more argument,
         * so the response is handled as a fresh first page.
         */
        private void performRequest() {
            params = new RequestParams();
            params.addBodyParameter("uid", uid);
            params.addBodyParameter("token", T.getToken());
            addRequestPost("https://assistant.example/app/user/user_activity/", params,
                    Tag.create(0)).request();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) parent
                    .getItemAtPosition(position);
            // The row maps built in onResponse hold id from ActivityInfo.getId and state from
            // getStatus, and both are passed on as intent extras.
            String mId = (String) item.get("id");
            String state = (String) item.get("state");
            Intent intent = new Intent(getActivity(), EventsDetailActivity.class);
            intent.putExtra("id", mId);
            intent.putExtra("state", state);
            startActivity(intent);

        }

        @Override
        public void onResponse(IAsync.ResponseData response) {
            super.onResponse(response);
            // Only requests tagged what 0 are handled; any other tag is ignored.
            Tag tag = (Tag) response.getTag();
            switch (tag.what) {
                // 获取我的活动
                case 0:
                    ActivityBean tmpBean = New.parse(response.getContent(),
                            ActivityBean.class);
                    // An unsuccessful result leaves the rows untouched but still reaches the
                    // empty-state check below.
                    if (tmpBean.isSuccess()) {
                        if (tag.arg1 == REQUEST_LOAD_MORE) { // 加载更多
                            // Appends the new page into the accumulated mActivityBean, which the
                            // row rebuild below then reads.
                            DataController.loadMore(mActivityBean, tmpBean);
                        } else {
                            // The duplicate check runs only after a first page has been accepted.
                            // It compares the id of the first item in the stored and new pages.
                            if (!(mActivityBean == null || firstBean == null)) {
                                // Example: stored first id 42, new first id 42, rows present. The
                                // code toasts, sets scroll loading from the new page, and breaks
                                // out of the switch. That skips the rebuild and the empty-state
                                // check, so the current rows stay.
                                if (mActivityBean
                                        .getInfo()
                                        .get(0)
                                        .getId()
                                        .equals(tmpBean.getInfo().get(0)
                                                .getId()) && !groupData.isEmpty()) { // 刷新数据与源数据相同时
                                    T.toast("暂时没有新内容哦!");
                                    getPullToRefreshList().setScrollLoadEnabled(
                                            T.isLoadMore(tmpBean.getInfo()
                                                    .size(), tmpBean));
                                    break;
                                }
                            }
                            // A new first page replaces the accumulated data and turns scroll
                            // loading back on; the empty-state check below then narrows it.
                            getPullToRefreshList().setScrollLoadEnabled(true);
                            mActivityBean = tmpBean;
                            firstBean = tmpBean;
                        }
                        // Rebuilt from the whole accumulated bean after both refresh and
                        // load-more, so row order matches mActivityBean.getInfo() and setViewValue
                        // can index it by position.
                        groupData.clear();
                        ActivityBean.ActivityInfo info;
                        Map<String, Object> map;
                        for (int i = 0; i < mActivityBean.getInfo().size(); i++) {
                            info = mActivityBean.getInfo().get(i);
                            map = New.map();
                            map.put("aname", info.getAname());
                            map.put("icon", info.getHotpic());
                            map.put("shortname", info.getShortname());
                            // Example: 12 joined users gives the text 12人参加.
                            map.put("total", info.getTotal_join_user() + "人参加");
                            map.put("id", info.getId());
                            map.put("state", info.getStatus());
                            groupData.add(map);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // With no bean yet or an empty list, show null_layout and stop scroll loading.
                    // Otherwise T.isLoadMore decides from the size of the latest response page,
                    // not from the accumulated total.
                    if (mActivityBean == null
                            || mActivityBean.getInfo().isEmpty()) {
                        null_layout.setVisibility(View.VISIBLE);
                        getPullToRefreshList().setScrollLoadEnabled(false);
                    } else {
                        null_layout.setVisibility(View.GONE);
                        getPullToRefreshList().setScrollLoadEnabled(
                                T.isLoadMore(tmpBean.getInfo().size(), tmpBean));
                    }
                    break;
            }
        }

        @Override
        public boolean setViewValue(View parent, View view, Object data,
                                    int position) {
            boolean bound = false;
            ActivityBean.ActivityInfo info = mActivityBean.getInfo().get(position);

            // Only tv_text04 is bound here, always to the fixed label 已参加 with the blue button
            // background; every other view returns false.
            if (view.getId() == R.id.tv_text04) {
                TextView tv_text04 = view
                        .findViewById(R.id.tv_text04);
                tv_text04.setText("已参加");
                tv_text04.setBackgroundResource(R.drawable.shape_btn_blue);
                bound = true;
            }

            return bound;
        }
    }

}
