/*
 * Collects request entries keyed by a caller tag, sends them all through one Request when
 * request() runs, and reports results back to a wrapped IAsync. Every addRequest variant builds a
 * ResponseData, raises requestCount and stores the entry in requestData. request() sends each
 * entry that has no handler yet as a GET or a POST, with one RequestListener per entry calling
 * back into this object. performRequestFinished counts completions, and when the count reaches
 * zero it hands over the whole map and then empties it for the next batch.
 */
package com.zenvora.market2.util;

import android.text.TextUtils;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.model.RequestModel;
import com.zenvora.market2.ui.IAsync;

import java.util.Map;

/**
 * 封装好的请求器，提供简易的要求请求数据和处理数据的接口
 * 
 *         使用方法
 *         1，该类添加请求的方法都会返回当前对象，所以制定请求数据的时候可以连串使用
 *         2，调用addRequest方法来添加一个请求数据的任务，多次调用addRequest可以添加多个要求的数据
 *         3，addRequest会有多个重载，这里说明下重要参数 url，要请求的数据的url地址，如果构建一个完整的请求则使用：
 *         addRequest(RequestModel model, RequestParams params, Object tag, boolean
 *         cache, boolean withMd5Code)，prarms为null则不传入参数
 *         4，tag，由调用者提供的句柄，它可以是任意值，用于当请求数据返回后，调用者用来判断返回的是哪一个数据 5，cache，该次请求是否可以使用缓存
 *         6，withMd5Code，该次请求是否带上md5code
 *         7，调用request方法，将开始处理数据，包括请求网络数据和在设定了缓存的情况下请求缓存
 *         8，在处理请求返回的数据时，有一个ResponseData类，对返回的数据进行封装。
 *         调用了多少次addRequest就有多少个ResponseData
 */
public class RequestWrapper implements IAsync {

    /**
     * Sends every GET and POST; a replacement set through setRequest only affects entries sent
     * afterward.
     */
    private Request mRequest = new Request();
    /** 请求数量，每一次添加一个此字段就会+1，当每一次收到了通知，此字段就会-1 */
    private int requestCount = 0;
    /** 请求的数据 */
    private Map<Object, ResponseData> requestData = New.map();

    private IAsync mAsync;

    public RequestWrapper(IAsync async) {
	mAsync = async;
    }

    public Request getRequest() {
	return mRequest;
    }

    /**
     * 设置一个自定义的Request对象，可以自行设置一些不一样的参数
     * 
     * @param request
     */
    public void setRequest(Request request) {
	mRequest = request;
    }

    /**
     * Default chain: caching on, md5 comparison on, no params.
     */
    public final IAsync addRequest(String url, Object tag) {
	return addRequest(Cache.getRequestModel(url), tag, true);
    }

    @Override
    public final IAsync addRequest(RequestModel model, Object tag, boolean cache) {
	return addRequest(model, tag, cache, true);
    }

    public final IAsync addRequest(String url, Object tag, boolean cache) {
	return addRequest(Cache.getRequestModel(url), tag, cache);
    }

    /**
     * 用来添加一个请求
     * 
     * @param model
     *            请求的数据模型
     * @param tag
     *            请求句柄，任意的对象，用来标识到底是请求的那一个
     * @param cache
     *            是否使用缓存
     */
    public final IAsync addRequest(RequestModel model, Object tag, boolean cache, boolean withMd5Code) {
	return addRequest(model, null, tag, cache, withMd5Code);
    }

    public final IAsync addRequest(RequestModel model, RequestParams params, Object tag, boolean cache) {
	return addRequest(model, params, tag, cache, true);
    }

    public final IAsync addRequest(RequestModel model, RequestParams params, Object tag, boolean cache, boolean withMd5Code) {

	// A null tag falls back to the model URL, so two untagged requests for the same URL share one
	// key.
	if (tag == null)
	    tag = model.getUrl();

	ResponseData data = new ResponseData(model, tag);
	data.setCache(cache);
	data.setParams(params);
	data.setCompare(withMd5Code);

	// A duplicate tag replaces the earlier map entry while the count still rises, so requestCount
	// can exceed the number of entries.
	requestCount++;

	requestData.put(tag, data);
	return this;
    }

    /**
     * 用来添加一个Post请求
     * 
     * @param model
     *            请求的数据模型
     * @param tag
     *            请求句柄，任意的对象，用来标识到底是请求的那一个
     * @param cache
     *            是否使用缓存
     */
    public final IAsync addRequestPost(RequestModel model, RequestParams params, Object tag, boolean cache, boolean withMd5Code) {

	if (tag == null)
	    tag = model.getUrl();

	ResponseData data = new ResponseData(model, tag);
	data.setCache(cache);
	data.setParams(params);
	data.setCompare(withMd5Code);
	// Only this flag routes the entry to the POST branch of request(), where the compare value is
	// added to params as a body parameter, so params must not be null there.
	data.setPost(true);

	requestCount++;

	requestData.put(tag, data);

	return this;
    }

    public void stopAll() {
	for (ResponseData data : requestData.values()) {
	    data.getHandler().stop();
	}
	L.e("停止所有请求");
    }

    @Override
    public final void request() {
	// 开始做请求
	for (final ResponseData data : requestData.values()) {
	    if (data.getHandler() != null)
		continue; // sent by an earlier request() and still on its way
	    if (!data.isPost()) {
		// Example: a URL ending in ?id=3 with md5 code abc becomes ?id=3&compare=abc; the suffix
		// always starts with &.
		String url = data.getModel().getUrl();

		// 如果存在旧的数据，则在尾部带上此条数据的md5code
		if (!TextUtils.isEmpty(data.getModel().getMd5Code()) && data.isCompare() && data.isCache())
		    url += "&compare=" + data.getModel().getMd5Code();

		final RequestListener listener = new RequestListener(data, this);

		// The URL passed to Request.cache already carries any compare suffix, so it is the same
		// string that requestGet receives.
		if (!data.isCache()) {
		    Request.cache.putEnable(url);
		} else {
		    Request.cache.removeEnable(url);
		}
		if (data.getParams() != null) {

		    // 带参数请求
		    data.setHandler(mRequest.requestGet(url, data.getParams(), listener));
		} else {
		    // 不带参数的请求
		    data.setHandler(mRequest.requestGet(url, listener));
		}
	    } else {
		String url = data.getModel().getUrl();
		final RequestListener listener = new RequestListener(data, this);
		if (!TextUtils.isEmpty(data.getModel().getMd5Code()) && data.isCompare() && data.isCache())
		    data.getParams().addBodyParameter("compare", data.getModel().getMd5Code());
		if (!data.isCache()) {
		    Request.cache.putEnable(url);
		} else {
		    Request.cache.removeEnable(url);
		}
		data.setHandler(mRequest.requestPost(url, data.getParams(), listener));
		L.e("请求地址" + url);
	    }

	}
    }

    @Override
    public void onResponse(ResponseData data) {
	// Results pass straight through; with no wrapped IAsync they are dropped.
	if (mAsync != null)
	    mAsync.onResponse(data);
    }

    @Override
    public void performRequestFinished() {
	// Example: two adds give a count of 2; the first finish drops it to 1 and only forwards this
	// call; the second drops it to 0, passes both entries to allRequestFinished, then resets. The
	// map handed over is the same object that is cleared right after, so a receiver that keeps it
	// sees it empty.
	requestCount--;
	// 如果数量等于0，说明已经是所有请求完成了
	if (requestCount <= 0) {
	    allRequestFinished(requestData);
	    requestCount = 0;
	    requestData.clear();
	}
	// The wrapped IAsync hears every single completion, after the batch callback when this
	// completion ends the batch.
	if (mAsync != null)
	    mAsync.performRequestFinished();
    }

    @Override
    public void allRequestFinished(Map<Object, ResponseData> requestData) {
	if (mAsync != null)
	    mAsync.allRequestFinished(requestData);
    }
}
