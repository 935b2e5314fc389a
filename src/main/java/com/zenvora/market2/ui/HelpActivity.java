/*
 * Shows a help screen of expandable questions whose titles and answers come from two string array
 * resources, plus a feedback button. Group i shows titles[i] and expands to contents[i], since
 * each answer becomes its own one-item child list. The feedback button opens feedback for a
 * logged-in user and the login screen otherwise.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickExpandableListAdapter;
import com.zenvora.market2.model.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帮助中心
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
	private ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();// 外层数据（组）
	private ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();// 内层数据（子元素）
	private ExpandableListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_help);
		setTitle("帮助");
		setLeft(R.drawable.slt_ic_back);
		find(R.id.v_feedback).setOnClickListener(this);

		list = find(R.id.elv_list);
		String[] titles = getResources()
				.getStringArray(R.array.market_help_title);
		String[] contents = getResources().getStringArray(
				R.array.market_hepl_content);
		// Titles and answers pair only by index, so the two arrays need the same length and order
		// for each title to expand to its own answer.
		for (int i = 0; i < titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv_title", titles[i]);
			groupData.add(map);
		}
		for (int i = 0; i < contents.length; i++) {
			ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv_content", contents[i]);
			children.add(map);
			childData.add(children);
		}

		// Group rows bind tv_title to tv_name and child rows bind tv_content to tv_content.
		QuickExpandableListAdapter adapter = new QuickExpandableListAdapter(
				this, groupData, R.layout.item_help_group, new String[] {
						"tv_title" }, new int[] { R.id.tv_name }, childData,
				R.layout.item_help_child,
				new String[] { "tv_content" }, new int[] {
						R.id.tv_content });
		list.setAdapter(adapter);
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		// The left title button acts as back.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_feedback:
			if (User.getInstance().isLogin()) {
				startActivity(new Intent(HelpActivity.this,
						FeedbackActivity.class));
			} else {
				startActivity(new Intent(HelpActivity.this,
						LoginActivity.class));
			}
			break;

		default:
			break;
		}
	}

}
