package com.zenvora.market2.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager nested in a scrolling parent: once touched, it keeps the gesture from the parent so
 * horizontal swipes page instead of scrolling the parent.
 */
public class ChildViewPager extends ViewPager {

    /** The pager of the screen in front; screens set it when they build their pager. */
    public static ViewPager mPager;

    public ChildViewPager(Context context) {
        super(context);
    }

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This is repeated on every event because the parent resets the request when a new gesture
        // begins. getParent() must not be null.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
