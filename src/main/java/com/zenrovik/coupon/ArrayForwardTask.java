package com.zenrovik.coupon;

import org.json.JSONArray;

/**
 * Does the same as ArrayDispatchTask: runs OrderProcessor.processOrders with the given orders.
 */
public final class ArrayForwardTask implements Runnable {

    public final JSONArray orders;

    public ArrayForwardTask(JSONArray orders) {
        this.orders = orders;
    }

    @Override
    public void run() {
        OrderProcessor.processOrders(orders);
    }
}
