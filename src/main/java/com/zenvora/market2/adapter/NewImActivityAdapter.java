package com.zenvora.market2.adapter;

import android.support.v4.app.FragmentManager;

import com.zenvora.market2.ui.BaseFragment;

import java.util.List;

/**
 * Fragment pager of the screens whose pages are switched by a radio group.
 */
public class NewImActivityAdapter extends SimpleFragmentPagerAdapter {

    /**
     * Works exactly like SimpleFragmentPagerAdapter: one page per fragment, titled by it.
     */
    public NewImActivityAdapter(FragmentManager fm, List<? extends BaseFragment> fragments) {
        super(fm, fragments);
    }
}
