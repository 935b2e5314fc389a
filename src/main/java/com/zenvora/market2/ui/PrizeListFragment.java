/*
 * Lists prizes of one type in a pull-to-refresh list with paging. Pull-down and each resume fetch
 * the first page; pull-up fetches the next page based on the held PrizeBean. onResponse either
 * replaces mBean or merges a new page into it, then rebuilds groupData from the whole of mBean for
 * the QuickAdapter. setViewValue and item clicks read back by position and open
 * PrizeDetailActivity with the prize id and icon.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.PrizeBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class PrizeListFragment extends PullListFragment implements AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {
    /**
     * Read from the fragment's values and sent as the "type" field with every list request.
     * null_string is inserted into the empty-state text.
     */
    private String type;
    private String null_string;
    /**
     * mBean holds every page loaded so far, because load-more replies merge into it. firstBean is
     * replaced only by first-page replies.
     */
    private PrizeBean mBean;
    private PrizeBean firstBean;
    private QuickAdapter adapter;
    private TextView null_text;
    private LinearLayout null_layout;
    private List<Map<String, Object>> groupData;

    private RequestParams params;

    private String icon_src;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        type = (String) getValue("type");
        null_string = (String) getValue("null_string");
        null_layout = find(R.id.null_layout);
        null_text = find(R.id.null_text);
        null_text.setText("暂时没有" + null_string + "数据！");
        setMode(2);
        groupData = New.list();
        // Maps each key to the view of the same index. "id" is stored in the rows but has no view;
        // it is only read on click.
        adapter = new QuickAdapter(getActivity(), groupData, R.layout.item_prize_list, new String[]{"icon", "name", "remain", "price", "consume"}, new int[]{R.id.iv_icon, R.id.tv_name, R.id.tv_remain, R.id.tv_price, R.id.tv_btn});
        adapter.setViewBinder(this);
        setAdapter(adapter);
        setOnItemClickListener(this);
        getPullToRefreshList().setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                performRequest();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Next-page loading needs a successful previous response; without one, the refresh
                // indicator is just closed.
                if (mBean != null && mBean.isSuccess()) {
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("type", type);
                    addRequestPost("http://www.market.example/app_api/prize_list/", DataController.buildLoadMoreUrl(params, mBean), Tag.create(0, REQUEST_LOAD_MORE)).request();
                } else {
                    onRefreshComplete();
                }
            }
        });
        getPullToRefreshList().doPullRefreshing(true, 500);
    }

    /**
     * Fetches the first page with no REQUEST_LOAD_MORE marker, so the reply replaces the held
     * list.
     */
    private void performRequest() {
        params = new RequestParams();
        params.addBodyParameter("type", type);
        addRequestPost("http://www.market.example/app_api/prize_list/", params, Tag.create(0)).request();
    }

    @Override
    public void onResume() {
        // Every resume reloads the first page, including the first resume after the view is
        // created.
        super.onResume();
        performRequest();
    }

    /**
     * Looks up the PrizeInfo by the adapter position in mBean. This works because groupData is
     * rebuilt from mBean in the same order. It returns true only for the button and icon views;
     * any other view returns false.
     */
    @Override
    public boolean setViewValue(View parent, final View view, Object data, int position) {
        boolean bound = false;
        if (position == mBean.getInfo().size())
            L.e("数组越界");
        final PrizeBean.PrizeInfo info = mBean.getInfo().get(position);
        if (view.getId() == R.id.tv_btn) {
            String label = data.toString();
            TextView tv_btn = view.findViewById(R.id.tv_btn);
            tv_btn.setText(label);
            tv_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Logged-out users are sent to the login screen; logged-in users go to the
                    // prize detail with its id and icon.
                    if (!User.isLogin()) {
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        T.toast("登录后才能兑奖哦！");
                    } else {
                        String mId = info.getId();
                        Intent intent = new Intent(getActivity(), PrizeDetailActivity.class);
                        intent.putExtra("id", mId);
                        icon_src = info.getIcon();
                        intent.putExtra("img", icon_src);
                        startActivity(intent);
                    }
                }
            });
            bound = true;
        } else if (view.getId() == R.id.iv_icon) {
            String img_url = data.toString();
            RoundedImageView iv_icon = view.findViewById(R.id.iv_icon);
            if (TextUtils.isEmpty(img_url)) {
                iv_icon.setImageResource(R.drawable.ic_blank_bg);
            } else {
                ViewHelper.display(iv_icon, img_url);
            }
            bound = true;
        }
        return bound;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from the row map. The icon comes from groupData at the same position.
        String mId = (String) ((Map<?, ?>) parent.getItemAtPosition(position)).get("id");
        Intent intent = new Intent(getActivity(), PrizeDetailActivity.class);
        intent.putExtra("id", mId);
        icon_src = (String) groupData.get(position).get("icon");
        intent.putExtra("img", icon_src);
        startActivity(intent);
    }

    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        Tag tag = (Tag) data.getTag();
        switch (tag.what) {
            case 0:
                PrizeBean tmpBean = New.parse(data.getContent(), PrizeBean.class);
                if (tmpBean != null && tmpBean.isSuccess()) {
                    // A load-more reply is merged into mBean by DataController.loadMore, so mBean
                    // keeps the earlier pages.
                    if (tag.arg1 == REQUEST_LOAD_MORE) {
                        DataController.loadMore(mBean, tmpBean);
                    } else {
                        // On a refresh, if the first prize id is unchanged, a no-new-content toast
                        // is shown. The new reply still replaces mBean below.
                        if (mBean != null && firstBean != null
                                && !mBean.getInfo().isEmpty() && !tmpBean.getInfo().isEmpty()) {
                            if (mBean.getInfo().get(0).getId().equals(tmpBean.getInfo().get(0).getId())) {
                                T.toast("暂时没有新内容哦!");
                                if (T.isLoadMore(tmpBean.getInfo().size(), mBean)) {
                                    getPullToRefreshList().setScrollLoadEnabled(true);
                                } else {
                                    getPullToRefreshList().setScrollLoadEnabled(false);
                                }
                            }
                        }
                        // Scroll loading is switched on here. The check after the list is rebuilt
                        // then sets it from the size of the new page.
                        getPullToRefreshList().setScrollLoadEnabled(true);
                        mBean = tmpBean;
                        firstBean = tmpBean;
                    }
                    // Rows are rebuilt from all of mBean, not only the new page. The price uses
                    // the locale's integer format; under an English locale, 12345 becomes
                    // "12,345U币".
                    groupData.clear();
                    for (PrizeBean.PrizeInfo info : mBean.getInfo()) {
                        Map<String, Object> map = New.map();
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        map.put("remain", "" + info.getRemain());
                        map.put("price", NumberFormat.getIntegerInstance().format(info.getConsume()) + "U币");
                        map.put("id", info.getId());
                        map.put("consume", "兑换");
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                }
                // The empty view shows when nothing has loaded or the held list is empty; scroll
                // loading is switched off then.
                if (mBean == null || mBean.getInfo().isEmpty()) {
                    null_layout.setVisibility(View.VISIBLE);
                    getPullToRefreshList().setScrollLoadEnabled(false);
                } else if (tmpBean != null && tmpBean.isSuccess()) {// a failed answer leaves the shown page as it was
                    null_layout.setVisibility(View.GONE);
                    if (T.isLoadMore(tmpBean.getInfo().size(), tmpBean)) {
                        getPullToRefreshList().setScrollLoadEnabled(true);
                    } else {
                        getPullToRefreshList().setScrollLoadEnabled(false);
                    }
                }
                break;
        }
    }

}
