/*
 * Lets the goods-list request run off the calling thread. Its only state is the listener, which it
 * passes to ApiClient.getCashList.
 */
package com.zenrovik.coupon;

/**
 * Wraps ApiClient.getCashList as a Runnable. The listener receives the result.
 */
public final class GetCashListTask implements Runnable {
  public final ApiResponseListener listener;

  public GetCashListTask(ApiResponseListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.getCashList(listener);
  }
}
