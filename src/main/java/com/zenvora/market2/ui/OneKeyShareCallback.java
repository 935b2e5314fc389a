/*
 * Receives ShareSDK share results and prints one line to standard output for success, failure or
 * cancellation; the platform, action, result map and error are never used.
 */
package com.zenvora.market2.ui;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * 此类是用于 分享操作的 回调函数
 * 
 */
public class OneKeyShareCallback implements PlatformActionListener {

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		System.out.println("--------分享成功----------------");
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		System.out.println("--------分享失败-----------------");
	}

	@Override
	public void onCancel(Platform plat, int action) {
		System.out.println("--------取消分享----------------");
	}
	
}
