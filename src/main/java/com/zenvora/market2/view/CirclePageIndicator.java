/*
 * Draws one dot per page of a bound ViewPager and keeps the current page's dot highlighted.
 * setViewPager makes the indicator the pager's page-change listener, so every callback passes
 * through here. A selection updates the current page and redraws, and each callback is then
 * forwarded to the listener given by setOnPageChangeListener. onMeasure sizes the height to one
 * dot plus padding, and onDraw centres the row horizontally.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page of the bound pager, centred; the current page's dot is filled white,
 * the others grey.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels: 3 dp scaled by screen density, for example 6 px at density 2.
     */
    private final float mRadius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // This replaces any listener the pager had, so a caller that needs page events must
        // register through setOnPageChangeListener on this indicator instead.
        mViewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must be called first, because this calls the pager directly.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null)
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The current page is recorded before forwarding, so the forwarded listener runs after the
        // dots have been marked for the new page.
        mCurrentPage = position;
        invalidate();
        if (mListener != null)
            mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null)
            mListener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 6 px radius with no padding asks for 12 + 2 = 14 px of height, while the
        // width follows the parent's spec.
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 2;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is bound.
        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;
        int count = mViewPager.getAdapter().getCount();
        float step = mRadius * 4;
        // Dot centres are four radii apart and the row is centred. For example, 5 dots of radius 6
        // in a 200 px view give a step of 24 and a span of 96, so the first centre is at 52 and
        // the last at 148.
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}
