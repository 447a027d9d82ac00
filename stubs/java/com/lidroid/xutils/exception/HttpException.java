/*
 * Replacement for xUtils 2's HttpException (the library is not served): why a download failed.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
