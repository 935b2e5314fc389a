/*
 * Fragment version of the request helper in AsyncActivity: the same chain of addRequest overloads
 * fills in defaults and forwards to one RequestWrapper, and request() starts whatever was queued.
 * The POST overloads only take a URL; the longest one turns it into a model and calls the wrapper
 * itself, always with withCompare set to true. The fragment adds one lifecycle step that the
 * activity lacks: when it is detached, it calls stopAll on the wrapper.
 */
package com.zenvora.market2.ui;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.model.RequestModel;
import com.zenvora.market2.util.Cache;
import com.zenvora.market2.util.Request;
import com.zenvora.market2.util.RequestWrapper;

import java.util.Map;

/**
 * 异步Fragment
 */
@SuppressWarnings("unused")
public class AsyncFragment extends BaseFragment implements
        IAsync {
    public static final int REQUEST_LOAD_MORE = 0x1000;

    /**
     * Owns every request queued by this fragment; onDetach and request() both act on it.
     */
    private RequestWrapper mRequestWrapper = new RequestWrapper(this);

    public void setRequest(Request request) {
        mRequestWrapper.setRequest(request);
    }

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
     * GET defaults: the model is looked up by URL, with caching and comparison on. The overloads
     * below end in the five-argument form that calls the wrapper.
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

    public final IAsync addRequest(RequestModel model, RequestParams params,
                                   Object tag, boolean isCache, boolean withCompare) {
        mRequestWrapper.addRequest(model, params, tag, isCache, withCompare);
        return this;
    }

    /**
     * Defaults isCache to true. There is no POST form that takes withCompare or a RequestModel.
     */
    public final IAsync addRequestPost(String url, RequestParams params, Object tag) {
        return addRequestPost(url, params, tag, true);
    }

    public final IAsync addRequestPost(String url, RequestParams params, Object tag, boolean isCache) {
        mRequestWrapper.addRequestPost(Cache.getRequestModel(url), params, tag, isCache, true);
        return this;
    }

    /**
     * super runs first, and then the wrapper's stopAll is called once the fragment is detached
     * from its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mRequestWrapper.stopAll();
    }

    /**
     * 执行已添加的请求
     */
    @Override
    public void request() {
        mRequestWrapper.request();
    }
}
