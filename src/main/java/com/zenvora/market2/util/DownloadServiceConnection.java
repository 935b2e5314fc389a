/*
 * A single process-wide bridge to the download service. On connection it keeps the binder and
 * registers itself as the service's download listener through setDownloadListener. It then fans
 * each onDownload event out to every listener added with addListener. Listeners stay until
 * removed, or until the service disconnects, which clears them all at once.
 */
package com.zenvora.market2.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenvora.market2.model.DownloadModel;
import com.zenvora.market2.service.DownloadService;

import java.util.List;

/**
 * 下载服务连接
 */
public class DownloadServiceConnection implements ServiceConnection, DownloadService.DownloadListener {

	/** 实例 */
	private static final DownloadServiceConnection mInstance = new DownloadServiceConnection();
	
	/** binder */
	private DownloadService.DownloadBinder mBinder;
	
	/** 下载监听器 */
	private List<DownloadService.DownloadListener> mListeners;
	
	/** 构造函数 */
	private DownloadServiceConnection() {
		mListeners = New.list();
	}
	/**
	 * 连接成功
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mBinder = (DownloadService.DownloadBinder) service;
		// The service reports only to this object, which relays each event to mListeners.
		mBinder.setDownloadListener(this);
		L.e("建立连接");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the listeners are cleared; mBinder still refers to the old binder after
		// disconnection.
		mListeners.clear();
		L.e("断开连接");
	}
	
	/**
	 * 获取实例
	 */
	public static DownloadServiceConnection getInstance() {
		return mInstance;
	}

	public DownloadService.DownloadBinder getBinder() {
		return mBinder;
	}
	
	public DownloadService getService() {
		// Throws NullPointerException if called before the service has connected, since mBinder
		// stays null until then.
		return mBinder.getService();
	}
	
	/**
	 * 添加下载监听器
	 * (非全局监听器，如果要移除，记得删除)
	 */
	public DownloadServiceConnection addListener(DownloadService.DownloadListener l) {
		mListeners.add(l);
		return this;
	}
	
	/**
	 * 移除下载监听器
	 */
	public DownloadServiceConnection removeListener(DownloadService.DownloadListener l) {
		mListeners.remove(l);
		return this;
	}
	/*
	 * (non-Javadoc)
	 * @see com.zenvora.market2.service.DownloadService.DownloadListener#onDownload(com.zenvora.market2.model.DownloadModel, java.lang.Object)
	 */
	@Override
	public void onDownload(DownloadModel download, Object tag) {
		// Listeners are called in the order they were added, on whatever thread the service
		// delivers the event.
		for(DownloadService.DownloadListener l : mListeners) {
			l.onDownload(download, tag);
		}
	}
}
