/*
 * Feeds a ListView with a flat list of comments from a ReplyFindCommentsBean, one row per entry of
 * its info list. Rows alternate by parity between two layouts: even positions are built from reply
 * layout 02 and odd positions from layout 03. getView creates the row and its holder on first use,
 * keeps the holder in the view tag, then fills name, content, date and avatar from the entry at
 * that position.
 */
package com.zenvora.market2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.ReplyFindCommentsBean;
import com.zenvora.market2.util.ViewHelper;

public class ReplyFindCommentsAdapter extends BaseAdapter {

    public static final int TYPE_01 = 0;
    public static final int TYPE_02 = 1;

    /**
     * Replaced by refreshData; getCount and getItem read its info list directly, so both the bean
     * and its list must be non-null.
     */
    private ReplyFindCommentsBean mBean;

    public ReplyFindCommentsAdapter(ReplyFindCommentsBean bean) {
        mBean = bean;
    }

    public void refreshData(ReplyFindCommentsBean bean){
        mBean = bean;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty info list gives zero rows, so getView is then never called.
        return mBean.getInfo().size();
    }

    @Override
    public Object getItem(int position) {
        return mBean.getInfo().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: positions 0, 2 and 4 use TYPE_01, while positions 1 and 3 use TYPE_02.
        return position % 2 == 0 ? TYPE_01 : TYPE_02;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        Object holder = null;

        // Builds the row from this type's layout through App.getView; recycled views come back
        // only for the same type, so the tag cast below matches.
        if(convertView == null) {
            switch (type) {
                case TYPE_01:
                    convertView = App.getView(R.layout.item_list_reply_comments_02);
                    holder = new ViewHolder01(convertView);
                    break;
                case TYPE_02:
                    convertView = App.getView(R.layout.item_list_reply_comments_03);
                    holder = new ViewHolder02(convertView);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = convertView.getTag();
        }

        switch (type) {
            case TYPE_01:
                // Both branches bind identical fields from the same entry; only the holder class
                // and the layout differ.
                ReplyFindCommentsBean.ReplyFindCommentsInfo info01 = (ReplyFindCommentsBean.ReplyFindCommentsInfo) getItem(position);
                ViewHolder01 holder01 = (ViewHolder01) holder;
                holder01.tv_name.setText(info01.getUsername());
                holder01.tv_content.setText(info01.getContent());
                holder01.tv_date.setText(info01.getPubdate());
                // Passes the default avatar drawable to the shared loader along with the entry's
                // image source.
                ViewHelper.display(holder01.iv_icon, info01.getHpic(), R.drawable.pic_default_avatar);
                break;
            case TYPE_02:
                ReplyFindCommentsBean.ReplyFindCommentsInfo info02 = (ReplyFindCommentsBean.ReplyFindCommentsInfo) getItem(position);
                ViewHolder02 holder02 = (ViewHolder02) holder;
                holder02.tv_name.setText(info02.getUsername());
                holder02.tv_content.setText(info02.getContent());
                holder02.tv_date.setText(info02.getPubdate());
                ViewHelper.display(holder02.iv_icon, info02.getHpic(), R.drawable.pic_default_avatar);
                break;
        }

        return convertView;
    }

    /**
     * Holder for even rows; its views are looked up once and reused while the row is recycled.
     */
    private static class ViewHolder01{
        private TextView tv_name;
        private TextView tv_date;
        private TextView tv_content;
        private RoundedImageView iv_icon;

        ViewHolder01(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_date = view.findViewById(R.id.tv_date);
            tv_content = view.findViewById(R.id.tv_content);
            iv_icon = view.findViewById(R.id.iv_icon);
        }
    }

    private static class ViewHolder02{
        private TextView tv_name;
        private TextView tv_date;
        private TextView tv_content;
        private RoundedImageView iv_icon;

        ViewHolder02(View view) {
            initViews(view);
        }

        private void initViews(View view) {
            tv_name = view.findViewById(R.id.tv_name);
            tv_date = view.findViewById(R.id.tv_date);
            tv_content = view.findViewById(R.id.tv_content);
            iv_icon = view.findViewById(R.id.iv_icon);
        }
    }

}
