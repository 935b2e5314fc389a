/*
 * Builds a banner from a plain ViewPager with a translucent bottom bar that holds the current
 * image's name and a CirclePageIndicator. setImageResources fills the pager with clickable image
 * pages, binds the indicator and starts cycling. Page changes reach this view through the
 * indicator, which updates mImageIndex and the name shown. The cycle is a self-reposting task on
 * this view's message queue that advances every three seconds until stopImageCycle removes it.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvora.market2.adapter.BannerAdapter;
import com.zenvora.market2.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner carousel: a pager of images with the current image's name and page dots along the
 * bottom. While cycling it moves on every few seconds and wraps to the first image.
 */
public class ImageCycleView extends FrameLayout {

    /** Told when an image is tapped. */
    public interface ImageCycleViewListener {
        void onImageClick(int position, View imageView);
    }

    /**
     * Milliseconds between automatic page changes.
     */
    private static final long CYCLE_DELAY = 3000;

    /** Index of the image shown. */
    public int mImageIndex;

    private ViewPager mPager;
    private TextView mName;
    private CirclePageIndicator mIndicator;
    private List<String> mNames;

    private final Runnable mCycleTask = new Runnable() {
        @Override
        public void run() {
            if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
                // Wraps by modulo: with 4 pages, page 3 moves to (3 + 1) % 4 = 0.
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mPager.getAdapter().getCount());
            }
            // Reposts whether or not it paged, so the chain keeps running until the task is
            // removed.
            postDelayed(this, CYCLE_DELAY);
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x66000000);
        bar.setPadding(pad, pad, pad, pad);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        mName = new TextView(context);
        mName.setTextColor(Color.WHITE);
        mName.setSingleLine(true);
        // The name and the dots each get weight 1, so they split the bar's width equally.
        bar.addView(mName, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mIndicator = new CirclePageIndicator(context);
        bar.addView(mIndicator, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The listener goes on the indicator, not the pager, because the indicator takes the
        // pager's listener slot in setViewPager and forwards each callback here.
        mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mImageIndex = position;
                // names needs an entry for every page index, or this lookup fails.
                mName.setText(mNames.get(position));
            }
        });
    }

    /** Shows one page per URL, named by the same index of names. */
    public void setImageResources(List<String> imageUrls, List<String> names, final ImageCycleViewListener listener) {
        mNames = names;
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < imageUrls.size(); i++) {
            // Each page captures its own index, so a tap reports the position that page was built
            // with.
            final int position = i;
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewHelper.display(iv, imageUrls.get(i));
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(position, v);
                }
            });
            views.add(iv);
        }
        mPager.setAdapter(new BannerAdapter(views));
        mIndicator.setViewPager(mPager);
        // Replacing the adapter resets the index and the shown name to the first page; an empty
        // names list shows no name.
        mImageIndex = 0;
        mName.setText(names.isEmpty() ? "" : names.get(0));
        startImageCycle();
    }

    public void startImageCycle() {
        // Removing first keeps at most one pending cycle task, however often this is called.
        removeCallbacks(mCycleTask);
        postDelayed(mCycleTask, CYCLE_DELAY);
    }

    /** Stops the cycling. */
    public void stopImageCycle() {
        removeCallbacks(mCycleTask);
    }
}
