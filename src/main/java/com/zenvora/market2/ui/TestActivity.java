/*
 * Activity that only shows the fm_index layout on top of its AsyncActivity base.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;

import com.zenvora.market2.R;

public class TestActivity extends AsyncActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_index);
    }
}
