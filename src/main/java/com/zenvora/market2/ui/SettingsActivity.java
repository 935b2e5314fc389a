/*
 * Settings screen. Two check options are stored through SettingsHelper, and rows clear the image
 * and request caches, open help or about pages, or check for an update. A final button logs in or
 * out. onResume refreshes the login label through onUserChanged. The update check's response is
 * handled in onResponse: a bare "1" means the app is current, otherwise the parsed update details
 * drive a dialog.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.model.UpdateBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.util.DialogHelper;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.SettingsHelper;
import com.zenvora.market2.util.T;
import com.zenvora.market2.util.UpdateHelp;

/**
 * app设置
 */
public class SettingsActivity extends AsyncActivity implements OnClickListener {
    private LinearLayout v_feedback;
    private LinearLayout v_clear;
    private LinearLayout v_about;
    private LinearLayout v_update;
    private TextView tv_logout;
    private CheckedTextView ctv_wifi;
    private CheckedTextView ctv_delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);
        setTitle("设置");
        setLeft(R.drawable.slt_ic_back);
        initViews();
        // These three views get their listener here and the rest in initViews. All clicks end up
        // in onClick.
        tv_logout.setOnClickListener(this);
        ctv_delete.setOnClickListener(this);
        ctv_wifi.setOnClickListener(this);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the button label each time the screen returns, since logging in happens in
        // LoginActivity.
        onUserChanged(User.getInstance());
    }

    @Override
    public void onUserChanged(User user) {
        super.onUserChanged(user);
        if (user.isLogin()) {
            tv_logout.setText("注销登录");
        } else {
            tv_logout.setText("登录");
        }
    }

    private void initViews() {
        ctv_wifi = findViewById(R.id.ctv_wifi);
        ctv_delete = findViewById(R.id.ctv_delete);
        v_clear = findViewById(R.id.v_clear);
        v_feedback = findViewById(R.id.v_feedback);
        v_about = findViewById(R.id.v_about);
        v_update = findViewById(R.id.v_update);
        tv_logout = findViewById(R.id.tv_logout);
        v_clear.setOnClickListener(this);
        v_feedback.setOnClickListener(this);
        v_about.setOnClickListener(this);
        v_update.setOnClickListener(this);
        // The check marks start from the stored settings, so the screen reflects earlier choices.
        ctv_wifi.setChecked(SettingsHelper.getInstance().isWifiRemind());
        ctv_delete.setChecked(SettingsHelper.getInstance().isDeletePackage());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.v_feedback:
            startActivity(new Intent(this, HelpActivity.class));
            break;
        case R.id.ctv_wifi:
            // The view is toggled first and its new state is saved after. Reversing the order
            // would store the old value.
            ctv_wifi.toggle();
            SettingsHelper.getInstance().setWifiRemind(ctv_wifi.isChecked());
            break;
        case R.id.ctv_delete:
            ctv_delete.toggle();
            SettingsHelper.getInstance().setDeletePackage(ctv_delete.isChecked());
            break;
        case R.id.v_clear:
            // Two separate caches are cleared: the image cache and the static response cache in
            // Request.
            App.getInstance().getBitmapUtils().clearCache(); // BitmapUtils清除缓存
            Request.cache.clear();
            T.toast("清除成功!");
            break;
        case R.id.v_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.v_update:
            // The current version name is sent with the request. The Integer tag 0 routes the
            // reply to case 0 below.
            addRequest("http://mobileapi.gamestore.example/index.php?tp=andv4/upgrade&op=android" + "&ver=" + T.getVersionName(), 0).request();
            // The progress dialog shown here is hidden at the start of case 0 in onResponse.
            DialogHelper.showPbarDialog(this);
            break;
        case R.id.tv_logout:
            if (User.getInstance().isLogin()) {
                // When logged in, the button logs out. Otherwise it opens LoginActivity, and the
                // label follows in onUserChanged.
                User.logout(this);
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            break;
        }
    }
    /**
     * Hold the fields of the most recent update response.
     */
    private String update, msg, ver, src;
    @Override
    public void onResponse(IAsync.ResponseData data) {
        super.onResponse(data);
        int tag = (Integer) data.getTag();
        switch (tag) {
        case 0:
            DialogHelper.hidePbarDialog();
            // A plain "1" body means no update. It is checked before parsing, and the method
            // returns early.
            if ("1".equals(data.getContent().toString())) {
                T.toast("当前版本已经是最新了！");
                return;
            }
            UpdateBean updateBean = New.parseInfo(data.getContent(), UpdateBean.class);
            if (updateBean != null) {
                update = updateBean.getUpdate();
                msg = updateBean.getMsg();
                ver = updateBean.getVer();
                src = updateBean.getSrc();
                // The dialog appears only when the response carries an update field.
                if (update != null) {
                    UpdateHelp.showMustUpdateDialog(SettingsActivity.this, ver, msg, src, false);
                }
            }
            break;
        }
    }
}
