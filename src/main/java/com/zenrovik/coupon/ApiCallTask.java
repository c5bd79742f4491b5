package com.zenrovik.coupon;

/**
 * Wraps ApiClient.getCashHistory as a Runnable. The listener receives the result.
 */
public final class ApiCallTask implements Runnable {

  public final ApiResponseListener listener;

  public ApiCallTask(ApiResponseListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.getCashHistory(listener);
  }

}
