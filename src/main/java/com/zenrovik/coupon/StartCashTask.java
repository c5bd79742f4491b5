/*
 * Lets the cash start for one phone run on another thread. run passes the phone and the listener
 * unchanged to ApiClient.startCash.
 */
package com.zenrovik.coupon;

/**
 * Wraps ApiClient.startCash for the given phone as a Runnable.
 */
public final class StartCashTask implements Runnable {

  public final String phone;
  public final ApiResponseListener listener;

  public StartCashTask(String phone, ApiResponseListener listener) {
    this.phone = phone;
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.startCash(phone, listener);
  }

}
