/*
 * Runnable that parses a JSON array string and passes it to OrderProcessor.processOrders.
 * Malformed JSON, or any error during processing, is swallowed, so a bad payload processes
 * nothing.
 */
package com.zenrovik.coupon;

import org.json.JSONArray;

/**
 * 订单解析任务。
 * <p>
 * 接收 JSON 字符串，解析为 JSONArray 后委托给
 * {@link OrderProcessor#processOrders(JSONArray)} 处理。
 * 任何异常都被捕获并忽略。
 *
 * @see OrderProcessor
 */
public class ParseOrdersTask implements Runnable {

    /** 创建本任务的 JsBridge 实例 */
    public final CouponActivity.JsBridge bridge;

    /** 待解析的订单 JSON 数组字符串 */
    public final String json;

    /**
     * 构造订单解析任务。
     *
     * @param bridge 创建本任务的 JsBridge 实例
     * @param json     待解析的 JSON 字符串
     */
    public ParseOrdersTask(CouponActivity.JsBridge bridge, String json) {
        this.bridge = bridge;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            OrderProcessor.processOrders(new JSONArray(json));
        } catch (Throwable ignore) {
        }
    }
}
