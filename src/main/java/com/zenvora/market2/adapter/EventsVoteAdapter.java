/*
 * Shows vote options as rows with a picture, a title and a radio button, allowing a single choice
 * across the list. Clicking a radio button stores that option's id and position in static fields
 * and redraws every row. Each row is then checked only if its id matches the stored one. Clicking
 * a picture opens ImageViewActivity with that one image.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.EventsBean.EventsVoteInfo;
import com.zenvora.market2.ui.ImageViewActivity;
import com.zenvora.market2.util.ViewHelper;

import java.util.List;

public class EventsVoteAdapter extends BaseAdapter {
	private List<EventsVoteInfo> list;
	private Context context;
	/**
	 * Static, so the activity reads the chosen option; each new adapter starts with none chosen.
	 */
	public static String checkId;
	/**
	 * Set together with checkId on each click, but the constructor does not reset it, so it keeps
	 * the last value until the next click.
	 */
	public static int checkPos;
	public EventsVoteAdapter(Context context, List<EventsVoteInfo> list) {
		checkId = null;
		this.list = list;
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = App.getView(R.layout.item_events_apply_list);
			holder.iv_img = convertView.findViewById(R.id.iv_img);
			holder.rb_vote = convertView.findViewById(R.id.rb_vote);
			holder.tv_tpmc = convertView.findViewById(R.id.tv_tpmc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final EventsVoteInfo info = (EventsVoteInfo) getItem(position);
		ViewHelper.display(holder.iv_img, info.getTppic(), R.drawable.img_default_06);
		// Passes a one-element "images" array, so the viewer receives just this option's picture.
		holder.iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ImageViewActivity.class);
				intent.putExtra("images",new String[]{info.getTppic()});
				context.startActivity(intent);
			}
		});
		holder.tv_tpmc.setText(info.getTpmc());
		// Redrawing all rows after storing the choice unchecks the previously chosen row's radio
		// button.
		holder.rb_vote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkId = info.getId();
				checkPos = position;
				notifyDataSetChanged();
			}
		});
		boolean result = false;
		// Matching is by option id rather than position; with no id stored, every row is
		// unchecked.
		if (!TextUtils.isEmpty(checkId) && checkId.equals(info.getId())) {
			result = true;
		}
		holder.rb_vote.setChecked(result);
		return convertView;
	}
	class ViewHolder {
		ImageView iv_img;
		RadioButton rb_vote;
		TextView tv_tpmc;
	}
}
