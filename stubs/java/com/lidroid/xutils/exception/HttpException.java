// A small stand-in for xUtils' HttpException.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    /**
     * Fewer constructors than xUtils' HttpException, which also takes a code or message alone.
     */
    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
