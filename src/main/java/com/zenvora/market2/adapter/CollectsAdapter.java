/*
 * Binds a list of tagged collection entries, using two row layouts chosen by each entry's type.
 * Type "1" rows use a game layout that adds a rounded icon; all other rows use a collections
 * layout. Each row shows a banner, a name and a collector count. When collect buttons are enabled,
 * each row also shows a collect button that routes clicks to onPerformCollect with the row
 * position.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.R;
import com.zenvora.market2.model.TagBean;
import com.zenvora.market2.model.TagBean.TagInfo;
import com.zenvora.market2.util.OnClickListenerWithTag;
import com.zenvora.market2.util.Tag;
import com.zenvora.market2.util.ViewHelper;

public class CollectsAdapter extends BaseAdapter {

    /**
     * Returned by getItemViewType; the values must stay within 0 and 1 because getViewTypeCount
     * reports 2.
     */
    public static final int TYPE_01 = 0, TYPE_02 = 1;

    private Context mContext;
    private TagBean mData;
    /**
     * Fixed by the constructor; decides for every row whether the collect button is shown at all.
     */
    private boolean isShowCollect = false;

    public CollectsAdapter(Context context, TagBean data, boolean showCollect) {
        this.mContext = context;
        this.mData = data;
        this.isShowCollect = showCollect;
    }

    @Override
    public int getCount() {
        // Reports no rows when the data is missing or not marked successful, so the other methods
        // never read an empty bean.
        return mData != null && mData.isSuccess() ? mData.getInfo().size() : 0;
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
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // "1".equals is false for a null type, so such entries fall to TYPE_02.
        return "1".equals(mData.getInfo().get(position).getType()) ? TYPE_01 : TYPE_02;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        TagInfo info = mData.getInfo().get(position);
        ViewHolder holder = null;
        // The list only recycles a view into a row of the same type, so the cast to ViewHolder01
        // below holds for any recycled TYPE_01 view.
        if(convertView == null) {
            if(type == TYPE_01) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_game_collects, null);
                holder = new ViewHolder01(convertView);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_collections_collects, null);
                holder = new ViewHolder(convertView);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(type == TYPE_01) {
            ViewHelper.display(((ViewHolder01)holder).iv_icon, info.getIcon(), R.drawable.img_default_06);
        }

        ViewHelper.display(holder.iv_img, info.getBanner(), R.drawable.img_default_03);
        ViewHelper.setViewValue(holder.tv_name, info.getName());
        ViewHelper.setViewValue(holder.tv_text, info.getCount() +"人收藏");

        // 显示收藏
        if(isShowCollect) {
            holder.tv_collect.setVisibility(View.VISIBLE);
            if(info.isCollected()) {
                holder.tv_collect.setText("已收藏");
                holder.tv_collect.setOnClickListener(null);
                holder.tv_collect.setEnabled(false);
            } else {
                holder.tv_collect.setEnabled(true);
                holder.tv_collect.setText("收藏");
                // The row position is packed into the listener's Tag and read back from it on
                // click.
                holder.tv_collect.setOnClickListener(new OnClickListenerWithTag(Tag.create(0, position)) {
                    @Override
                    public void onClick(View v) {
                        onPerformCollect(v, getTag().arg1);
                    }
                });
            }
        } else {
            holder.tv_collect.setVisibility(View.GONE);
            holder.tv_collect.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Empty here; the collect button's listener calls it with the clicked view and row position,
     * so a subclass that overrides it receives those clicks.
     */
    public void onPerformCollect(View v, int position) {

    }

    private static class ViewHolder {
        private ImageView iv_img;
        private TextView tv_name,tv_collect,tv_text;
        /**
         * initViews is private, so this call always runs ViewHolder's own version; a subclass's
         * method of the same name does not replace it.
         */
        ViewHolder(View view) {
            initViews(view);
        }
        private void initViews(View root) {
            iv_img = root.findViewById(R.id.iv_img);
            tv_name = root.findViewById(R.id.tv_name);
            tv_collect = root.findViewById(R.id.tv_collect);
            tv_text = root.findViewById(R.id.tv_text);
        }
    }

    private static class ViewHolder01 extends ViewHolder {
        private RoundedImageView iv_icon;
        ViewHolder01(View view) {
            super(view);
            // Runs ViewHolder01's private initViews after the super constructor has already filled
            // the shared fields, adding only the icon.
            initViews(view);
        }
        private void initViews(View root) {
            iv_icon = root.findViewById(R.id.iv_icon);
        }
    }
}
