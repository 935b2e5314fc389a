/*
 * Base for tabbed screens. The final onCreate inflates the tab and pager layout, clears the
 * fragment list and calls the subclass init, which adds pages with addTab and can already call
 * hideTabs. Only after init does it give the list to the pager adapter and attach the tab view.
 * User changes are passed on to every added fragment.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.SimpleFragmentPagerAdapter;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.New;
import com.zenvora.market2.view.TabView;

import java.util.List;

public abstract class TabsActivity extends AsyncActivity {
	private TabView mTab;
	private ViewPager mViewPager;
	/**
	 * The same list is handed to the pager adapter, so it decides which pages the pager shows.
	 */
	private List<BaseFragment> fragments = New.list();

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tabs);
		mTab = find(R.id.tabs);
		mViewPager = find(R.id.view_pager);
		// Empties the list so the pager gets only the fragments added by this init call.
		fragments.clear();
		init(savedInstanceState);
		// Keeps up to 3 pages on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		mTab.setViewPager(mViewPager);
	}

	public abstract void init(Bundle savedInstanceState);

	public void onUserChanged(User user) {
		super.onUserChanged(user);
		for (BaseFragment fragment : fragments) {
			fragment.onUserChanged(user);
		}
	}

	public void hideTabs() {
		mTab.setVisibility(View.GONE);
	}

	public TabView getTab() {
		return mTab;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void addTab(CharSequence title, BaseFragment fragment) {
		// The title is stored on the fragment; the tab view reads it after setViewPager.
		fragment.setTitle(title);
		fragments.add(fragment);
	}

	public void removeTabs(){
		fragments.clear();
	}
}
