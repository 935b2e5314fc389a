/*
 * Keeps a clock synced to the server. The singleton requests the server's current time and stores
 * it in milliseconds, and a one-second timer advances it while it is non-zero. currentTimeMillis
 * returns that value; while the value is still zero it sends a new request and falls back to the
 * device clock. finish stops the timer, and it is not recreated afterwards.
 */
package com.zenvora.market2.util;

import android.annotation.SuppressLint;

import com.zenvora.market2.ui.AsyncFragment;
import com.zenvora.market2.ui.IAsync;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 远程同步时间
 * 为了保持跟远程数据同步
 */
@SuppressLint("ValidFragment")
public class RemoteDate extends AsyncFragment{

	/** 有效的时间 */ 
	private long currentTimeMillis;
	
	/** 定时 */
	private Timer mTimer;
	
	/** 任务 */
	private TimerTask mTask;
	
	/**
	 * 单例
	 */
	private static final RemoteDate mInstance = new RemoteDate();
	
	private RemoteDate() {
		currentTimeMillis = 0;
		mTimer = new Timer();
		mTask = new TimerTask() {
			@Override
			public void run() {
				// Zero means no server time has arrived yet, so the counter stays at zero until a
				// response sets it.
				if (currentTimeMillis != 0) {
					currentTimeMillis += 1000;
				}
			}
		};
		mTimer.schedule(mTask, 0, 1000);
		addRequest("http://api.store.example/index.php?tp=andv4/gift3&op=now", 0).request();
	}
	
	/**
	 * @see com.zenvora.market2.ui.AsyncFragment#onResponse(com.zenvora.market2.ui.IAsync.ResponseData)
	 */
	@Override
	public void onResponse(IAsync.ResponseData data) {
		super.onResponse(data);
		if (data != null) {
			try {
				// The reply is read as whole seconds, so 1000 becomes 1000000 ms; text that is not
				// a number resets the counter to zero so the next call asks again.
				currentTimeMillis = Long.parseLong(data.toString()) * 1000;
			} catch(NumberFormatException e) {
				currentTimeMillis = 0;
			}
		}
	}
	
	public static RemoteDate getInstance() {
		if (mInstance.currentTimeMillis == 0) {
			mInstance.addRequest("http://api.store.example/index.php?tp=andv4/gift3&op=now", 0).request();
		}
		return mInstance;
	}
	
	/**
	 * 获取当前时间
	 */
	public static long currentTimeMillis() {
		if (mInstance.currentTimeMillis == 0) {
			mInstance.addRequest("http://api.store.example/index.php?tp=andv4/gift3&op=now", 0).request();
		}
		
		// The request just sent completes later through onResponse, so a call that finds no server
		// time returns device time.
		if (mInstance.currentTimeMillis == 0) {
			return System.currentTimeMillis();
		} else {
			return mInstance.currentTimeMillis;
		}
	}
	
	public static void finish() {
		if (mInstance != null && mInstance.mTimer != null) {
			if (mInstance.mTimer != null) {
				mInstance.mTimer.purge();
				mInstance.mTimer.cancel();
			}
			// From here on the counter is no longer advanced, and nothing in this class starts a
			// new timer.
			mInstance.mTimer = null;
			mInstance.mTask = null;
		}
	}
}
