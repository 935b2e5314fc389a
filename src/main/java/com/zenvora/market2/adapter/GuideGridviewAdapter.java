/*
 * Shows collectable items as a grid of tiles with icon, name and checkbox, all starting selected.
 * Selection lives in a static map from item id to boolean, and each tile's background and checkbox
 * follow it. A second static map records which ids have had their icon requested, so rebinding a
 * tile does not request the image again.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.CollectBean;
import com.zenvora.market2.model.CollectBean.CollectInfo;
import com.zenvora.market2.util.ViewHelper;

import java.util.HashMap;

public class GuideGridviewAdapter extends BaseAdapter {
    private CollectBean bean;
    private Context context;
    /**
     * Static so other code can read the selection by id. Each new adapter replaces both maps, so
     * readers see only the most recently constructed adapter's state.
     */
    public static HashMap<String, Boolean> isSelected;
    public static HashMap<String, Boolean> isLoad;

    public GuideGridviewAdapter(Context context, CollectBean bean) {
        this.context = context;
        this.bean = bean;
        // Fresh maps per adapter, so no selection or load flag carries over from an earlier grid.
        isSelected = new HashMap<String, Boolean>();
        isLoad = new HashMap<String, Boolean>();

        initData();
    }

    /**
     * Replaces the shared selection map with the given one and redraws; afterwards the tiles
     * follow the new map.
     */
    public void refresh(HashMap<String, Boolean> isSelected) {
        this.isSelected = isSelected;
        notifyDataSetChanged();
    }

    // 初始化isSelected的数据
    private void initData() {
        // Marks every item selected initially; a duplicate id simply maps to true once.
        for (int i = 0; i < bean.getInfo().size(); i++) {
            isSelected.put(bean.getInfo().get(i).getId(), true);
        }
    }

    @Override
    public int getCount() {
        return bean.getInfo().size();
    }

    @Override
    public Object getItem(int position) {
        return bean.getInfo().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = App.getView(R.layout.item_guide_grid);
            holder.iv_img = convertView.findViewById(R.id.iv_img);
            holder.tv_text = convertView.findViewById(R.id.tv_text);
            holder.cb = convertView
                    .findViewById(R.id.guide_checkbox);
            holder.layout = convertView.findViewById(R.id.iv_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The background follows this item's selection, which the checkbox takes below.
        if(isSelected.get(bean.getInfo().get(position).getId())){
            // The highlighted background marks a selected tile; the plain one marks an unselected
            // tile.
            holder.layout.setBackgroundResource(R.drawable.shape_guideimg_on_bg);
        }else{
            holder.layout.setBackgroundResource(R.drawable.shape_guideimg_bg);
        }
        CollectInfo info = (CollectInfo) getItem(position);
        holder.tv_text.setText(info.getName());

        // Each icon is requested once per id and tile; a recycled tile that showed another id
        // requests this one's.
        if (isLoad.get(info.getId()) == null || !isLoad.get(info.getId()) || !info.getId().equals(holder.iv_img.getTag())) {
            ViewHelper.display(holder.iv_img, info.getIcon(), R.drawable.img_default_06);
            // The tag records which id this image view last requested, and the check above
            // compares it on the next bind.
            holder.iv_img.setTag(info.getId());
            isLoad.put(info.getId(), true);
        }
        // The checkbox only mirrors the map; nothing here writes a toggle back into it.
        holder.cb.setChecked(isSelected.get(bean.getInfo().get(position).getId()));
        return convertView;
    }

    public final class ViewHolder {
        public ImageView iv_img;
        public TextView tv_text;
        public CheckBox cb;
        public LinearLayout layout;
    }

}
