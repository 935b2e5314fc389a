// A small stand-in for xUtils' RequestCallBack; every method is called on the main thread.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    private Object userTag;

    public RequestCallBack() {
    }

    public RequestCallBack(Object userTag) {
        this.userTag = userTag;
    }

    public Object getUserTag() {
        return userTag;
    }

    public void onStart() {
    }

    /** 下载时约每秒报告一次进度 */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** HttpHandler.stop() 之后回调，此后不再有 onSuccess/onFailure */
    public void onStopped() {
    }
}
