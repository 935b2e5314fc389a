package com.zenvora.market2.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Banner pager that moves to the next page every interval while auto scroll runs; after the last
 * page it returns to the first, animated only if border animation is on.
 */
public class AutoScrollViewPager extends ViewPager {

    private long mInterval = 1500;
    private boolean mBorderAnimation = true;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            // With no adapter or only one page nothing moves. The task still reschedules itself
            // and keeps running until stopAutoScroll().
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                int next = getCurrentItem() + 1;
                if (next < getAdapter().getCount())
                    setCurrentItem(next, true);
                else
                    setCurrentItem(0, mBorderAnimation);
            }
            // mInterval is read again on each repost, so setInterval takes effect from the next
            // step.
            postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        mBorderAnimation = borderAnimation;
    }

    public void startAutoScroll() {
        // Removing first keeps a repeated start from queuing a second task, which would double the
        // pace.
        removeCallbacks(mScrollTask);
        postDelayed(mScrollTask, mInterval);
    }

    public void stopAutoScroll() {
        removeCallbacks(mScrollTask);
    }
}
