/*
 * Shows the registration agreement layout under a title bar. The back icon in the left slot
 * returns to the previous screen through onBackPressed.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;

import com.zenvora.market2.R;

/**
 * 注册协议
 */
public class RegisterAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_agreement);
        setTitle(getString(R.string.util_register_agreement_title));
        setLeft(R.drawable.slt_ic_back);
    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }
}
