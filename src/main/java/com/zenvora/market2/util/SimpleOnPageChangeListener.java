/*
 * Implements every ViewPager page-change callback as a no-op, so a subclass overrides only the
 * callbacks it needs and the rest do nothing.
 */
package com.zenvora.market2.util;

import android.support.v4.view.ViewPager;

/**
 * 空实现的ViewPager.OnPageChangeListener，子类只需覆写关心的方法
 */
public class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
