package com.zenrovik.coupon;

/**
 * Hands the cash start result to the listener on the main thread: the data on success, the
 * server's code on failure. Nothing is delivered if the listener is null.
 */
public final class CashStartTask implements Runnable {

  public final ApiResponseListener listener;
  public final boolean success;
  public final String data;
  public final String code;

  public CashStartTask(ApiResponseListener listener, boolean success, String data, String code) {
    this.listener = listener;
    this.success = success;
    this.data = data;
    this.code = code;
  }

  @Override
  public void run() {
    if (listener != null) {
      listener.onApiResponse(success, success ? data : code);
    }
  }

}
