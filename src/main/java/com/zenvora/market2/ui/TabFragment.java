/*
 * Base class for tabbed screens. onCreateView inflates the tab layout, empties the page list and
 * calls the subclass init, which should add pages with addTab. It then builds a pager adapter over
 * that list and binds the tab strip to the pager. Tabs must be added inside init so they already
 * exist when the adapter is created.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.SimpleFragmentPagerAdapter;
import com.zenvora.market2.util.New;
import com.zenvora.market2.view.TabView;

import java.util.List;

/**
 * 带Tab的Fragment
 */
public abstract class TabFragment extends AsyncFragment {
    /**
     * Shared with the pager adapter; this list is the adapter's list of pages.
     */
    private List<BaseFragment> fragments = New.list();
    private TabView mTab;
    private ViewPager mViewPager;
    private LinearLayout ll_header;
    private RelativeLayout ll_actionbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fm_layout_tabs, null);
        mTab = view.findViewById(R.id.tabs);
        ll_header = view.findViewById(R.id.ll_header);
        ll_actionbar = view.findViewById(R.id.v_actionbar);
        mViewPager = view.findViewById(R.id.view_pager);
        // Emptied before init so that recreating the view does not add each tab twice.
        fragments.clear();
        init(savedInstanceState);
        // 设置mViewPager预加载的页面数目
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new SimpleFragmentPagerAdapter(
                getChildFragmentManager(), fragments));
        mTab.setViewPager(mViewPager);
        return view;
    }

    public View getHeader(){
        return ll_header;
    }

    public void hideTabs() {
        mTab.setVisibility(View.GONE);
    }
    @Override
    public void hideTitle(){ll_actionbar.setVisibility(View.GONE);}

    public TabView getTab() {
        return mTab;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * 初始化Fragment
     */
    public abstract void init(Bundle savedInstanceState);

    /**
     * 添加Tab
     */
    public void addTab(CharSequence title, BaseFragment fragment) {
        // The title is stored on the fragment before it is added to the page list.
        fragment.setTitle(title);
        fragments.add(fragment);
    }

    public void removeTabs(){
        // Empties the page list shared with the adapter.
        fragments.clear();
    }
}
