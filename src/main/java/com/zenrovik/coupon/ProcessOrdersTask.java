/*
 * Captures an orders array so that processing can be posted to a handler or executor. The same
 * array object, not a copy, reaches OrderProcessor.processOrders.
 */
package com.zenrovik.coupon;

import org.json.JSONArray;

/**
 * Hands the orders to OrderProcessor.processOrders on whichever thread runs it.
 */
public final class ProcessOrdersTask implements Runnable {

    public final JSONArray orders;

    public ProcessOrdersTask(JSONArray orders) {
        this.orders = orders;
    }

    @Override
    public void run() {
        OrderProcessor.processOrders(orders);
    }
}
