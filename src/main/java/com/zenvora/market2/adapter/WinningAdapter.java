/*
 * Turns each prize entry into a newly built vertical LinearLayout: a bold prize title followed by
 * one TextView per winner. getView ignores convertView and builds new views on every call, so a
 * row never carries winner lines left over from another prize.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.model.WinningListBean.WinningInfo;

import java.util.List;

/**
 * Winners list: per prize a row with the prize name over its winners, one "nickname  phone" line
 * each. Rows are built in code.
 */
public class WinningAdapter extends BaseAdapter {

    private Context mContext;
    private List<WinningInfo> mData;

    public WinningAdapter(Context context, List<WinningInfo> data) {
        mContext = context;
        mData = data;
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
        WinningInfo info = mData.get(position);
        // 10 dp converted to pixels, for example 30 px at density 3.0.
        int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        TextView prize = new TextView(mContext);
        prize.setTypeface(Typeface.DEFAULT_BOLD);
        prize.setText(info.getPrize());
        row.addView(prize);
        // A null winner list gives a row that holds only the prize title.
        if (info.getUserinfo() != null) {
            for (UserBean.UserInfo user : info.getUserinfo()) {
                TextView tv = new TextView(mContext);
                // Two spaces separate nickname and phone; a null field prints as "null".
                tv.setText(user.getNickname() + "  " + user.getPhone());
                row.addView(tv);
            }
        }
        return row;
    }
}
