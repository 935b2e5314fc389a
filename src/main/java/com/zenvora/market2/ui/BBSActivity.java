/*
 * Shows an article in a WebView in one of two ways: it fetches JSON from the "url" extra and
 * renders the returned HTML, or it loads the "webUrl" extra directly. The "title" extra heads the
 * screen, and the served title replaces it after a JSON load. The back key walks the page history
 * first, and a chrome client ties the progress bar to loading progress.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvora.market2.R;
import com.zenvora.market2.model.WebBean;
import com.zenvora.market2.util.New;

public class BBSActivity extends AsyncActivity {

	private WebView web;
	private String url;
	private String title;
	private String webUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web);
		web = findViewById(R.id.web);
		setLeft(R.drawable.slt_ic_back);

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		webUrl = getIntent().getStringExtra("webUrl");

		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setPluginState(WebSettings.PluginState.ON);

		if (title != null) {
			setTitle(title);
		} else {
			setTitle("文章详情");
		}
		if (url != null) {
			// Tag 0 routes the reply to onResponse, which renders the served HTML.
			addRequest(url, 0).request();
		}

		if (webUrl != null) {
			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Links open in this same WebView instead of leaving for an outside browser.
					view.loadUrl(url);
					return super.shouldOverrideUrlLoading(view, url);
				}
			});

			web.loadUrl(webUrl);

		}

		web.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the key-down of back is consumed, and only when history exists; returning
				// false lets the activity handle back and close.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
						web.goBack();
						result = true;
					}
				}
				return result;
			}
		});

		web.setWebChromeClient(new ProgressChromeClient());
	}

	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the activity's pause so the WebView stops its extra processing while hidden;
		// onResume undoes it.
		web.onPause();
	};

	@Override
	public void onResume() {
		super.onResume();
		web.onResume();
	};

	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		int tag = (Integer) data.getTag();
		switch (tag) {
		case 0:
			WebBean bean = New.parse(data.getContent(), WebBean.class);
			if (bean.isSuccess()) {
				// With a null base, relative links in the served HTML have no site to resolve
				// against.
				web.loadDataWithBaseURL(null, bean.getContent(), "text/html",
						"utf-8", null);
				setTitle(bean.getTitle());
			}
			break;

		}
	}

	public class ProgressChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar stays visible for any progress below 100 and hides only on full load.
			if (newProgress == 100) {
				hidePbar();
			} else {
				showPbar();
			}
			super.onProgressChanged(view, newProgress);
		}
	}

}
