/*
 * A Runnable that carries one finished result, so background work can post it to a handler and the
 * listener runs on that handler's thread. The fields are final, so the result is fixed when the
 * task is built.
 */
package com.zenrovik.coupon;

/**
 * Hands an API result to the listener on the main thread. Nothing is delivered if the listener is null.
 */
public class ApiResultTask implements Runnable {

  public final ApiResponseListener listener;
  public final boolean success;
  public final String data;

  public ApiResultTask(ApiResponseListener listener, boolean success, String data) {
    this.listener = listener;
    this.success = success;
    this.data = data;
  }

  @Override
  public void run() {
    if (listener != null) {
      listener.onApiResponse(success, data);
    }
  }

}
