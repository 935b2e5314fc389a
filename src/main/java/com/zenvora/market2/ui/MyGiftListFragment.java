/*
 * Shows one kind of gift bag in a pull-to-refresh list, configured from values read through
 * getValue: the request body map, the gift type and the label for the empty message. Pull-down
 * posts newParams to the user_gift endpoint. Pull-up posts a load-more body built from params and
 * the current mBean. onResponse replaces or extends mBean, rebuilds the row maps, and toggles the
 * empty state and scroll loading. Each row's button copies the gift number to the clipboard, and
 * tapping a row opens GiftDetailActivity with the type and id.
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
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GiftBagBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.view.pullrefresh.PullToRefreshBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGiftListFragment extends PullListFragment implements
        AdapterView.OnItemClickListener, QuickAdapter.ViewBinder {

    /**
     * Passed unchanged to GiftDetailActivity on every row tap.
     */
    private String type;
    private String null_string;
    private GiftBagBean mBean;
    private List<Map<String, Object>> groupData;
    /**
     * Built separately from the same map. Refresh always posts newParams as it is, while params
     * goes only to DataController.buildLoadMoreUrl for pull-up requests.
     */
    @SuppressWarnings("rawtypes")
    private RequestParams params;
    @SuppressWarnings("rawtypes")
    private RequestParams newParams;
    /**
     * Set together with mBean on each accepted refresh; here only its null check is used.
     */
    private GiftBagBean firstBean;
    private HashMap<String, String> map;
    private LinearLayout null_layout;
    private TextView null_text;

    private QuickAdapter adapter;
    private DialogHelper dh;

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unchecked casts: the value under params must be a HashMap<String, String>, and those
        // under gifttype and null_string must be Strings, or these lines throw ClassCastException.
        map = (HashMap<String, String>) getValue("params");
        type = (String) getValue("gifttype");
        null_string = (String) getValue("null_string");
        params = T.mapToParams(map);
        newParams = T.mapToParams(map);
        null_layout = find(R.id.null_layout);
        null_text = find(R.id.null_text);
        // Example: a null_string of 礼包 gives the message 暂时没有礼包数据！.
        null_text.setText("暂时没有" + null_string + "数据！");
        setMode(2);
        groupData = New.list();
        // Keys map to views by index: icon→iv_img, name→tv_name, number→tv_content,
        // etime→tv_remain and btn→tv_btn. The empty key pairs with tv_tvremain, which no row map
        // fills.
        adapter = new QuickAdapter(getActivity(), groupData,
                R.layout.item_list_bag_new, new String[]{"icon", "name",
                "number", "etime", "btn", ""}, new int[]{R.id.iv_img,
                R.id.tv_name, R.id.tv_content, R.id.tv_remain, R.id.tv_btn,
                R.id.tv_tvremain});
        adapter.setViewBinder(this);
        setAdapter(adapter);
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
                        addRequestPost("http://assistant.example/app/user/user_gift/",
                                DataController.buildLoadMoreUrl(params, mBean),
                                Tag.create(0, REQUEST_LOAD_MORE))
                                .request();
                    }
                });
        getPullToRefreshList().doPullRefreshing(true, 500);
    }

    private void performRequest() {
        addRequestPost("http://assistant.example/app/user/user_gift/", newParams, Tag.create(0))
                .request();
    }

    @Override
    public boolean setViewValue(View parent, View view, Object data,
                                int position) {
        boolean bound = false;

        // The btn value is the gift number. The label becomes 复制 only when that number is
        // non-empty, but a click listener is set on every bind and copies whatever number this row
        // holds.
        if (view.getId() == R.id.tv_btn) {
            TextView tv_btn = view.findViewById(R.id.tv_btn);
            tv_btn.setTextColor(getResources().getColorStateList(
                    R.color.slt_blue_white));
            final String number = data.toString();
            if (!TextUtils.isEmpty(number)) {
                tv_btn.setText("复制");
            }

            tv_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    T.copyToClipboard(number);
                }
            });
            bound = true;
        }
        return bound;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Map<String, Object> item = (Map<String, Object>) parent
                .getItemAtPosition(position);
        // The id comes from GiftBagInfo.getId, stored in the row map during onResponse.
        String mId = (String) item.get("id");
        Intent intent = new Intent(getActivity(), GiftDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", mId);
        startActivity(intent);
    }

    @Override
    public void onResponse(IAsync.ResponseData response) {
        super.onResponse(response);
        Tag tag = (Tag) response.getTag();
        switch (tag.what) {
            case 0:
                GiftBagBean tmpBean = New.parse(response.getContent(),
                        GiftBagBean.class);
                // An unsuccessful result skips the rebuild but still reaches the empty-state check
                // below.
                if (tmpBean.isSuccess()) {
                    if (tag.arg1 == REQUEST_LOAD_MORE) { // 加载更多
                        DataController.loadMore(mBean, tmpBean);
                    } else {
                        // A refresh whose first item id matches the stored first page shows a
                        // toast and breaks from the switch. Rows, empty state and scroll loading
                        // stay as they were.
                        if (!(mBean == null || firstBean == null)) {
                            if (mBean
                                    .getInfo()
                                    .get(0)
                                    .getId()
                                    .equals(tmpBean.getInfo().get(0).getId())) {
                                T.toast("暂时没有新内容哦!");
                                break;
                            }
                        }
                        mBean = tmpBean;
                        firstBean = tmpBean;
                    }
                    // Rebuilt from the whole accumulated mBean after both refresh and load-more.
                    // number is stored twice, once for the content text and once as btn for the
                    // copy button.
                    groupData.clear();
                    GiftBagBean.GiftBagInfo info;
                    Map<String, Object> map;
                    for (int i = 0; i < mBean.getInfo().size(); i++) {
                        info = mBean.getInfo().get(i);
                        map = New.map();
                        map.put("id", info.getId());
                        map.put("name", info.getName());
                        map.put("icon", info.getIcon());
                        // Example: an etime value X shows as 有效日期：X.
                        map.put("etime", "有效日期：" + info.getEtime());
                        map.put("number", info.getNumber());
                        map.put("btn", info.getNumber());
                        groupData.add(map);
                    }
                    adapter.notifyDataSetChanged();
                }

                // Here T.isLoadMore receives the accumulated mBean and its full size, not just the
                // latest page.
                if (mBean == null || mBean.getInfo().isEmpty()) {
                    null_layout.setVisibility(View.VISIBLE);
                    getPullToRefreshList().setScrollLoadEnabled(false);
                } else {
                    null_layout.setVisibility(View.GONE);
                    getPullToRefreshList().setScrollLoadEnabled(
                            T.isLoadMore(mBean.getInfo().size(), mBean));
                }

                break;
        }
    }
}
