/*
 * Lookup helpers for cached HTTP replies and images. getContentByUrl checks the in-memory HTTP
 * cache first and falls back to the database row for the URL. It accepts that row only when its
 * stored MD5 matches the caller's. getRequestModel and putRequestModel read and write those rows,
 * and getBitmap tries the bitmap memory cache, then the disk cache file.
 */
package com.zenvora.market2.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.BitmapUtils;
import com.zenvora.market2.App;
import com.zenvora.market2.database.DatabaseHelper;
import com.zenvora.market2.model.RequestModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 网络缓存
 */
public class Cache {
	
	/**
	 * Returns null when neither source has a match; md5Code must be non-null whenever the memory
	 * cache misses and a row exists.
	 */
	public static String getContentByUrl(String url, String md5Code) {
		String content = Request.getHttpCache().get(url);
		if(content == null) {
			RequestModel model = DatabaseHelper.getRequestCache(url);
			if(model != null && md5Code.equals(model.getMd5Code())) {
				content = model.getContent();
			}
		}
		return content;
	}
	
	/**
	 * 根据URL获取请求模型
	 */
	public static RequestModel getRequestModel(String url) {
		RequestModel model = DatabaseHelper.getRequestCache(url);
		if(model == null) {
			// An unknown URL yields a new model holding only the URL, so callers always get an
			// object they can fill and pass to putRequestModel.
			model = new RequestModel();
			model.setUrl(url);
		}
		return model;
	}
	
	/**
	 * 保存请求到数据库缓存
	 */
	public static void putRequestModel(RequestModel model) {
		DatabaseHelper.putRequestCache(model);
	}
	
	/**
	 * 根据URL获取图片缓存
	 */
	public static Bitmap getBitmap(String url) {
		//先查内存缓存，再查磁盘缓存
		BitmapUtils bitmapUtils = App.getInstance().getBitmapUtils();
		Bitmap bitmap = bitmapUtils.getBitmapFromMemCache(url, null);
		if(bitmap == null) {
			File file = bitmapUtils.getBitmapFileFromDiskCache(url);
			if(file != null && file.exists()) {
				try {
					// If the file vanishes between the check and the open, the exception is
					// swallowed and the bitmap stays null.
					bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
				}
			}
		}
		// A recycled bitmap can no longer be drawn, so it is reported as a miss.
		if(bitmap != null && bitmap.isRecycled()) {
			bitmap = null;
		}
		return bitmap;
	}
}
