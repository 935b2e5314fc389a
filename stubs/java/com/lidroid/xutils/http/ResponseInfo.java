// A small stand-in for xUtils' ResponseInfo: carries the result of a request.
package com.lidroid.xutils.http;

/**
 * Only the result is carried; xUtils' ResponseInfo also has the status code and headers.
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
