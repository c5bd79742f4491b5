/*
 * Init step that loads the advertising-id holder, then logs in, then records the outcome in
 * WudiCoupon's flags and posts an InitNotifier.
 */
package com.zenrovik.coupon;

public final class SdkInitTask implements Runnable {

  public final SdkHandler handler;

  public SdkInitTask(SdkHandler handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    AdvertisingId.Holder.getInstance();
    boolean loginResult = ApiClient.login();

    // The flags are updated before the notifier is posted, so the listener already sees the final
    // state.
    WudiCoupon.initializing.set(false);
    WudiCoupon.initialized.set(loginResult);
    WudiCoupon.postToMain(new InitNotifier(this, loginResult));
  }
}
