/*
 * Click listener base that holds a fixed Tag, set at construction, for a subclass's onClick to
 * read.
 */
package com.zenvora.market2.util;

import android.view.View;

/**
 * tag监听器
 */
public abstract class OnClickListenerWithTag implements View.OnClickListener {
	
	/** tag */
	private final Tag tag;
	
	public OnClickListenerWithTag(Tag tag) {
		this.tag = tag;
	}
	
	/**
	 * 获取tag
	 */
	public Tag getTag() {
		return tag;
	}
}
