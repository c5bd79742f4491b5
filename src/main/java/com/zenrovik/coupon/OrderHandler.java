/*
 * In CouponTest, handlerPay takes the amount from the wallet and handlerReturn adds it back.
 */
package com.zenrovik.coupon;

/**
 * Implemented by the host app: credits or takes back an order's amount. Returns whether it was done.
 */
public interface OrderHandler {
    boolean handlerPay(String transId, String currency, double amount);

    boolean handlerReturn(String transId, String currency, double amount);
}
