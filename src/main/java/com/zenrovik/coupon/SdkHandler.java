/*
 * Combines the host's callback interfaces into one handler with an optional close hook.
 */
package com.zenrovik.coupon;

public interface SdkHandler extends OrderHandler, WalletGetter, EventObserver, SdkInitializedListener {
    default void onCloseSDK(boolean manual) {
    }
}
