/*
 * Shows one or more images full-screen wide, closing the screen when an image is tapped. With two
 * or more image addresses from the intent, one MyImageView is built per image and paged through a
 * ViewPager, with a "current/total" counter. With a single image, the layout's own iv_img view is
 * used and the pager and counter are hidden. The inner adapter never creates views: it adds and
 * removes the same instances held in views, indexed by page position.
 */
package com.zenvora.market2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.MyImageView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {

	private ViewPager pager;
	private TextView pager_text;
	/**
	 * Filled once in onCreate in image order, so page index i always maps to views.get(i); the
	 * adapter depends on this order.
	 */
	private ArrayList<View> views = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_image_view);
		// Set after setContentView so the window spans the full width but only takes the height
		// its content needs.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		pager = findViewById(R.id.pager);
		pager_text = findViewById(R.id.pager_text);
		String[] images = this.getIntent().getExtras().getStringArray("images"); 
		int position = this.getIntent().getExtras().getInt("position"); 
		// Paging is used only for two or more images; one image, or a null array, goes to the
		// single-view branch.
		if (images != null && images.length > 1) {
			pager_text.setVisibility(View.VISIBLE);
			pager.setVisibility(View.VISIBLE);
			for (int i = 0; i < images.length; i++) {
				MyImageView v = new MyImageView(this);
				// MATRIX draws the bitmap through the view's image matrix instead of fitting it to
				// the view bounds.
				v.setScaleType(ImageView.ScaleType.MATRIX);
				ViewHelper.display(v, images[i],R.drawable.img_default_07);
				views.add(v);
				v.setOnImageTouchedListener( new MyImageView.onImageTouchedListener() {
					@Override
					public void onImageTouched() {
						onBackPressed();	
					}
				});
			}
			// A limit equal to the page count keeps every page attached, so destroyItem is not
			// reached through normal swiping and images stay loaded.
			pager.setOffscreenPageLimit(images.length);
			pager.setAdapter(new ImageAdapter());
			// The listener is registered after the initial page is set, so onPageSelected does not
			// report it; the counter is therefore set by hand at the end of this branch.
			pager.setCurrentItem(position);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// Positions are zero-based, so the third of five pages shows "3/5".
					pager_text.setText((position + 1) + "/" + views.size());
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			pager_text.setText((position + 1) + "/" + views.size());
		} else {
			MyImageView iv = findViewById(R.id.iv_img);
			pager_text.setVisibility(View.GONE);
			pager.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
			ViewHelper.display(iv, images[0],R.drawable.img_default_07);
			iv.setOnImageTouchedListener( new MyImageView.onImageTouchedListener() {
				@Override
				public void onImageTouched() {
					onBackPressed();	
				}
			});
		}
	}

	private class ImageAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the cached instance without discarding it, so instantiateItem can add the
			// same view back later.
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

	}

}
