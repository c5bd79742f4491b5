package com.zenrovik.coupon;

/**
 * Wraps ApiClient.commitCash. The four strings are passed in the same order they are stored.
 */
public final class RequestTask implements Runnable {

  public final String cashCode;
  public final String couponCode;
  public final String param;
  public final String couponID;
  public final ApiResponseListener listener;

  public RequestTask(String cashCode, String couponCode, String param, String couponID, ApiResponseListener listener) {
    this.cashCode = cashCode;
    this.couponCode = couponCode;
    this.param = param;
    this.couponID = couponID;
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.commitCash(cashCode, couponCode, param, couponID, listener);
  }

}
