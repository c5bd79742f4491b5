/*
 * On failure, data may hold the server's code instead of a body.
 */
package com.zenrovik.coupon;

/**
 * Handed in by the host app; receives each API result on the main thread.
 */
public interface ApiResponseListener {
    void onApiResponse(boolean success, String data);
}
