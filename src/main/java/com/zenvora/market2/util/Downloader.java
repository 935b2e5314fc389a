/*
 * Starts file downloads through one HttpUtils per Downloader and returns the handler of the
 * transfer it started.
 */
package com.zenvora.market2.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 文件下载器
 */
public class Downloader {

    private final HttpUtils mHttpUtils = new HttpUtils();

    /**
     * 下载url到target；autoResume为true时已有的部分文件会断点续传
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
        return mHttpUtils.download(url, target, autoResume, callBack);
    }
}
