package com.zenvora.market2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenvora.market2.ui.BaseFragment;

import java.util.List;

/**
 * Pages through a fixed list of fragments; each page is titled with its fragment's title, which
 * TabView reads for the tabs.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * FragmentPagerAdapter keeps fragments it created in the FragmentManager and only calls
     * getItem for pages it lacks, so a restored page may not be this list's instance.
     */
    private List<? extends BaseFragment> mFragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, List<? extends BaseFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab text comes from the fragment on each call.
        return mFragments.get(position).getTitle();
    }
}
