/*
 * Feeds a spinner popup from a list that can be replaced, and shows each item as a padded
 * dark-gray TextView holding String.valueOf(item). refreshData swaps the list and the selected
 * index together, then notifies observers so the popup redraws. getCount, getItem and getView all
 * read that same mObjects.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a spinner popup: one text row per item.
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

    /** Told the position picked in the popup. */
    public interface IOnItemSelectListener {
        void onItemClick(int pos);
    }

    protected Context mContext;
    protected List<T> mObjects = new ArrayList<T>();
    /**
     * Stored by refreshData for subclasses to read, and 0 until refreshData is first called.
     */
    protected int mSelectItem;

    public AbstractSpinerAdapter(Context context) {
        mContext = context;
    }

    public void refreshData(List<T> objects, int selIndex) {
        // The caller's list is kept as is, so the caller's later changes to it appear after the
        // next notify.
        mObjects = objects;
        mSelectItem = selIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            // 10 dp converted to pixels: at density 2.0 this gives 20 px, and at 1.5 it gives 15
            // px, because the cast truncates.
            int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextColor(Color.DKGRAY);
        }
        // A recycled view keeps the padding and color set when it was created, so only the text is
        // reset; a null item shows as "null".
        tv.setText(String.valueOf(mObjects.get(position)));
        return tv;
    }
}
