/*
 * CouponTest sees false here when the back end refuses the login key.
 */
package com.zenrovik.coupon;

/**
 * Implemented by the host app: told once whether init logged in.
 */
public interface SdkInitializedListener {
    void onInitialized(boolean initialized);
}
