/*
 * Runnable that hands one event name to WudiCoupon.sdkHandler as an EventObserver, dropping the
 * event when no handler is registered.
 */
package com.zenrovik.coupon;

public final class EventDispatchTask implements Runnable {

    public final String eventName;

    public EventDispatchTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        EventObserver handler = WudiCoupon.sdkHandler;
        if (handler != null) {
            handler.onEvent(this.eventName);
        }
    }

}
