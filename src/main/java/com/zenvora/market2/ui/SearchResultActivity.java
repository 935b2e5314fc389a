/*
 * Two-tab search result screen. The game list URL and the gift list URL arrive as extras from
 * SearchActivity, and each is passed to its own list fragment through arguments under "url".
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;

import com.zenvora.market2.R;

public class SearchResultActivity extends TabsActivity {
    /**
     * Extra keys shared with SearchActivity, which fills them with the prepared list URLs.
     */
    public final static String KEY_GAME_URL = "GameUrl";
    public final static String KEY_GIFT_URL = "GiftUrl";
    @Override
    public void init(Bundle savedInstanceState) {
        setTitle("搜索结果");
        setLeft(R.drawable.slt_ic_back);
        String gameUrl = getIntent().getStringExtra(KEY_GAME_URL);
        String giftUrl = getIntent().getStringExtra(KEY_GIFT_URL);
        // The game fragment is told to load the given URL with TYPE_CUSTOM. The gift fragment gets
        // the same "url" key plus "state" false.
        GameListFragment gameListFragment = new GameListFragment();
        Bundle gameBd = new Bundle();
        gameBd.putString("url", gameUrl);
        gameBd.putInt("type", GameListFragment.TYPE_CUSTOM);
        gameListFragment.setArguments(gameBd);
        GiftListFragment giftListFragment = new GiftListFragment();
        Bundle giftBd = new Bundle();
        giftBd.putString("url", giftUrl);
        giftBd.putBoolean("state", false);
        giftListFragment.setArguments(giftBd);
        addTab("游戏列表", gameListFragment);
        addTab("礼包列表", giftListFragment);
    }
    
    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }
}
