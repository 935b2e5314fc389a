/*
 * Shows a share screen whose button opens a one-key share dialog. The dialog gets the app's title,
 * link, text and site name from string resources, and OneKeyShareCallback receives the result. The
 * left bar button goes back.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;

import com.zenvora.market2.R;
import com.zenvora.onekeyshare.OnekeyShare;

/**
 * 把应用分享给好友
 */
public class ShareToFriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share_to_friends);
        setTitle(getString(R.string.util_share_friends_title));
        setLeft(R.drawable.slt_ic_back);
        findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new OnekeyShare is built on every tap, so settings from one share never carry
                // into the next.
                OnekeyShare oks = new OnekeyShare();
                oks.setTitle(getString(R.string.share_title));
                oks.setTitleUrl(getString(R.string.from_url));
                oks.setText(getString(R.string.util_share_friends_text));
                oks.setSite(getString(R.string.app_name));
                oks.setSiteUrl(getString(R.string.from_url));
                oks.setSilent(false);
                oks.setCallback(new OneKeyShareCallback());
                oks.show(ShareToFriendsActivity.this);
            }
        });
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }
}
