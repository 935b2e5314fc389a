/*
 * Contract for screens that send batched HTTP requests: callers queue requests with addRequest,
 * send them with request(), get each reply through onResponse and the whole set through
 * allRequestFinished. ResponseData holds one request's model, tag, params and outcome, and
 * RequestListener is the HTTP callback that fills it in and reports back to the owning IAsync.
 * Replies that report the data as already latest, and failed requests flagged for cache, fall back
 * to the content stored on the request model.
 */
package com.zenvora.market2.ui;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.RequestModel;
import com.zenvora.market2.util.Cache;
import com.zenvora.market2.util.L;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.T;

import java.util.Map;

public interface IAsync {
    /**
     * 请求所有请求结束
     *
     * @param requestData 所有的结果数据
     */
    public abstract void allRequestFinished(Map<Object, ResponseData> requestData);

    /**
     * 发送请求
     */
    public abstract void request();

    /**
     * 添加请求
     *
     * @param model              请求Api
     * @param tag                请求回来的Tag
     * @param shouldUseCacheData 是否发生了异常时，从缓存中读取
     */
    public abstract IAsync addRequest(RequestModel model, Object tag, boolean shouldUseCacheData);

    /**
     * 返回处理
     */
    public abstract void onResponse(ResponseData data);

    /**
     * 执行一个请求结束
     */
    public abstract void performRequestFinished();

    /**
     * Classes nested in an interface are implicitly public and static, so RequestListener writes
     * the private content, errMsg, responseInfo and isSucceed fields directly; none of them has a
     * setter.
     */
    public class ResponseData {
        private RequestModel model;
        private Object tag;
        private RequestParams params;
        private ResponseInfo<String> responseInfo;
        private HttpHandler<String> handler;
        private String content, errMsg;
        /**
         * isSucceed stays false until onSuccess runs; cache decides whether a failure falls back
         * to the model's stored content.
         */
        private boolean isSucceed = false, isPost = false, compare, cache;

        public ResponseData(RequestModel model, Object tag) {
            this.model = model;
            this.tag = tag;
        }

        public ResponseData(RequestModel model, Object tag, RequestParams params) {
            this.model = model;
            this.tag = tag;
            this.params = params;
        }

        public boolean isPost() {
            return isPost;
        }

        public void setPost(boolean isPost) {
            this.isPost = isPost;
        }

        public boolean isCompare() {
            return compare;
        }

        public void setCompare(boolean compare) {
            this.compare = compare;
        }

        public boolean isCache() {
            return cache;
        }

        public void setCache(boolean cache) {
            this.cache = cache;
        }

        public boolean isSucceed() {
            return isSucceed;
        }

        public RequestParams getParams() {
            return params;
        }

        public void setParams(RequestParams params) {
            this.params = params;
        }

        public ResponseInfo<String> getResponseInfo() {
            return responseInfo;
        }

        public HttpHandler<String> getHandler() {
            return handler;
        }

        public String getErrorMessage() {
            return errMsg;
        }

        public RequestModel getModel() {
            return model;
        }

        public String getContent() {
            return content;
        }

        /**
         * The result type is inferred at each call site, so asking for the wrong type throws
         * ClassCastException where the value is used, not here.
         */
        @SuppressWarnings("unchecked")
        public <T> T getTag() {
            return (T) tag;
        }

        public void setHandler(HttpHandler<String> h) {
            handler = h;
        }
    }

    public class RequestListener extends RequestCallBack<String> {
        private ResponseData mData;
        private IAsync listener;

        public RequestListener(ResponseData data, IAsync l) {
            // The request's tag is passed on to the base callback as well as kept in mData.
            super(data.getTag());
            mData = data;
            listener = l;
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            L.v("URL=" + mData.getModel().getUrl() + " 结果=" + responseInfo.result);

            mData.responseInfo = responseInfo;
            mData.content = responseInfo.result;
            mData.isSucceed = true;
            // 判断是否有最新数据
            BaseBean bean = New.parse(responseInfo.result, BaseBean.class);
            if (bean != null && bean.isLastest()) {// 已是最新
                mData.content = mData.getModel().getContent();
            } else {// 需要刷新
                RequestModel model = mData.model;
                model.setContent(mData.content);
                model.setMd5Code(T.md5(mData.content));
                Cache.putRequestModel(mData.model);
            }
            // On both paths performRequestFinished runs before onResponse; with a null listener
            // the result is stored but nobody is notified.
            if (listener != null) {
                listener.performRequestFinished();
                listener.onResponse(mData);
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            mData.errMsg = msg;
            mData.isSucceed = false;
            // When cache is false, content keeps whatever it held before, which is null for a new
            // ResponseData.
            if (mData.cache == true) {
                // 请求失败，尝试自动读取上一次成功返回的请求
                mData.content = mData.getModel().getContent();
            }

            if (listener != null) {
                listener.performRequestFinished();
                listener.onResponse(mData);
            }
        }
    }
}
