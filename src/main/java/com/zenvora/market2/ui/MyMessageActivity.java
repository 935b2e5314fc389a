/*
 * Shows locally stored messages and opens the screen each one points to. onCreate reads every
 * MessageModel from the database once, puts title and content into row maps and also stores type
 * and id in each map. onItemClick reads type and id back and picks the target activity by type.
 * The list is not reloaded while the activity lives; with no stored messages only the empty-state
 * layout shows, and no adapter or click listener is set.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.MessageModel;
import com.zenvora.market2.util.New;

import java.util.List;
import java.util.Map;

/**
 * 我的消息
 * 
 */
public class MyMessageActivity extends AsyncActivity implements AdapterView.OnItemClickListener {

	private LinearLayout null_layout;
	private TextView null_text;

	private ListView lv_list;

	private QuickAdapter quickAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_messagecenter);
		setTitle("我的消息");
		setLeft(R.drawable.slt_ic_back);
		null_layout = find(R.id.null_layout);
		null_text = find(R.id.null_text);
		lv_list = findViewById(R.id.lv_list);

		null_text.setText("暂时没有您的消息！");
		
		List<Map<String, Object>> groupData = New.list();
		List<MessageModel> models = DatabaseHelper.findAll(MessageModel.class);
		// Null and empty results are treated alike: the empty layout shows and lv_list gets no
		// adapter, so no clicks can arrive.
		if (models != null && models.size() > 0) {
			null_layout.setVisibility(View.GONE);
			for (MessageModel msg : models) {
				Map<String, Object> map = New.map();
				map.put("title", msg.getTitle());
				map.put("content", msg.getContent());
				// type and id are not displayed; they are kept in the row map for onItemClick to
				// route the click.
				map.put("type", msg.getType());
				map.put("id", msg.getId());
				groupData.add(map);
			}
			
			quickAdapter = new QuickAdapter(this, groupData, R.layout.item_list_mymessage, 
					new String[] { "title", "content" },
					new int[] {  R.id.tv_title, R.id.tv_content});
			
			lv_list.setAdapter(quickAdapter);
			//为ListView设置子项点击的事件
			lv_list.setOnItemClickListener(this);
		} else {
			null_layout.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onLeftClick(View v) {
	    super.onLeftClick(v);
	    onBackPressed();
	}

	@SuppressWarnings("unchecked")
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked item is the row map built in onCreate.
		Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
		String type = (String) map.get("type");
		String messageId = (String) map.get("id");
		Intent i = new Intent();
		// 按消息类型打开对应的页面
		switch (Integer.parseInt(type)) {
		// Types 1, 3, 4 and 5 pass the message id as the id extra of their detail screen.
		case 1:
			i.putExtra("id", messageId);
			i.setClass(this, GameDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 2:
			// Type 2 builds an article page address from the id, while type 6 passes the id itself
			// as the address under the webUrl key.
			i.putExtra("url", "http://api.gamemarket.example/index.php?tp=andv4/article&op=glDetail&aid=" + messageId);
			i.setClass(this, WebActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 3:
			i.putExtra("id", messageId);
			i.setClass(this, SubjectDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 4:
			i.putExtra("id", messageId);
			i.setClass(this, GiftBagDetailActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 5:
			i.putExtra("id", messageId);
			i.setClass(this, EventsDetailsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 6:
			i.putExtra("webUrl", messageId);
			i.setClass(this, WebActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case 7:
			// Type 7 uses the qid extra and, unlike the other types, does not add
			// FLAG_ACTIVITY_NEW_TASK.
			i.putExtra("qid", messageId);
			i.setClass(this, FindDetailActivity.class);
			startActivity(i);
			break;
		// A message of any other type ignores the click.
		default:
			break;
		}
	}
	
}
