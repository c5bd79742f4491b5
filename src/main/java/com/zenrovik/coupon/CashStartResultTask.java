/*
 * Picks which string reaches the listener before the base constructor stores it. For example,
 * success false with data "{}" and code "2" delivers "2".
 */
package com.zenrovik.coupon;

/**
 * Hands the cash start result to the listener on the main thread: the data on success, the
 * server's code on failure.
 */
public final class CashStartResultTask extends ApiResultTask {

  public CashStartResultTask(ApiResponseListener listener, boolean success, String data, String code) {
    super(listener, success, success ? data : code);
  }

}
