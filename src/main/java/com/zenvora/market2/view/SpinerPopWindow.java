/*
 * Shows a list of strings in a focusable, white-backed popup sized to its content. The caller
 * fills it through refreshData, which passes the list and the selected index on to the
 * NormalSpinerAdapter. A tapped row first dismisses the popup and then reports its position to the
 * IOnItemSelectListener, if one is set.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenvora.market2.adapter.AbstractSpinerAdapter;
import com.zenvora.market2.adapter.NormalSpinerAdapter;

import java.util.List;

/**
 * Drop-down list of strings shown under a field; picking a row closes it and tells the listener
 * the position.
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    private NormalSpinerAdapter mAdapter;
    private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;

    public SpinerPopWindow(Context context) {
        super(context);
        ListView listView = new ListView(context);
        mAdapter = new NormalSpinerAdapter(context);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key and touch input while shown, so the underlying screen
        // does not react until it closes.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public void refreshData(List<String> list, int selIndex) {
        mAdapter.refreshData(list, selIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing before the callback means the listener already sees the popup closed; the
        // position is the row index in the list last given to refreshData.
        dismiss();
        if (mItemSelectListener != null) {
            mItemSelectListener.onItemClick(position);
        }
    }
}
