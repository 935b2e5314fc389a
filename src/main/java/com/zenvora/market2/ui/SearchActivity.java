/*
 * Search screen: it loads recommended search entries into a grid and opens a game's detail page
 * when one is tapped. A typed keyword opens SearchResultActivity with two prepared list URLs, one
 * for games (listType 1) and one for gift packs (listType 2). Requests here are tagged with a
 * plain Integer, not a Tag.
 */
package com.zenvora.market2.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.QuickAdapter;
import com.zenvora.market2.model.GameBean;
import com.zenvora.market2.model.GameBean.GameInfo;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AsyncActivity implements  OnItemClickListener,OnClickListener {
    
    private EditText edt_text;//搜索框
    private TextView v_search;//搜索按钮
    private GridView gv_grid;
     private List<Map<String, Object>> mData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        setTitle("搜索");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        
        // The adapter wraps this same list, so onResponse appends to it and then only has to
        // notify the adapter.
        mData=New.list();//装热门搜索项
   
      gv_grid.setAdapter(new QuickAdapter(this, mData, R.layout.item_grid_search, new String[]{"name"},
              new int[]{R.id.tv_name}));
      
      gv_grid.setOnItemClickListener(this);
      
      // Tag 0 routes the recommended-list response to case 0 in onResponse. The progress bar is
      // hidden there.
      addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/search&op=srecom", 0).request();
      showPbar();
      
    }
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// The tag is a raw Integer because addRequest was given 0 directly.
		int tag=(Integer) data.getTag();
		switch (tag) {
		case 0:
			GameBean gameBean=New.parse(data.getContent(),GameBean.class);
			hidePbar();
			if (gameBean != null && gameBean.isSuccess()) {
				// Each entry keeps "name" for the grid cell (bound to tv_name) and "id" for
				// onItemClick.
				for (GameInfo info:gameBean.getInfo()) {
					Map<String,Object> map=New.map();
					map.put("name", info.getName());
					map.put("id", info.getId());
					mData.add(map);
				}
				((QuickAdapter) gv_grid.getAdapter()).notifyDataSetChanged();
			}
			
			break;

		default:
			break;
		}
		
	}
    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        onBackPressed();
    }
    
    private void initViews(){
        edt_text=findViewById(R.id.edt_text);
        v_search=findViewById(R.id.v_search);
        gv_grid=findViewById(R.id.gv_grid);
        v_search.setOnClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads back the "id" value stored in onResponse and passes it to GameDetailActivity.
        String gameId=(String) ((Map<String,Object>)parent.getItemAtPosition(position)).get("id");
        Intent intent = new Intent(this,GameDetailActivity.class);
        intent.putExtra("id", gameId);
        startActivity(intent);
    }
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
    case R.id.v_search:
        // The input is trimmed, so a keyword made only of spaces counts as empty.
        String key=edt_text.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            T.toast("内容不能为空");
            break;
        }
        Intent intent = new Intent(this,SearchResultActivity.class);
        // Both URLs use the same key. SearchResultActivity picks them up by these constants.
        intent.putExtra(SearchResultActivity.KEY_GAME_URL, buildUrl("1", key));
        intent.putExtra(SearchResultActivity.KEY_GIFT_URL, buildUrl("2", key));
        startActivity(intent);
        break;

    default:
        break;
    }
    }
    private String buildUrl(String type,String key){
    	// The key is URL-encoded before it goes into the query, so "a b" becomes "a+b".
    	return "http://mobileapi.gamestore.example/index.php?tp=andv4/search&op=list"+"&listType="+type+"&name="+URLEncoder.encode(key);
    }
}
