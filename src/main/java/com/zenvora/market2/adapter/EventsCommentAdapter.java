/*
 * Binds a list of activity comments to list rows, each showing name, time, floor, text, an avatar
 * and an optional grid of attached images. When a comment has both its image and thumbnail fields,
 * they are split on commas and handed to a nested grid adapter built for that row. Tapping a
 * thumbnail opens ImageViewActivity with the whole full-size image array and the tapped index.
 * Both adapters cache their child views in a ViewHolder stored as the view's tag, so recycled rows
 * skip the findViewById lookups.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.ActivityCommentBean.ActivityCommentInfo;
import com.zenvora.market2.ui.ImageViewActivity;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.ViewHelper;
import com.zenvora.market2.view.MyGridView;

import java.util.List;

public class EventsCommentAdapter extends BaseAdapter {

	/**
	 * Stays null when the context-only constructor is used, and getCount dereferences it, so
	 * initData must run before the adapter is attached to a list.
	 */
	private List<ActivityCommentInfo> list;
	private Context context;
	
	public EventsCommentAdapter(Context context,List<ActivityCommentInfo> list) {
		this.context = context;
		this.list = list;
	}
	public EventsCommentAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy, then asks attached views to redraw
	 * from it.
	 */
	public void initData(List<ActivityCommentInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
			// A new row is inflated only when there is no recycled view to reuse; otherwise the
			// holder saved by setTag below is read back.
			convertView = App.getView(R.layout.item_activity_comment);
			holder.tv_name = convertView.findViewById(R.id.tv_name);
			holder.tv_time = convertView.findViewById(R.id.tv_time);
			holder.tv_floor = convertView.findViewById(R.id.tv_floor);
			holder.tv_content = convertView.findViewById(R.id.tv_content);
			holder.ic_avatar = convertView.findViewById(R.id.ic_avatar);
			holder.lv_img = convertView.findViewById(R.id.lv_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ActivityCommentInfo info = (ActivityCommentInfo) getItem(position);
		holder.tv_name.setText(info.getNickname());
		holder.tv_content.setText(info.getContent());
		holder.tv_time.setText(info.getPubdate());
		// Appends a fixed suffix to the floor value, so a floor of 3 is shown as "3楼".
		holder.tv_floor.setText(info.getFloor()+"楼");
		// The else branch must reset the avatar, because a recycled row would otherwise keep the
		// previous comment's picture.
		if(!TextUtils.isEmpty(info.getHpic())){
			ViewHelper.display(holder.ic_avatar,info.getHpic());
		}else{
			holder.ic_avatar.setImageResource(R.drawable.ic_default_avatar);
		}
		
		// Both fields must be non-empty. For example, "a.jpg,b.jpg" splits into two entries, and
		// the thumbnail list at the same positions is split the same way.
		if (!TextUtils.isEmpty(info.getImg()) 
				&&!TextUtils.isEmpty(info.getLitpic())) {
			String[] imgs = info.getImg().split(",");
			String[] litpics = info.getLitpic().split(",");
			holder.lv_img.setAdapter(new EventsCommentImageAdapter(context,imgs,litpics));
			holder.lv_img.setVisibility(View.VISIBLE);
		}else{
			// Hiding is needed because a recycled row may still show the grid from an earlier
			// comment.
			holder.lv_img.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_time;
		TextView tv_floor;
		TextView tv_content;
		RoundedImageView ic_avatar;
		MyGridView lv_img;
	}
	
	
	/**
	 * Inner (non-static) grid adapter: its cell count and displayed images come from the thumbnail
	 * array, while the full-size array is only passed on when a cell is clicked.
	 */
	public class EventsCommentImageAdapter extends BaseAdapter{

		private String[] litpics;
		private String[] imgs;
		private Context context;
		
		public EventsCommentImageAdapter(Context context, String[] imgs ,String[] litpics) {
			this.context = context;
			this.imgs = imgs;
			this.litpics = litpics;
		}
		
		@Override
		public int getCount() {
			// Counts thumbnails only, so the full-size array is expected to have an entry at every
			// thumbnail index.
			return litpics.length;
		}

		@Override
		public Object getItem(int position) {
			return litpics[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = App.getView(R.layout.item_activity_comment_img);
				holder.iv_img = convertView.findViewById(R.id.iv_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String imgUrl = (String) getItem(position);
			// Only strings accepted by T.matchesUrl are loaded and made clickable; any other entry
			// hides its image view.
			if (T.matchesUrl(imgUrl)) {
				ViewHelper.display(holder.iv_img, imgUrl);
				holder.iv_img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,ImageViewActivity.class);
						// The grid position is reused as an index into the full-size array.
						// Tapping the third thumbnail passes position 2 along with every full-size
						// URL.
						intent.putExtra("images", imgs);
						intent.putExtra("position", position);
						context.startActivity(intent);
					}
				});
				// Visibility is restored here because this cell may have been hidden when it was
				// last bound.
				holder.iv_img.setVisibility(View.VISIBLE);
			} else {
				holder.iv_img.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder {
			ImageView iv_img;
		}
	}

}
