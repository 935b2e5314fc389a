/*
 * Base activity for the app's screens. It runs a custom title bar found by fixed ids in each
 * layout, reports lifecycle to the statistics service, and holds two broadcast receivers.
 * Title-bar state is kept in fields and applied again by resetActionbar on every setter and on
 * every setContentView(int), so setters may be called before or after inflation. The global
 * receiver lives from onCreate to onDestroy; user changes that arrive while paused are stored in
 * mActions and replayed in onResume. The network receiver lives only between onResume and onPause,
 * and it offers to stop downloads when wifi drops while any download is running.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zenvora.market2.R;
import com.zenvora.market2.model.User;
import com.zenvora.market2.receiver.GlobalReceiver;
import com.zenvora.market2.receiver.NetworkStateReceiver;
import com.zenvora.market2.service.DownloadService;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;

import java.util.List;

/**
 * 封装通用的View属性
 * 当receiver接收到通知的消息时不能更新UI的情况:{@link #mActions}
 */

public class BaseActivity extends FragmentActivity {
    /**
     * Title-bar views. Any of them stays null if the layout lacks that id, and initActionbar and
     * resetActionbar check for that.
     */
    private TextView v_title;
    private TextView v_left;
    private TextView v_right;
    private ProgressBar v_progress;
    /*背景色 文字*/
    private int titleBg = 0;
    private int rLeft = 0;
    private int rRight = 0;
    /**
     * ARGB value: opaque white, the default text colour of the right button.
     */
    private int cRight = 0xffffffff;
    private CharSequence sLeft = "";
    private CharSequence sRight = "";
    private CharSequence sTitle;
    /**
     * Actions deferred while the activity is not resumed. addAction keeps at most one copy of
     * each.
     */
    private List<String> mActions = New.list();
    /**
     * True only between onResume and onPause. It decides whether a user change is handled now or
     * deferred.
     */
    private boolean isResume = false;

    public boolean isResume() {
        return isResume;
    }

    /**
     * Duplicates are dropped, so three user changes during a pause still give just one
     * onUserChanged call on resume.
     */
    private void addAction(String action) {
        if (!mActions.contains(action)) {
            mActions.add(action);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        isResume = true;
        // The loop runs over an array copy because each action is removed from the list inside the
        // loop. Every action is cleared, including ones that are not recognised.
        for (String action : mActions.toArray(new String[0])) {
            if ("action:on user changed".equals(action)) {
                // Passes the current User.getInstance(), not the user carried by the broadcast
                // that was deferred.
                onUserChanged(User.getInstance());
            }
            mActions.remove(action);
        }

        /**
         * 注册网络状态receiver
         */
        registerReceiver(mNetStateReceiver, NetworkStateReceiver.getIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        isResume = false;

        unregisterReceiver(mNetStateReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 注册用户状态receiver
         */
        registerReceiver(mGlobalReceiver, GlobalReceiver.getIntentFilter());
        L.e("当前类名" + this.getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGlobalReceiver);
    }

    public void onUserChanged(User user) {
    }

    private GlobalReceiver mGlobalReceiver = new GlobalReceiver() {
        @Override
        public void onUserChanged(User user) {
            super.onUserChanged(user);
            // While resumed the subclass hook runs at once; otherwise the change waits for the
            // next onResume.
            if (isResume) {
                BaseActivity.this.onUserChanged(user);
            } else {
                addAction("action:on user changed");
            }
        }
    };

    private NetworkStateReceiver mNetStateReceiver = new NetworkStateReceiver() {

        @Override
        public void onWifiStateChanged(boolean isConnected) {
            super.onWifiStateChanged(isConnected);

            L.i("onResume=" + isResume);
            // The dialog shows only when wifi is lost and DownloadService.allNotRunning() is
            // false. The return then skips the log at the end.
            if (!isConnected && !DownloadService.allNotRunning()) {
                L.e("非wifi连接状态" + BaseActivity.this.getClass().getName());
                final DialogHelper.ThreeButtonDialog dialog = new DialogHelper.ThreeButtonDialog(BaseActivity.this, "非Wifi环境下载", "确定", "取消");
                dialog.setMessage("当前为非wifi环境,是否停止下载?");
                dialog.setOnButtonClickListener(new DialogHelper.ThreeButtonDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Only button position 0 stops all downloads. Every button dismisses the
                        // dialog.
                        switch (position) {
                            case 0:
                                DownloadService.stopAll();
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return;
            }

            L.i("wifiConnected=" + isConnected + ",isEmpty=" + DownloadService.isEmpty());
        }

    };

    /**
     * The view type is inferred from the assignment target, so callers such as find(R.id.tv_name)
     * need no cast.
     */
    public <T extends View> T find(int id) {
        return (T) findViewById(id);
    }

    /**
     * Only the layout-id overload wires the title bar. A layout set by other means gets no
     * title-bar handling.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initActionbar();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Stored so that a title set before setContentView still appears once the views exist.
        sTitle = title;
        resetActionbar();
    }

    public void setTitleBackground(int resId) {
        this.titleBg = resId;
        resetActionbar();
    }

    /**
     * One listener serves all three views. Clicks on v_title reach the default branch and do
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_right:
                    onRightClick(v);
                    break;
                case R.id.v_left:
                    onLeftClick(v);
                    break;
                default:
                    break;
            }
        }
    };

    private void initActionbar() {
        v_left = findViewById(R.id.v_left);
        v_title = findViewById(R.id.v_title);
        v_right = findViewById(R.id.v_right);
        v_progress = findViewById(R.id.v_progress);

        if (v_left != null) {
            v_left.setOnClickListener(clickListener);
        }

        if (v_right != null) {
            v_right.setOnClickListener(clickListener);
        }

        if (v_title != null) {
            v_title.setOnClickListener(clickListener);
        }

        resetActionbar();
    }

    /**
     * Reapplies every stored value. It does nothing for views that are still null, such as before
     * setContentView.
     */
    protected void resetActionbar() {
        if (v_title != null) {
            v_title.setText(sTitle);
        }

        if (v_left != null) {
            v_left.setBackgroundResource(rLeft);
            v_left.setText(sLeft);
        }
        if (v_right != null) {
            v_right.setBackgroundResource(rRight);
            //可以设置文字或者图片
            v_right.setText(sRight);
            v_right.setTextColor(cRight);
        }
        if (titleBg != 0) {
            v_title.setBackgroundResource(titleBg);
        }
    }

    /**
     * Each setter stores its value and redraws. The int forms set a background resource and the
     * CharSequence forms set text, so both can be in effect together.
     */
    public void setLeft(int res) {
        this.rLeft = res;
        resetActionbar();
    }

    public void setRight(CharSequence title) {
        this.sRight = title;
        resetActionbar();
    }

    public void setRightTextColor(int color) {
        this.cRight = color;
        resetActionbar();
    }

    public void setLeft(CharSequence title) {
        this.sLeft = title;
        resetActionbar();
    }

    public void setRight(int res) {
        this.rRight = res;
        resetActionbar();
    }

    public View getLeft() {
        return v_left;
    }

    public TextView getRight() {
        return v_right;
    }

    public void onLeftClick(View v) {
    }

    public void onRightClick(View v) {
    }

    public void hideTitle() {
        v_title.setVisibility(View.GONE);
    }

    public void showTitle() {
        v_title.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the progress bar and the right button, so only one of them is visible at a time.
     * showPbar does the reverse.
     */
    public void hidePbar() {
        v_progress.setVisibility(View.GONE);
        v_right.setVisibility(View.VISIBLE);
    }

    public void showPbar() {
        v_progress.setVisibility(View.VISIBLE);
        v_right.setVisibility(View.GONE);
    }

}
