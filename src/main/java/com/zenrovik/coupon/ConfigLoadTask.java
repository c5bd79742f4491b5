package com.zenrovik.coupon;

/**
 * Wraps ApiClient.getCashList as a Runnable. The listener receives the result.
 */
public final class ConfigLoadTask implements Runnable {
  public final ApiResponseListener listener;

  public ConfigLoadTask(ApiResponseListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.getCashList(listener);
  }
}
