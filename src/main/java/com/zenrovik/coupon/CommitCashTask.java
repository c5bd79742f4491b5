/*
 * Holds the arguments of one cash commit (phone, address, code and good id) so the call can be
 * queued and run later on another thread. run passes each of them unchanged to
 * ApiClient.commitCash.
 */
package com.zenrovik.coupon;

/**
 * Wraps ApiClient.commitCash as a Runnable. The listener receives the result.
 */
public final class CommitCashTask implements Runnable {

  public final String phone;
  public final String address;
  public final String code;
  public final String goodId;
  public final ApiResponseListener listener;

  public CommitCashTask(String phone, String address, String code, String goodId, ApiResponseListener listener) {
    this.phone = phone;
    this.address = address;
    this.code = code;
    this.goodId = goodId;
    this.listener = listener;
  }

  @Override
  public void run() {
    ApiClient.commitCash(phone, address, code, goodId, listener);
  }

}
