/*
 * Renders task rows from string-keyed maps, choosing the icon, progress text, reward text and
 * colours by the map's "state" and "is_complete" values. State "1" shows a plain sum or a
 * completed label, state "2" shows a reward with an optional completed label, and any other state
 * also shows a progress count. Rows are recycled through a tag-stored ViewHolder, so each branch
 * sets every view it uses.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.util.ViewHelper;

import java.util.List;
import java.util.Map;

public class MyTaskAdapter extends BaseAdapter{

	/**
	 * Every value is a string. Which keys must be present depends on the row's state, and "state"
	 * and "is_complete" are always read with equals, so both must be non-null.
	 */
	private List<Map<String,String>> mData;
	private Context context;
	
	public MyTaskAdapter(Context context,List<Map<String,String>> mData ){
		this.context = context;
		this.mData = mData;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = App.getView(R.layout.item_task);
			holder.tv_name = convertView.findViewById(R.id.tv_name);
			holder.tv_sum = convertView.findViewById(R.id.tv_sum);
			holder.tv_desc = convertView.findViewById(R.id.tv_desc);
			holder.tv_qb = convertView.findViewById(R.id.tv_qb);
			holder.iv_img = convertView.findViewById(R.id.iv_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Unchecked cast; the list is typed to hold maps only, so it holds.
		Map<String,String> data = (Map<String, String>) getItem(position);
		holder.tv_name.setText(data.get("name"));
		holder.tv_desc.setText(data.get("desc"));
		
		
		// In state "1" an unfinished task parses "icon" with Integer.valueOf as a drawable
		// resource id, so that value must be a decimal integer string.
		if(data.get("state").equals("1")){
			holder.tv_qb.setText(data.get(""));
			if(data.get("is_complete").equals("1")){
				holder.iv_img.setImageResource(R.drawable.ic_task_complete);
				holder.tv_sum.setTextColor(context.getResources().getColor(R.color.bg_blue));
				holder.tv_sum.setText("（已完成）");
			}else{
				holder.iv_img.setImageResource(Integer.valueOf(data.get("icon")));
				holder.tv_sum.setTextColor(context.getResources().getColor(R.color.text_color));
				holder.tv_sum.setText(data.get("sum")); 
			}
		}else if(data.get("state").equals("2")){
			// In state "2" the reward line is always shown. Its colour switches between the normal
			// text colour when complete and blue when not, and the sum text is cleared while the
			// task is unfinished.
			if(data.get("is_complete").equals("1")){
				holder.iv_img.setImageResource(R.drawable.ic_task_complete);
				holder.tv_qb.setTextColor(context.getResources().getColor(R.color.text_color));
				holder.tv_sum.setTextColor(context.getResources().getColor(R.color.bg_blue));
				holder.tv_sum.setText("（已完成）");
			}else{
				holder.iv_img.setImageResource(Integer.valueOf(data.get("icon")));
				holder.tv_qb.setTextColor(context.getResources().getColor(R.color.bg_blue));
				holder.tv_sum.setText(""); 
			}
			// With reward "10" this shows "+10U币".
			holder.tv_qb.setText("+"+data.get("reward") + "U币");
		}else{
			// In any other state an unfinished task's "icon" is loaded as an image address rather
			// than a resource id. Its progress reads times over "day" when "model" is "1", and
			// over "number" otherwise. For example, times "2" and day "5" give "(2/5)".
			if(data.get("is_complete").equals("1")){
				holder.iv_img.setImageResource(R.drawable.ic_task_complete);
				holder.tv_sum.setTextColor(context.getResources().getColor(R.color.bg_blue));
				holder.tv_sum.setText("（已完成）");
				holder.tv_qb.setTextColor(context.getResources().getColor(R.color.text_color));
			}else{
				ViewHelper.display(holder.iv_img,data.get("icon"));
				holder.tv_sum.setTextColor(context.getResources().getColor(R.color.text_color));
				holder.tv_qb.setTextColor(context.getResources().getColor(R.color.bg_blue));
				if(data.get("model").equals("1")){
					holder.tv_sum.setText("("+data.get("times")+"/"+data.get("day")+")"); 
				}else{
					holder.tv_sum.setText("("+data.get("times")+"/"+data.get("number")+")"); 
				}
			}
			holder.tv_qb.setText("+"+data.get("reward") + "U币");
		}
		
		
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_name;
		TextView tv_sum;
		TextView tv_desc;
		TextView tv_qb;
		RoundedImageView iv_img;
	}
}
