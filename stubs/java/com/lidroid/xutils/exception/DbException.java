// A small stand-in for xUtils' DbException (checked, as in xUtils).
package com.lidroid.xutils.exception;

public class DbException extends Exception {

    /**
     * Only the cause constructor here; xUtils' DbException also takes a message.
     */
    public DbException(Throwable cause) {
        super(cause);
    }
}
