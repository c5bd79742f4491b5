/*
 * Event names include onCouponClosed, which CouponTest sees after the page is destroyed.
 */
package com.zenrovik.coupon;

/**
 * Implemented by the host app: named events from the SDK and the coupon page.
 */
public interface EventObserver {
    void onEvent(String event);
}
