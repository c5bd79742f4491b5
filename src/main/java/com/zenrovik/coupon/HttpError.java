package com.zenrovik.coupon;

/**
 * Hands a result that carries only the server's code to the listener on the main thread.
 */
public final class HttpError extends HttpResponse {

  public HttpError(ApiResponseListener listener, boolean success, String code) {
    super(listener, success, code);
  }

}
