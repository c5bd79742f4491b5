/*
 * Balances are strings; CouponTest's host gives "0.0" for an unknown currency.
 */
package com.zenrovik.coupon;

/**
 * Implemented by the host app: the current balance of one of its currencies.
 */
public interface WalletGetter {
    String getBalance(String currency);
}
