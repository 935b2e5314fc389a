/*
 * Wraps the app-wide xUtils DbUtils instance from App in static helpers that catch every
 * DbException, so callers never see a database error. Failures show up only as a stack trace or
 * log line, a null result or an empty list. Request caching stores RequestModel rows keyed by URL.
 */
package com.zenvora.market2.database;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.zenvora.market2.App;
import com.zenvora.market2.model.RequestModel;
import com.zenvora.market2.util.L;

import java.util.Collections;
import java.util.List;

public class DatabaseHelper {
	
	/**
	 * Uses the URL as the primary-key id; returns null when nothing is stored under it or the
	 * lookup fails.
	 */
	public static RequestModel getRequestCache(String url) {
		return findById(RequestModel.class, url);
	}

	public static void putRequestCache(RequestModel resultModel) {
		saveOrUpdate(resultModel);
	}
	
	/**
	 * 保存一个对象到db中
	 */
	public static void saveOrUpdate(Object value) {
		DbUtils db = App.getInstance().getDatabase();
		try {
			db.saveOrUpdate(value);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从db中删除value
	 */
	public static void delete(Object value) {
		DbUtils db = App.getInstance().getDatabase();
		try {
			db.delete(value);
		} catch (DbException e) {
			L.e("删除db失败");
		}
		// Logged whether or not the delete succeeded.
		L.e("删除db value:" + value);
	}
	
	/**
	 * 根据id获取一个对象，失败时返回null
	 */
	public static <T> T findById(Class<T> clazz, Object id) {
		DbUtils db = App.getInstance().getDatabase();
		T entity = null;
		try {
			entity = db.findById(clazz, id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * 获取所有，失败时返回空列表
	 */
	public static <T> List<T> findAll(Class<T> clazz) {
		DbUtils db = App.getInstance().getDatabase();
		List<T> list;
		try {
			list = db.findAll(clazz);
		} catch (DbException e) {
			list = Collections.emptyList();
		}
		// Covers DbUtils returning null as well as an error, so callers always get a list; the
		// empty list cannot be modified.
		if (list == null) {
			list = Collections.emptyList();
		}
		return list;
	}
}
