/*
 * Each constructor fills type, message and code. The two exception forms store String.valueOf of
 * the exception, so a null exception gives the message "null". The Throwable form always uses the
 * type "Exception".
 */
package io.privonor.protection.core;

/**
 * Why a request failed: a non-200 reply with its error text, or an exception (code -998).
 */
public class HttpError {

    public final String type;
    public final String message;
    public final int code;

    public HttpError(String type, String message, int code) {
        this.type = type;
        this.message = message;
        this.code = code;
    }

    public HttpError(String type, Exception e) {
        this(type, String.valueOf(e), -998);
    }

    public HttpError(Throwable throwable) {
        this("Exception", String.valueOf(throwable), -998);
    }
}
