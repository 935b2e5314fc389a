/*
 * Shows the about screen: it inflates its layout, sets the title, writes a label with the version
 * name into tv_name, and puts a back drawable in the left title-bar slot whose click goes back.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvora.market2.R;
import com.zenvora.market2.util.T;

/**
 * 关于
 */
@SuppressWarnings("unused")
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before find and setLeft, because the BaseActivity override looks up the
        // title-bar views during inflation.
        setContentView(R.layout.act_about);
        setTitle("关于我们");
        TextView tv_name = find(R.id.tv_name);
        tv_name.setText("手游伴侣 " + T.getVersionName());
        setLeft(R.drawable.slt_ic_back);
    }

    /* 事件处理 */

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }
}
