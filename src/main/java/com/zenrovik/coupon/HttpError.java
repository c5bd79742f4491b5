package com.zenrovik.coupon;

/**
 * Hands a result that carries only the server's code to the listener on the main thread.
 * Nothing is delivered if the listener is null.
 */
public final class HttpError implements Runnable {

  public final ApiResponseListener listener;
  public final boolean success;
  public final String code;

  public HttpError(ApiResponseListener listener, boolean success, String code) {
    this.listener = listener;
    this.success = success;
    this.code = code;
  }

  @Override
  public void run() {
    if (listener != null) {
      listener.onApiResponse(success, code);
    }
  }

}
