/*
 * Binds a value to a view according to the view's kind. A click listener goes to any view; other
 * values become an image URL for an ImageView or text for a TextView. Both image paths load
 * through the App's shared bitmap loader.
 */
package com.zenvora.market2.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.zenvora.market2.App;

/**
 * 给View设置值：文字、图片地址或点击事件
 */
public class ViewHelper {

    /**
     * TextView显示文字，ImageView加载图片地址，点击事件设置给任意View
     */
    public static void setViewValue(View view, Object value) {
        // The listener check comes first, so a listener passed with a TextView sets its click
        // handler rather than its text. A view of any other kind given a non-listener value is
        // left unchanged.
        if (value instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) value);
        } else if (view instanceof ImageView) {
            display(view, String.valueOf(value));
        } else if (view instanceof TextView) {
            if (value instanceof CharSequence) {
                ((TextView) view).setText((CharSequence) value);
            } else {
                ((TextView) view).setText(String.valueOf(value));
            }
        }
    }

    /**
     * 加载网络图片，加载中和失败时显示默认图
     */
    public static void display(View view, String url) {
        App.getInstance().getBitmapUtils().display(view, url);
    }

    /**
     * 加载网络图片，加载中和失败时显示defaultResId
     */
    public static void display(View view, String url, int defaultResId) {
        BitmapDisplayConfig config = new BitmapDisplayConfig();
        config.setLoadingDrawable(view.getResources().getDrawable(defaultResId));
        // The same drawable is shown while loading and after a failure.
        config.setLoadFailedDrawable(view.getResources().getDrawable(defaultResId));
        App.getInstance().getBitmapUtils().display(view, url, config);
    }
}
