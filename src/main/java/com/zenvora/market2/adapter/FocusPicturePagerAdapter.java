/*
 * Feeds a ViewPager with banner images for looping scrolling by padding the real pages with two
 * copies. mViews holds a copy of the last banner, then one view per banner, then a copy of the
 * first banner. The same prebuilt views are added and removed as pages come and go. toRealPosition
 * maps a padded page index back to a banner index. Tapping a real banner opens the activity that
 * its link resolves to.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.zenvora.market2.R;
import com.zenvora.market2.model.BannerBean;
import com.zenvora.market2.model.BannerBean.FocusPictureInfo;
import com.zenvora.market2.util.DataController;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.ViewHelper;

import java.util.List;

public class FocusPicturePagerAdapter extends PagerAdapter implements ILoopAdapter {

    private Context mContext;
    private BannerBean mBean;
    /**
     * Filled once in the constructor and never changed, so getCount and every index read here are
     * fixed for this adapter's life.
     */
    private List<View> mViews = New.list();

    public FocusPicturePagerAdapter(Context context, BannerBean bean) {
        this.mContext = context;
        this.mBean = bean;
        // 装载上一次的View
        ImageView lastImageView = new ImageView(context);
        lastImageView.setScaleType(ScaleType.FIT_XY);
        ViewHelper.display(lastImageView, mBean.getInfo().get(mBean.getInfo().size() - 1).getBimg(), R.drawable.img_default_02);
        mViews.add(lastImageView);
        // 装载真实的View
        for(final FocusPictureInfo info : bean.getInfo()) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ScaleType.FIT_XY);
            ViewHelper.display(imageView, info.getBimg(), R.drawable.img_default_02);
            mViews.add(imageView);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens nothing when the link resolves to no class; otherwise it passes the
                    // banner's id, link and name as extras.
                    Class<?> cls = DataController.getClassByLinkTo(info.getLinkto());
                    if (cls != null) {
                        Intent intent = new Intent(mContext, cls);
                        intent.putExtra("id", info.getLid());
                        intent.putExtra("url", info.getLinkto());
                        intent.putExtra("name", info.getBname());
                        mContext.startActivity(intent);
                    }

                }
            });

        }
        // 装载下一次的View
        ImageView nextImageView = new ImageView(context);
        nextImageView.setScaleType(ScaleType.FIT_XY);
        ViewHelper.display(nextImageView, mBean.getInfo().get(0).getBimg(), R.drawable.img_default_02);
        mViews.add(nextImageView);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the cached view; instantiateItem adds the same object back when the page
        // returns.
        container.removeView(mViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        // Returns the view itself, so the identity check in isViewFromObject matches it.
        return mViews.get(position);
    }

    @Override
    public int getRealCount() {
        return mViews.size() - 2;
    }

    @Override
    public int getRealPosition(int position) {
        return toRealPosition(position);
    }

    public int toRealPosition(int position) {
        // Example with 3 banners (5 pages): page 0 gives (0-1)%3 = -1, plus 3 = 2, the last
        // banner; page 4 gives 3%3 = 0, the first banner; page 2 gives 1.
        int realCount = getCount() - 2;
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0)
            realPosition += realCount;
        return realPosition;
    }

}
