/*
 * Sends GET and POST requests through one HttpUtils per instance. Every callback is wrapped, so
 * that for URLs enabled in the shared static cache a successful body is stored before the caller
 * is told. The cache is keyed by the url string alone, without the params, so requests to one url
 * with different params share a single entry.
 */
package com.zenvora.market2.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 网络请求，包装HttpUtils。
 * 用cache.putEnable开启了的URL，请求成功后返回内容记在内存缓存里，可用getHttpCache().get(url)取回
 */
public class Request {

    public static final HttpCache cache = new HttpCache();

    private final HttpUtils mHttpUtils = new HttpUtils();

    public static HttpCache getHttpCache() {
        return cache;
    }

    public HttpHandler<String> requestGet(String url, RequestCallBack<String> callBack) {
        return requestGet(url, null, callBack);
    }

    public HttpHandler<String> requestGet(String url, RequestParams params, RequestCallBack<String> callBack) {
        return mHttpUtils.send(HttpMethod.GET, url, params, cache.wrap(url, callBack));
    }

    public HttpHandler<String> requestPost(String url, RequestParams params, RequestCallBack<String> callBack) {
        return mHttpUtils.send(HttpMethod.POST, url, params, cache.wrap(url, callBack));
    }

    /**
     * 把params中的查询参数拼到url后面
     */
    public static String getUrlWithQueryString(String url, RequestParams params) {
        // Null params or an empty query leave the url unchanged. Otherwise ? or & is chosen by
        // whether the url already has a query, so a?x=1 with y=2 becomes a?x=1&y=2.
        String query = params == null ? "" : RequestParams.format(params.getQueryStringParams());
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * 内存中的HTTP缓存：url -> 最近一次成功返回的内容（只记开启了的URL）。只在主线程使用
     */
    public static class HttpCache {
        /**
         * enabled and contents are kept apart: removeEnable stops new entries for a url, but its
         * stored content stays until clear.
         */
        private final Set<String> enabled = new HashSet<String>();
        private final Map<String, String> contents = new HashMap<String, String>();

        public void putEnable(String url) {
            enabled.add(url);
        }

        public void removeEnable(String url) {
            enabled.remove(url);
        }

        public String get(String url) {
            return contents.get(url);
        }

        public void clear() {
            contents.clear();
        }

        private RequestCallBack<String> wrap(final String url, final RequestCallBack<String> callBack) {
            // callBack must not be null, because its user tag is read here when the wrapper is
            // built and then carried over.
            return new RequestCallBack<String>(callBack.getUserTag()) {
                @Override
                public void onStart() {
                    callBack.onStart();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The body is stored before the caller's onSuccess runs, so the caller can
                    // already read the new entry from the cache.
                    if (enabled.contains(url))
                        contents.put(url, responseInfo.result);
                    callBack.onSuccess(responseInfo);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failure leaves any earlier stored content for this url in place.
                    callBack.onFailure(error, msg);
                }

                @Override
                public void onStopped() {
                    callBack.onStopped();
                }
            };
        }
    }
}
