package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenvora.market2.util.ViewHelper;

import java.util.List;
import java.util.Map;

/**
 * List adapter in the manner of SimpleAdapter: each row is inflated from one layout, and the value
 * under from[i] of the row's map is bound to the view with id to[i]. A ViewBinder may take over
 * the binding of any view; views it leaves (returns false) get the default binding.
 */
public class QuickAdapter extends BaseAdapter {

    /**
     * Binds one view of a row. parent is the row, view the view with the id from "to", data the
     * value under the matching key (null for "" or missing keys).
     *
     * @return true if the view was bound here, false for the default binding
     */
    public interface ViewBinder {
        boolean setViewValue(View parent, View view, Object data, int position);
    }

    private LayoutInflater mInflater;
    /**
     * Kept by reference; call notifyDataSetChanged after changing it.
     */
    private List<? extends Map<String, ?>> mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private ViewBinder mViewBinder;

    public QuickAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against parent for its layout params but not attached. A reused row is
            // rebound, yet null values are skipped, so such a view keeps the earlier row's value
            // unless a ViewBinder sets it.
            convertView = mInflater.inflate(mResource, parent, false);
        }
        Map<String, ?> map = mData.get(position);
        // "from" may be longer than "to" (and the other way round); only pairs are bound.
        for (int i = 0; i < mFrom.length && i < mTo.length; i++) {
            // Ids not found in the row are skipped.
            View view = convertView.findViewById(mTo[i]);
            if (view == null)
                continue;
            Object data = map.get(mFrom[i]);
            if (mViewBinder == null || !mViewBinder.setViewValue(convertView, view, data, position)) {
                bindValue(view, data);
            }
        }
        return convertView;
    }

    /**
     * Default binding: text for a TextView, a URL (or a drawable id) for an ImageView, a rating
     * for a RatingBar and a progress for a ProgressBar; null values are skipped.
     */
    static void bindValue(View view, Object data) {
        // Null leaves the view as it was.
        if (data == null)
            return;
        String value = String.valueOf(data);
        // TextView subclasses such as Button get text too. RatingBar extends ProgressBar, so it
        // must be tested before ProgressBar. Rating and progress values must be numeric strings,
        // e.g. "3.5" gives progress 3.
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ImageView) {
            // An Integer is taken as a drawable id; any other value is shown by ViewHelper as
            // text, e.g. a URL.
            if (data instanceof Integer)
                ((ImageView) view).setImageResource((Integer) data);
            else
                ViewHelper.display((ImageView) view, value);
        } else if (view instanceof RatingBar) {
            ((RatingBar) view).setRating(Float.parseFloat(value));
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgress(Float.valueOf(value).intValue());
        }
    }
}
