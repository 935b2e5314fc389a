/*
 * Lists messages in rows built from one layout, where each message's type picks which section of
 * the row is visible. Type "1" messages show the text section; others show the content section.
 * Unread messages show a red dot. Binding changes only these visibilities.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.model.MessageBean;
import com.zenvora.market2.model.MessageBean.MessageInfo;

public class MessageAdapter extends BaseAdapter {

    /**
     * Returned by getItemViewType; values must stay 0 and 1 to fit the 2 view types reported
     * below.
     */
    public static final int TYPE_1 = 0, TYPE_2 = 1;

    private Context mContext;
    private MessageBean mData;

    public MessageAdapter(Context context, MessageBean bean) {
        this.mContext = context;
        this.mData = bean;
    }

    @Override
    public int getCount() {
        return mData.getInfo().size();
    }

    @Override
    public Object getItem(int position) {
        return mData.getInfo().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Both types inflate the same layout, so a recycled view of either type holds a usable
        // ViewHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return "1".equals(mData.getInfo().get(position).getType()) ? TYPE_1 : TYPE_2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        MessageInfo info = mData.getInfo().get(position);
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_message, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set both sections, since a recycled row keeps the previous row's
        // visibility.
        if(type == TYPE_1) {
            holder.tv_text.setVisibility(View.VISIBLE);
            holder.rl_content.setVisibility(View.GONE);
        } else {
            holder.rl_content.setVisibility(View.VISIBLE);
            holder.tv_text.setVisibility(View.GONE);
        }
        // The dot is hidden for read messages and shown otherwise, set every time for the same
        // recycling reason.
        if(info.isRead()) {
            holder.tv_red_oval.setVisibility(View.GONE);
        } else {
            holder.tv_red_oval.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private static class ViewHolder {

        /**
         * All row views are looked up once when the row is created.
         */
        private TextView tv_red_oval;
        private ImageView iv_icon;
        private RelativeLayout rl_top;
        private TextView tv_divider;
        private TextView tv_text;
        private ImageView iv_img;
        private RelativeLayout rl_content;

        ViewHolder(View view) {
            initViews(view);
        }

        private void initViews(View root) {
            tv_red_oval = root.findViewById(R.id.tv_red_oval);
            iv_icon = root.findViewById(R.id.iv_icon);
            rl_top = root.findViewById(R.id.rl_top);
            tv_divider = root.findViewById(R.id.tv_divider);
            tv_text = root.findViewById(R.id.tv_text);
            iv_img = root.findViewById(R.id.iv_img);
            rl_content = root.findViewById(R.id.rl_content);
        }
    }
}
