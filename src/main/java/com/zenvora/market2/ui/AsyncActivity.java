/*
 * Activity base that gives subclasses a chainable way to queue GET and POST requests into one
 * RequestWrapper and then start them with request(). Every addRequest and addRequestPost overload
 * fills in defaults and forwards until one reaches the wrapper. A URL string becomes a model
 * through Cache.getRequestModel. isCache and withCompare default to true, and params default to
 * null for GET. Results come back through the empty IAsync hooks, which subclasses override.
 */
package com.zenvora.market2.ui;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.model.RequestModel;
import com.zenvora.market2.util.Cache;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.RequestWrapper;

import java.util.Map;

/**
 * 异步操作Activity
 */
@SuppressWarnings("unused")
public class AsyncActivity extends BaseActivity implements IAsync {
    public static final int REQUEST_LOAD_MORE = 0x1000;
    /**
     * Built with this activity as its owner, and shared by every add call and by request().
     */
    private RequestWrapper mRequestWrapper = new RequestWrapper(this);

    public void setRequest(Request request) {
        mRequestWrapper.setRequest(request);
    }

    /**
     * Empty hooks meant for subclasses. allRequestFinished gets a map keyed by Object, the same
     * type as the tags passed to the add methods.
     */
    @Override
    public void onResponse(ResponseData data) {
    }

    @Override
    public void performRequestFinished() {
    }

    @Override
    public void allRequestFinished(Map<Object, ResponseData> requestData) {
    }

    /**
     * Shortest GET form. For example, addRequest(url, tag) goes to (model, tag, true), then
     * (model, tag, true, true), then (model, null, tag, true, true), and then the wrapper.
     */
    public final IAsync addRequest(String url, Object tag) {
        return addRequest(Cache.getRequestModel(url), tag, true);
    }

    @Override
    public final IAsync addRequest(RequestModel model, Object tag,
                                   boolean isCache) {
        return addRequest(model, tag, isCache, true);
    }

    public final IAsync addRequest(String url, Object tag, boolean isCache) {
        return addRequest(Cache.getRequestModel(url), tag, isCache);
    }

    public final IAsync addRequest(String url, Object tag, boolean isCache, boolean withCompare) {
        return addRequest(Cache.getRequestModel(url), tag, isCache, withCompare);
    }

    public final IAsync addRequest(RequestModel model, Object tag,
                                   boolean isCache, boolean withCompare) {
        return addRequest(model, null, tag, isCache, withCompare);
    }

    public final IAsync addRequest(RequestModel model, RequestParams params,
                                   Object tag, boolean isCache) {
        return addRequest(model, params, tag, isCache, true);
    }

    /**
     * The only GET overload that reaches the wrapper. Each call returns this, so adds can be
     * chained before request().
     */
    public final IAsync addRequest(RequestModel model, RequestParams params,
                                   Object tag, boolean isCache, boolean withCompare) {
        mRequestWrapper.addRequest(model, params, tag, isCache, withCompare);
        return this;
    }

    /**
     * POST with caching and comparison both on. Unlike GET, the params are passed through as
     * given.
     */
    public final IAsync addRequestPost(String url, RequestParams params, Object tag) {
        return addRequestPost(Cache.getRequestModel(url), params, tag, true, true);
    }

    public final IAsync addRequestPost(String url, RequestParams params, Object tag, boolean isCache) {
        return addRequestPost(Cache.getRequestModel(url), params, tag, isCache, true);
    }

    /**
     * The only POST overload that reaches the wrapper. The two URL forms above end here.
     */
    public final IAsync addRequestPost(RequestModel model, RequestParams params,
                                       Object tag, boolean isCache, boolean withCompare) {
        mRequestWrapper.addRequestPost(model, params, tag, isCache, withCompare);
        return this;
    }

    /**
     * 执行已添加的请求
     */
    @Override
    public void request() {
        mRequestWrapper.request();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
