/*
 * Activity whose onCreate only passes on to AsyncActivity and sets no layout of its own.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextViewActivity extends AsyncActivity {

	private ScrollView tv_sv;
	private TextView tv_content;
	private String content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
