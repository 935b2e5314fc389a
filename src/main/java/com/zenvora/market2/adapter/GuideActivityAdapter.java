package com.zenvora.market2.adapter;

import android.view.View;

import java.util.List;

/**
 * Pager of the game detail header images.
 */
public class GuideActivityAdapter extends BannerAdapter {

    /**
     * Works exactly like BannerAdapter over the given views.
     */
    public GuideActivityAdapter(List<View> views) {
        super(views);
    }
}
