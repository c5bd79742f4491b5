/*
 * Holds only the listener, so the history request can be queued and run on another thread. run
 * starts ApiClient.getCashHistory with that listener.
 */
package com.zenrovik.coupon;

/**
 * Wraps ApiClient.getCashHistory as a Runnable. The listener receives the result.
 */
public final class GetCashHistoryTask implements Runnable {

  public final ApiResponseListener listener;

  public GetCashHistoryTask(ApiResponseListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.getCashHistory(listener);
  }

}
