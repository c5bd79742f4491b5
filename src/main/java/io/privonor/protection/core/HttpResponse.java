/*
 * A plain holder: the constructor stores the three values as given and does not check that body
 * and error match the code.
 */
package io.privonor.protection.core;

/**
 * The reply of HttpClient.execute: the body on 200, else the error.
 */
public class HttpResponse {

    public final int code;
    public final String body;
    public final HttpError error;

    public HttpResponse(int code, String body, HttpError error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }
}
