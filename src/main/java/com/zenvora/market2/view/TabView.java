/*
 * Horizontal radio group that mirrors a ViewPager as a row of text tabs with a sliding orange
 * indicator. setViewPager must be called first: it installs an inner page listener and calls
 * notifyDataSetChanged, which builds one radio button per adapter page and stores their ids in
 * mIds by position. Checking a tab moves the pager to that tab's index, and selecting a page
 * checks the matching tab. Scroll callbacks store the position and offset that onDraw uses to
 * place the indicator. Every pager event is also forwarded to the listener set through
 * setOnPageChangeListener.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvora.market2.R;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.util.List;

public class TabView extends RadioGroup {
    /**
     * Page index and fraction toward the next page from the latest scroll callback; onDraw
     * interpolates between them.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private Paint rectPaint;
    private int tabCount;
    private ViewPager.OnPageChangeListener listener;

    /**
     * Pixel heights of the indicator and the full-width underline; they stay 0 in the layout
     * editor, where T.dip2px is not called.
     */
    private int indicatorHeight = 0;
    private int underlineHeight = 0;

    /**
     * Tab view ids indexed by page position, so indexOf maps an id back to its page.
     */
    private List<Integer> mIds = New.list();


    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attr) {
        super(context, attr);
        // A ViewGroup skips onDraw by default; this lets the indicator be drawn.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);
        // Adds 10 px top and bottom padding only where the layout sets none.
        if (getPaddingTop() == 0) {
            setPadding(getPaddingLeft(), 10, getPaddingRight(), getPaddingBottom());
        }
        if (getPaddingBottom() == 0) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 10);
        }

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        setOnCheckedChangeListener(onCheckedChangeListener);

        if (!isInEditMode()) {
            indicatorHeight = T.dip2px(4);
            underlineHeight = T.dip2px(1);
        }
    }

    private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // mViewPager must already be set, because check() in notifyDataSetChanged also
            // triggers this callback.
            mViewPager.setCurrentItem(mIds.indexOf(checkedId));
        }
    };

    private ViewPager mViewPager;

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null || viewPager.getAdapter() == null)
            throw new RuntimeException("viewpager或者adapter不能为null");
        this.mViewPager = viewPager;
        // This replaces any listener already on the pager, so other code must use
        // setOnPageChangeListener to keep getting events.
        this.mViewPager.setOnPageChangeListener(innerListener);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }


    private ViewPager.OnPageChangeListener innerListener = new ViewPager.OnPageChangeListener() {


        private boolean mBroadcasting = false;


        @Override
        public void onPageSelected(int position) {
            // The flag blocks a nested onPageSelected while the tab is being checked and the
            // outside listener is being notified.
            if (!mBroadcasting) {
                mBroadcasting = true;
                check(mIds.get(position));
                if (null != listener)
                    listener.onPageSelected(position);
                mBroadcasting = false;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            currentPositionOffset = positionOffset;
            currentPosition = position;
            invalidate();
            if (null != listener)
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            if (null != listener)
                listener.onPageScrollStateChanged(state);
        }

    };

    private View buildTab(CharSequence title) {
        RadioButton radioButton = new RadioButton(getContext());
        // An empty StateListDrawable hides the radio circle, so only the text shows.
        radioButton.setButtonDrawable(new StateListDrawable());
        radioButton.setPadding(0, 0, 0, 0);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setText(title);
        radioButton.setTextSize(16);
        radioButton.setTextColor(getResources().getColorStateList(R.color.slt_color_menu_text));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 splits the width equally among the tabs.
        params.weight = 1;
        radioButton.setLayoutParams(params);

        return radioButton;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() || tabCount == 0) {
            return;
        }
        rectPaint.setColor(getResources().getColor(R.color.orange));
        View currentTab = getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // Example: scrolling from tab 1 with offset 0.25, current left 100 and next left 200 gives
        // lineLeft = 0.25*200 + 0.75*100 = 125. The last tab has no next tab, so it is not
        // interpolated.
        if (currentPositionOffset > 0.f && currentPosition < tabCount - 1) {
            View nextTab = getChildAt(currentPosition + 1);
            float nextTabLeft = nextTab.getLeft();
            float nextTabRight = nextTab.getRight();
            lineLeft = (currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight);

        }
        canvas.drawRect(lineLeft, getHeight() - indicatorHeight, lineRight, getHeight(), rectPaint);

        rectPaint.setColor(getResources().getColor(R.color.stroke));
        // The underline is drawn after the indicator, so it covers the indicator's bottom pixels.
        canvas.drawRect(0, getHeight() - underlineHeight, getWidth(), getHeight(), rectPaint);

    }


    public void notifyDataSetChanged() {
        removeAllViews();
        mIds.clear();
        tabCount = mViewPager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            View view = buildTab(mViewPager.getAdapter().getPageTitle(i));
            // The button's hash code serves as its view id, and mIds records it at the page's
            // index.
            view.setId(view.hashCode());
            mIds.add(i, view.getId());
            addView(view, i);
        }
        // Matches the pager's page so that onDraw starts under the right tab.
        currentPosition = mViewPager.getCurrentItem();
        // With zero pages mIds is empty and no tab is checked.
        if (tabCount > 0) check(mIds.get(currentPosition));
    }

}
