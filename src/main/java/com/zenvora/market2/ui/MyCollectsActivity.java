/*
 * Shows the user's saved favourites as two tabs, each a CollectsFragment list that receives a type
 * string, "1" or "2", through its arguments. Each fragment requests its first page when its view
 * is created and fetches further pages on pull-up, merging them into the same TagBean. A
 * successful reply also removes the stored collects_sum counter, and the progress bar shown in
 * init is hidden by whichever fragment replies.
 */
package com.zenvora.market2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenvora.market2.R;
import com.zenvora.market2.adapter.CollectsAdapter;
import com.zenvora.market2.model.TagBean;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;
import com.zenvora.market2.util.Tag;

public class MyCollectsActivity extends TabsActivity implements ViewPager.OnPageChangeListener {

    @Override
    public void init(Bundle savedInstanceState) {
        setTitle("我的收藏");
        setLeft(R.drawable.slt_ic_back);
        addTab("游戏收藏", buildFragment("1"));
        addTab("合集收藏", buildFragment("2"));
        showPbar();
    }

    /**
     * The type travels in the argument Bundle so setArguments captures it before the fragment
     * builds its request URL.
     */
    private CollectsFragment buildFragment(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        CollectsFragment fragment = new CollectsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps the current TagBean and adapter: a first-page reply replaces both, while a load-more
     * reply appends into the existing bean.
     */
    public static class CollectsFragment extends ListFragment implements AdapterView.OnItemClickListener {

        private MyCollectsActivity mActivity;
        private BaseAdapter mAdapter;
        private TagBean tagBean;

        private String type;

        private LinearLayout null_layout;
        private TextView null_text;

        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            this.type = args.getString("type");
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the host to be MyCollectsActivity; it is used to hide that
            // activity's progress bar.
            mActivity = (MyCollectsActivity) activity;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Only pulling from the bottom end is enabled, and it triggers loading the next page.
            setMode(PullToRefreshBase.Mode.PULL_FROM_END);

            null_layout = find(R.id.null_layout);
            null_text = find(R.id.null_text);
            null_text.setText("暂时没有您的收藏数据！");

            setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshBase refreshView) {
                    // Loading more needs the first page's bean to build the next-page URL; before
                    // one exists the spinner is simply stopped.
                    if (tagBean != null) {
                        // arg1 set to REQUEST_LOAD_MORE tells onResponse to append rather than
                        // replace.
                        addRequest(DataController.buildLoadMoreUrl("http://mobileapi.gamesite.example/index.php?tp=andv4/collect&op=mycollect"+"&type="+type, tagBean, true), Tag.create(0, REQUEST_LOAD_MORE))
                                .request();
                    } else {
                        onRefreshComplete();
                    }
                }
            });
            // First-page request, tagged 0 with no arg1, sent as soon as the view is ready.
            addRequest(DataController.buildUrl("http://mobileapi.gamesite.example/index.php?tp=andv4/collect&op=mycollect"+"&type="+type, true), Tag.create(0));
            request();
        }

        @Override
        public void onResponse(IAsync.ResponseData data) {
            super.onResponse(data);
            Tag tag = (Tag) data.getTag();
            switch (tag.what) {
                case 0:
                    TagBean tmpBean = New.parse(data.getContent(), TagBean.class);
                    mActivity.hidePbar();
                    if (tmpBean.isSuccess()) {
                        // Clears the counter that MyAssistantActivity.setDot reads, hiding its
                        // favourites dot.
                        SharedPreferencesHelper.remove("collects_sum");
                        // REQUEST_LOAD_MORE marks a load-more request
                        if (tag.arg1 == REQUEST_LOAD_MORE) {
                            DataController.loadMore(tagBean, tmpBean);
                        } else {
                            tagBean = tmpBean;
                            mAdapter = new CollectsAdapter(getActivity(), tagBean ,false);
                            setAdapter(mAdapter);
                            setOnItemClickListener(this);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    // The empty view depends only on whether any bean has arrived, so a failed
                    // first load shows it, while a failed load-more keeps the list.
                    if (tagBean == null) {
                        null_layout.setVisibility(View.VISIBLE);
                    } else {
                        null_layout.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TagBean.TagInfo info = (TagBean.TagInfo) parent.getItemAtPosition(position);
            Intent intent = new Intent();
            intent.putExtra("id", info.getId());
            // Games open their detail screen by id; other entries open the collection detail with
            // issub set to "1" and the whole info passed along.
            if (info.isGameType()) {
                intent.setClass(getActivity(), GameDetailActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(getActivity(), CollectsDetailActivity.class);
                info.setIssub("1");
                intent.putExtra("TagInfo", info);
                startActivity(intent);
            }
        }
    }
}
