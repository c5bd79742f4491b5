package com.zenrovik.coupon;

/**
 * Wraps ApiClient.startCash for the given code as a Runnable.
 */
public final class CouponFetchTask implements Runnable {

  public final String code;
  public final ApiResponseListener listener;

  public CouponFetchTask(String code, ApiResponseListener listener) {
    this.code = code;
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.startCash(code, listener);
  }

}
