/*
 * Shows an article in a WebView, loaded in one of two ways. The "url" extra is an API address
 * whose JSON reply carries the HTML, and the "webUrl" extra is a page address loaded directly.
 * onCreate reads both extras, enables JavaScript and sets a title, then starts a request tagged 0.
 * onResponse handles that tag by rendering the parsed bean's HTML and replacing the title.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvora.market2.R;
import com.zenvora.market2.model.WebBean;
import com.zenvora.market2.util.New;

/**
 * 网页
 */
public class WebActivity extends AsyncActivity {
	
	/**
	 * 网页
	 */
	private WebView web;
	
	/**
	 * 文章接口
	 */
	private String url;
	
	/**
	 * 标题
	 */
	private String title;
	/**
	 * h5地址
	 */
	private String webUrl;
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onCreate(android.os.Bundle)
	 */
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
		// With no "title" extra a fixed article-detail heading is shown; a successful response
		// later overrides either one.
		if (title != null) {
			setTitle(title);
		} else {
			setTitle("文章详情");
		}
		if (url != null) {
			// Tag 0 is the value onResponse switches on to recognise this request's reply.
			addRequest(url, 0).request();
		}
		if (webUrl != null) {
			// The client is installed only in the webUrl branch, so links in HTML loaded from the
			// url branch are not routed through it.
			web.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loads the clicked address in this same view before deferring to the base
					// client's answer.
					view.loadUrl(url);
		            return super.shouldOverrideUrlLoading(view, url);
				}
				
			});
			web.loadUrl(webUrl);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onLeftClick(android.view.View)
	 */
	@Override
	public void onLeftClick(View v) {
		super.onLeftClick(v);
		onBackPressed();
	}
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.ui.AsyncActivity#onResponse(com.zenvora.market2.ui.IAsync.ResponseData)
	 */
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		// The unboxing cast assumes every request issued from this screen carried an Integer tag.
		switch ((Integer) data.getTag()) {
		case 0:
			WebBean bean = New.parse(data.getContent(), WebBean.class);
			if (bean.isSuccess()) {
				// With a null base URL, relative links in the returned HTML have no base address
				// to resolve against.
				web.loadDataWithBaseURL(null, bean.getContent(), "text/html", "utf-8", null);
				setTitle(bean.getTitle());
			}
			break;
		default:
			break;
		}
	}
}
