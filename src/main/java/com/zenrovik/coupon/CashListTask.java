package com.zenrovik.coupon;

/**
 * Hands the cash list result to the listener on the main thread, as HttpResponse does.
 */
public final class CashListTask extends HttpResponse {

  public CashListTask(ApiResponseListener listener, boolean success, String data) {
    super(listener, success, data);
  }

}
